/*
 * Sends user reports about a solution or a wiki article to the server as form posts, with an
 * attached JSON description of the app, platform and device. The public entry picks an overload by
 * the subject's runtime type. Each private overload first builds the system notes, then in that
 * callback enqueues the matching IApi call. Only on success does it record the report in analytics
 * and complete the caller's callback with null. Settings and analytics services are resolved
 * lazily and kept per instance.
 */
package com.meldano.service.api;

import android.content.Context;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;
import com.meldano.BuildConfig;
import com.meldano.R;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Result;
import com.meldano.model.Solution;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.IMLService;
import com.meldano.service.IReportService;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class ReportService extends NetworkService implements IReportService {
    private ISettingsService mSettings;
    private IAnalyticsService mAnalytics;

    public ReportService(Context context) {
        super(context);
    }

    /***************************************
     * Public Interface
     ***************************************/

    public IReportService report(Serializable subject, String email, String message, IMLService.Callback<Void> callback) {
        // Fills in the device id stored in settings, for callers that have none of their own.
        return report(subject, email, message, getSettings().getUniqueDeviceId(), callback);
    }

    /**
     * A null subject, or any type other than Solution or WikiArticle, fails the callback at once
     * with GENERAL_ERROR_CODE and the report-failed message. The two supported types return
     * whatever their overload returns, which is this.
     */
    public IReportService report(final Serializable subject, final String email, final String message, final String uniqueDeviceId, final IMLService.Callback<Void> callback) {
        if (subject == null) {
            callback.fail(new MLException("Subject was null", ErrorCode.GENERAL_ERROR_CODE).setResId(R.string.MessageFailedToSendReport));
        } else if (subject instanceof Solution) {
            return report((Solution) subject, email, message, uniqueDeviceId, callback);
        } else if (subject instanceof WikiArticle) {
            return report((WikiArticle) subject, email, message, uniqueDeviceId, callback);
        } else {
            callback.fail(new MLException("Subject had unsupported type: " + subject.getClass().getName(), ErrorCode.GENERAL_ERROR_CODE).setResId(R.string.MessageFailedToSendReport));
        }

        return this;
    }

    /**
     * Posts to /solution/{id}/report, with the device id in field "who", the message in "comment"
     * and the notes JSON in "notes".
     */
    private IReportService report(final Solution solution, final String email, final String text, final String uniqueDeviceId, final IMLService.Callback<Void> callback) {
        getSystemNotes(new IMLService.Callback<String>() {
            @Override
            public void done(String systemNotes) {
                enqueue(getService(IApi.class).reportSolution(solution.getId(), uniqueDeviceId, email, text, systemNotes), new IDefaultCallback<Result>() {
                    @Override
                    public void done(Result result) {
                        // Analytics is told only after the server call succeeds, so failed reports
                        // are not counted.
                        getAnalytics().report(solution);
                        callback.done(null);
                    }

                    @Override
                    public void fail(Throwable t) {
                        // Network errors are wrapped so the UI can show the report-failed string,
                        // while errors from building the notes are passed on unwrapped.
                        callback.fail(new MLException(t).setResId(R.string.MessageFailedToSendReport));
                    }
                });
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });

        return this;
    }

    private IReportService report(final WikiArticle article, final String email, final String text, final String uniqueDeviceId, final IMLService.Callback<Void> callback) {
        // The current book wiki supplies trackId; when none is set, -1 is sent.
        WikiCourseTrack track = getSettings().getBookWiki();
        final int trackId = track != null ? track.getId() : -1;

        getSystemNotes(new IMLService.Callback<String>() {
            @Override
            public void done(String systemNotes) {
                // The article id is turned into a String for the path segment, and the article
                // title is sent as well, which the solution report does not do.
                enqueue(getService(IApi.class).reportArticle(article.getId() + "", uniqueDeviceId, email, text, systemNotes, trackId, article.getTitle()), new IDefaultCallback<Result>() {
                    @Override
                    public void done(Result result) {
                        getAnalytics().report(article);
                        callback.done(null);
                    }

                    @Override
                    public void fail(Throwable t) {
                        callback.fail(new MLException(t).setResId(R.string.MessageFailedToSendReport));
                    }
                });
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });

        return this;
    }

    private String getSystemNotes() {
        return getSystemNotes(null);
    }
    
    /**
     * Builds notes shaped like {"version":"<versionName>
     * (<GitHash>)","platform":{"name":"android","version":"<RELEASE>
     * (<INCREMENTAL>)"},"device":{"description":...}}. With a callback, DeviceName's request
     * supplies the device: on success it is "<marketName> (<model>)", on error the plain device
     * name, and the finished JSON goes to callback.done. Without a callback the plain device name
     * is added at once. A JSONException thrown outside the device callback is swallowed, and the
     * method then returns an empty string.
     */
    private String getSystemNotes(final IMLService.Callback<String> callback) {
        String systemNotes = "";

        try {
            final JSONObject notesRoot = new JSONObject();
            notesRoot.put("version", String.format("%1$s (%2$s)", getSettings().getVersionName(), BuildConfig.GitHash));

            final JSONObject platform = new JSONObject();
            platform.put("name", "android");
            platform.put("version", String.format("%1$s (%2$s)", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL));
            notesRoot.put("platform", platform);

            final JSONObject device = new JSONObject();
            if (callback != null) {
                DeviceName.with(getContext()).request(new DeviceName.Callback() {
                    public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                        try {
                            if (error == null) {
                                device.put("description", String.format("%1$s (%2$s)", info.marketName, info.model));
                            } else {
                                device.put("description", DeviceName.getDeviceName());
                            }

                            notesRoot.put("device", device);
                        } catch (JSONException e) {
                            // Ignore
                        }

                        // Called even when adding the device failed, so the report still goes out
                        // with the notes built so far.
                        callback.done(notesRoot.toString());
                    }
                });
            } else {
                device.put("description", DeviceName.getDeviceName());
                notesRoot.put("device", device);
            }
            // In the callback case this is serialized right after the request is started, so it
            // holds the device entry only if onFinished has already run; the report overloads
            // ignore it and use the callback's value.
            systemNotes = notesRoot.toString();
        } catch (JSONException ex) {
            // Ignore
        }

        return systemNotes;
    }

    protected ISettingsService getSettings() {
        // Resolved through Injecter on first use, then reused by this instance.
        if (mSettings == null) {
            mSettings = Injecter.settings(getContext());
        }

        return mSettings;
    }

    /***************************************
     * Other
     ***************************************/

    protected IAnalyticsService getAnalytics() {
        // Same lazy lookup as getSettings, but for analytics.
        if (mAnalytics == null) {
            mAnalytics = Injecter.analytics(getContext());
        }

        return mAnalytics;
    }

    /**
     * Retrofit endpoints: both are form-encoded POSTs whose id fills the {id} path segment and
     * whose other arguments become form fields.
     */
    public interface IApi {
        @FormUrlEncoded
        @POST("/solution/{id}/report")
        Call<Result> reportSolution(@Path("id") int solutionId, @Field("who") String identification, @Field("email") String email, @Field("comment") String text, @Field("notes") String systemNotes);

        @FormUrlEncoded
        @POST("/article/{id}/report")
        Call<Result> reportArticle(@Path("id") String articleId, @Field("who") String identification, @Field("email") String email, @Field("comment") String text, @Field("notes") String systemNotes, @Field("trackId") int trackId, @Field("title") String title);
    }
}
