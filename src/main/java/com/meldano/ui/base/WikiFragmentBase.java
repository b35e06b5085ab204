/*
 * A wiki page screen built on the web-view fragment base. It works out which article to show,
 * points the web view at that article's URL, and answers actions that the page's script sends over
 * the JS bridge. It also sends named hooks back to the page. Saved state is read in
 * onWebViewReady, which then calls getArticle(). That method either navigates at once or starts an
 * API lookup whose ArticleCallback navigates later, and refresh() runs the same lookup again.
 * Keyboard changes, resume and becoming visible all become hooks. A hook raised by one page is
 * rebroadcast locally, so every live fragment of this kind forwards it to its own page.
 */
package com.meldano.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldano.Chat;
import com.meldano.DialogReport;
import com.meldano.ForumThread;
import com.meldano.R;
import com.meldano.Solver;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.ForumSubject;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.model.wiki.WikiExercise;
import com.meldano.service.IMLService;
import com.meldano.service.IWikiService;
import com.meldano.ui.activity.WikiSolution;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.Cookie;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The article fields are filled only from the saved-state bundle in onWebViewReady. Everything
 * else reads them through the getters or getArticle().
 */
public class WikiFragmentBase extends MLFragmentWeb {
    /**
     * Sent to the page on every onResume and whenever the fragment becomes visible to the user.
     */
    public final static String JSBRIDGE_HOOK_WEBVIEW_FOCUS = "app.webview.focus";

    /**
     * These keys name saved-state entries. The display-title and url keys are also read from the
     * data of the exercise_show_solution action.
     */
    public final static String KEY_PARAM_TITLE = "title";
    public final static String KEY_PARAM_TITLE_DISPLAY = "displayTitle";
    public final static String KEY_PARAM_ID = "pageid";
    public final static String KEY_PARAM_URL = "url";
    /**
     * Also used as the Intent extra that carries the WikiExercise to WikiSolution.
     */
    public final static String KEY_PARAM_ARTICLE = "article";

    /**
     * Created on first use by getApi() and reused afterwards.
     */
    private IWikiService mWikiService;

    private String mArticleTitle;
    private String mArticleDisplayTitle;
    /**
     * Restored as -1 when the bundle has no id. getArticle() looks an article up by id directly
     * only when the id is above 0.
     */
    private int mArticleId;
    private String mArticleUrl;
    private WikiArticle mArticle;
    /**
     * Kept so that onDestroyView can unregister it. It stays null if onCreateView ran without an
     * activity.
     */
    private BroadcastReceiver mMwHookReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if(activity != null) {
            // Any fragment that gets an "mw_hook" action broadcasts it under "ml-msg-mw-hook".
            // Every fragment that has registered this receiver then forwards the hook to its own
            // page, including the sender. The receiver goes with the view, in onDestroyView.
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(mMwHookReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            final String hookName = intent.getStringExtra("name");
                            sendJSBridgeMWHook(hookName);
                        }
                    }, new IntentFilter(AppSettings.MSG_MW_HOOK));

            // On each change the will-hook and the did-hook are sent back to back with the same
            // height. After that, the subclass hook runs.
            KeyboardVisibilityEvent.setEventListener(activity,
                    new KeyboardVisibilityEventListener() {
                        @Override
                        public void onVisibilityChanged(boolean isVisible) {
                            final int height = getKeyboardHeight();
                            final String hookWillShowHide = isVisible ? "app-keyboard-will-show" : "app-keyboard-will-hide";
                            final String hookDidShowHide = isVisible ? "app-keyboard-did-show" : "app-keyboard-did-hide";
                            final JsonObject data = new JsonObject();
                            data.addProperty("height", height);
                            sendJSBridgeMWHook(hookWillShowHide, data);
                            sendJSBridgeMWHook(hookDidShowHide, data);
                            WikiFragmentBase.this.onKeyboardVisibilityChange(isVisible);
                        }
                    });
        }
        // The receiver and the listener are set up before the base builds the view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view that was created while no activity was attached.
        if (mMwHookReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMwHookReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every article field is written, including an id of 0 and null strings. The restore code
        // treats these as absent.
        outState.putInt(KEY_PARAM_ID, mArticleId);
        outState.putString(KEY_PARAM_TITLE, mArticleTitle);
        outState.putString(KEY_PARAM_TITLE_DISPLAY, mArticleDisplayTitle);
        outState.putString(KEY_PARAM_URL, mArticleUrl);
        outState.putSerializable(KEY_PARAM_ARTICLE, mArticle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected MLFragmentWeb onWebViewReady(WebView webView, Bundle savedInstanceState) {
        // The display title falls back to the restored title. For example, a bundle holding only
        // title "X" gives both fields "X".
        if(savedInstanceState != null) {
            mArticleUrl = savedInstanceState.getString(KEY_PARAM_URL, null);
            mArticleId = savedInstanceState.getInt(KEY_PARAM_ID, -1);
            mArticleTitle = savedInstanceState.getString(KEY_PARAM_TITLE, null);
            mArticleDisplayTitle = savedInstanceState.getString(KEY_PARAM_TITLE_DISPLAY, mArticleTitle);
            Serializable articleObj = savedInstanceState.getSerializable(KEY_PARAM_ARTICLE);
            if(articleObj instanceof WikiArticle)
                mArticle = (WikiArticle) articleObj;
            // When an article is ready or a lookup has started, the base's own setup is skipped
            // and this fragment is returned.
            if(getArticle()) return this;
        }
        // This is reached when there is no saved state or nothing identifies an article. The base
        // gets null, not the bundle.
        return super.onWebViewReady(webView, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        sendJSBridgeMWHook(JSBRIDGE_HOOK_WEBVIEW_FOCUS);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible sends the focus hook. Hiding the fragment sends nothing.
        if (isVisibleToUser) {
            sendJSBridgeMWHook(JSBRIDGE_HOOK_WEBVIEW_FOCUS);
        }
    }

    /**
     * The sources are tried in a fixed order: a cached article, then a URL, then a title, then an
     * id above 0. A URL gives a local WikiArticle and navigates at once without any network call.
     * A title or an id starts an asynchronous lookup, and the result comes back through
     * ArticleCallback. The method returns true when an article is ready or a request has started.
     * It returns false when nothing identifies an article, for example an empty URL, an empty
     * title and an id of 0.
     */
    private boolean getArticle() {
        if(mArticle != null) {
            this.onArticleReady(mArticle);
            return true;
        }
        if(!TextUtils.isEmpty(getArticleUrl())) {
            mArticle = new WikiArticle();
            mArticle.setTitle(mArticleTitle);
            mArticle.setDisplayTitle(mArticleDisplayTitle);
            mArticle.setUrl(getArticleUrl());
            this.onArticleReady(mArticle);
            return true;
        } else if(!TextUtils.isEmpty(getArticleTitle())) {
            // This anonymous subclass replaces only fail, so a successful title lookup still
            // stores the article and navigates.
            getArticle(getArticleTitle(), new ArticleCallback() {
                @Override
                public void fail(Throwable error) {
                    /**
                     * When the article cannot be retrieved by title, try to find it by id
                     */
                    WikiFragmentBase.this.getArticle(getArticleId(), new ArticleCallback());
                }
            });
            // Returning true here means a request is in flight, not that the article is ready.
            return true;
        } else if(getArticleId() > 0) {
            this.getArticle(getArticleId(), new ArticleCallback());
            return true;
        }

        return false;
    }
    private void getArticle(final String title, ArticleCallback callback) {
        getApi().getArticle(title, callback);
    }
    private void getArticle(final int id, ArticleCallback callback) {
        getApi().getArticle(id, callback);
    }

    /**
     * Subclasses can replace this to act on the article. The default only navigates to it.
     */
    protected void onArticleReady(WikiArticle article) {
        navigate(article);
    }

    protected void onArticleFailed(Throwable error) {
        MLDialogHelper.getRetryDialog(this, error.getLocalizedMessage()).show();
    }

    protected void navigate(WikiArticle article) {
        String articleUrl = article.getUrl();
        // When the fragment should load only once visible and is still hidden, the URL is stored
        // in the inherited field and not loaded now.
        if(shouldLoadWhenVisible() && !getUserVisibleHint()) {
            this.mUrlToLoadWhenVisible = articleUrl;
        } else {
            this.navigateToUrl(articleUrl);
        }
    }

    @Override
    protected String prepareUrlForNavigation(WebView view, String url) {
        // The current mArticle is reported to analytics for each URL prepared, before the base
        // prepares the URL.
        getAnalytics().modelShown(mArticle);
        return super.prepareUrlForNavigation(view, url);
    }

    @Override
    protected String getCustomTitle() {
        // The display title is taken first from the stored display title, then from the article,
        // then from the raw title. The two stored strings go through WikiArticle.getDisplayTitle.
        if(mArticleDisplayTitle != null) {
            return WikiArticle.getDisplayTitle(mArticleDisplayTitle);
        } else if(mArticle != null) {
            return mArticle.getDisplayTitle();
        } else if(mArticleTitle != null) {
            return WikiArticle.getDisplayTitle(mArticleTitle);
        } else {
            return null;
        }
    }

    @Override
    protected String getAuthRequestUn() {
        // The name and secret for page requests come from the wiki service's browse credentials.
        return getApi().getBrowseUn();
    }

    @Override
    protected String getAuthRequestSecret() {
        return getApi().getBrowseSecret();
    }

    @Override
    protected void refresh() {
        // With an article already cached this only navigates to its URL again. Otherwise it redoes
        // the URL, title or id resolution.
        this.getArticle();
    }

    protected IWikiService getApi() {
        if(mWikiService == null) {
            mWikiService = Injecter.wiki();
        }
        return mWikiService;
    }

    @Override
    protected List<Cookie> getDefaultCookies(String host) {
        // The base's list is extended in place, so it must be modifiable. The wiki service's
        // cookies for the host are appended after the base's cookies.
        List<Cookie> cookies = super.getDefaultCookies(host);
        cookies.addAll(getApi().getDefaultCookies(host));
        return cookies;
    }

    /**
     * MLFragment's menu replaces the activity's, so a page brings its activity's items along (the
     * account items of WikiActivity, the bookmark of WikiSolution).
     */
    @Override
    protected int getMenuResourceId() {
        return getActivity() instanceof MLActivity ? ((MLActivity) getActivity()).getMenuResourceId() : super.getMenuResourceId();
    }

    @Override
    protected Map<String, String> getDefaultQueryParams() {
        // put replaces any value the base set for these three keys.
        Map<String, String> queryParams = super.getDefaultQueryParams();

        queryParams.put("uselang", getSettings().getLanguage());
        queryParams.put("useskin", "ml");
        queryParams.put("theme-hue", AppSettings.DEFAULT_THEME_HUE);

        return queryParams;
    }

    protected void sendJSBridgeMWHook(String name) {
        sendJSBridgeMWHook(name, null, null);
    }

    protected void sendJSBridgeMWHook(String name, JsonObject data) {
        sendJSBridgeMWHook(name, data, null);
    }

    protected void sendJSBridgeMWHook(String name,
                                      JsonObject data,
                                      IMLService.Callback<JsonObject> callback) {
        // An empty or null name is dropped, and any callback passed in is never called.
        if(TextUtils.isEmpty(name)) return;
        if (data == null) {
            data = new JsonObject();
        }
        // The name is written into the caller's own object. After its second call, the keyboard
        // listener's shared object holds the did-hook name.
        data.addProperty("hook", name);
        this.sendJSBridgeAction(
                "hook",
                data,
                callback);
    }

    protected String getArticleTitle() {
        return mArticleTitle;
    }

    protected String getArticleDisplayTitle() {
        return mArticleDisplayTitle;
    }

    protected int getArticleId() {
        return mArticleId;
    }

    protected String getArticleUrl() {
        return mArticleUrl;
    }

    @Override
    protected void onJSBridgeAction(String action,
                                    JsonObject data,
                                    JsBridgeCallback callback) throws JSONException {
        // The bridge callback is answered before the solution screen opens. A missing or
        // non-primitive field becomes "" for text and -1 for the id.
        if("exercise_show_solution".equals(action)) {
            callback.done(true, null);
            final JsonElement displayTitle = data.get(KEY_PARAM_TITLE_DISPLAY);
            final JsonElement url = data.get(KEY_PARAM_URL);
            final JsonElement id = data.get("articleId");
            final JsonElement collectionTitle = data.get("collection");
            final WikiExercise solution = new WikiExercise();
            solution.setCollectionTitle((collectionTitle != null && collectionTitle.isJsonPrimitive())
                    ? collectionTitle.getAsString() : "");
            solution.setDisplayTitle((displayTitle != null && displayTitle.isJsonPrimitive())
                    ? displayTitle.getAsString() : "");
            solution.setUrl((url != null && url.isJsonPrimitive())
                    ? url.getAsString() : "");
            solution.setId((id != null && id.isJsonPrimitive())
                    ? id.getAsInt() : -1);

            getNav().navigateTo(new Intent(getContext(), WikiSolution.class)
                    .putExtra(WikiFragmentBase.KEY_PARAM_ARTICLE, solution));
        } else if ("get_forumidentity".equals(action)) {
            // With no alias set, the page gets no identity. The user is offered the options dialog
            // instead.
            String alias = getSettings().getAlias();
            // With no alias, the page gets no identity. The user is offered the options dialog
            // (RC_SETTINGS) instead.
            if ( TextUtils.isEmpty(alias) ) {
                new MLDialogHelper(this)
                        .setMessage(R.string.MessageNoAliasChosen)
                        .setBinaryChoice()
                        .setButtonText(R.string.ButtonLabelOptions, 1)
                        .setRequestCode(RC_SETTINGS)
                        .show();
                callback.done(true, null);
                return;
            }
            // The identity is sent as a JSON object holding the device id, email, alias, track id
            // and article title.
            String deviceId = getSettings().getUniqueDeviceId();
            String email = getSettings().getEmail();
            WikiCourseTrack track = getSettings().getBookWiki();
            // The fetched article's display title wins over the display title that was restored.
            String title = this.mArticle != null ? this.mArticle.getDisplayTitle() : this.mArticleDisplayTitle;
            callback.done(
                    false,
                    new JSONObject()
                            .put("who", deviceId)
                            .put("email", email)
                            .put("alias", alias)
                            .put("trackid", track != null ? "" + track.getId() : "")
                            .put("title", title)
            );
        } else if ("missingarticle_nohistory".equals(action)) {
            // The dialog carries RC_FINISH as its request code, and the bridge is answered right
            // after showing it.
            new MLDialogHelper(this)
                    .setMessage(R.string.MessageErrorArticleNotFound)
                    .setRequestCode(MLActivity.RC_FINISH)
                    .show();
            callback.done(true, null);
        } else if ("navigate_forum_thread".equals(action)) {
            // A missing or non-primitive thread id or subject id becomes -1. The subject is always
            // typed as ARTICLE.
            JsonElement id = data.get("threadId");
            JsonElement subjectId = data.get("subjectId");
            getNav().navigateTo(new Intent(getContext(), ForumThread.class)
                    .putExtra("id", id != null && id.isJsonPrimitive() ? id.getAsInt() : -1)
                    .putExtra("subject", new ForumSubject(
                            subjectId != null && subjectId.isJsonPrimitive() ? subjectId.getAsInt() : -1,
                            ForumSubject.SubjectType.ARTICLE)));
            callback.done(true, null);
        } else if ("navigate_report".equals(action)) {
            Bundle bundle = new Bundle();
            // The current mArticle goes to the report dialog as its subject, and it may be null.
            bundle.putSerializable("subject", this.mArticle);
            new MLDialogHelper(this)
                    .show(new DialogReport(), bundle);
            callback.done(true, null);
        } else if ("navigate_chat".equals(action)) {
            // A missing room id or slug becomes "". A present key must hold a primitive, or
            // getAsJsonPrimitive throws.
            String roomId = data.has("roomId") ? data.getAsJsonPrimitive("roomId").getAsString() : "";
            String roomSlug = data.has("slug") ? data.getAsJsonPrimitive("slug").getAsString() : "";
            getNav().navigateTo(new Intent(getContext(), Chat.class)
                    .putExtra("roomId", roomId)
                    .putExtra("roomSlug", roomSlug));
        } else if ("navigate_solver".equals(action)) {
            // The camera variant differs only by the feature extra "camera".
            getNav().navigateTo(new Intent(getContext(), Solver.class));
        } else if ("navigate_solver_camera".equals(action)) {
            getNav().navigateTo(new Intent(getContext(), Solver.class)
                .putExtra("feature", "camera"));
        } else if ("mw_session_required".equals(action)) {
            // On a refreshed session this answers the page, clears history when the next page
            // finishes, adds the session cookies for the browse URL again and re-resolves the
            // article. A missing-user failure answers the page with false. Any other failure shows
            // only an error dialog.
            final WebView webView = this.getWebView();
            this.getApi().refreshSession(new IMLService.Callback<Void>() {
                @Override
                public void done(Void data) {
                    try { callback.done(true, null); } catch (JSONException ignored) { }
                    WikiFragmentBase.this.setClearHistoryNextPageFinish();
                    WikiFragmentBase.this.addCookies(webView, WikiFragmentBase.this.getApi().getBrowseUrl());
                    WikiFragmentBase.this.refresh();
                }

                @Override
                public void fail(Throwable error) {
                    // The failure is matched by error code number, so only an MLException can
                    // reach the silent branch.
                    if ( error instanceof MLException && ((MLException) error).getErrorCodeAsNumber() == ErrorCode.SESSION_REFRESH_MISSING_USER) {
                        try { callback.done(false, null); } catch (JSONException ignored) { }
                    } else {
                        MLUtil.showMessageDialog(getContext(),
                                error.getLocalizedMessage(),
                                getStr(R.string.LabelTitleError));
                    }
                }
            });
        } else if ("mw_session_refresh".equals(action)) {
            // Unlike mw_session_required, this reloads nothing. It adds the cookies again and
            // answers the page.
            final WebView webView = this.getWebView();
            this.getApi().refreshSession(new IMLService.Callback<Void>() {
                @Override
                public void done(Void data) {
                    try {
                        WikiFragmentBase.this.addCookies(webView, WikiFragmentBase.this.getApi().getBrowseUrl());
                        callback.done(false, null);
                    } catch (JSONException e) {
                        MLUtil.showMessageDialog(getContext(),
                                e.getLocalizedMessage(),
                                getStr(R.string.LabelTitleError));
                    }
                }

                @Override
                public void fail(Throwable error) {
                    try {
                        // The error object is built only when both a message and an MLException
                        // code exist. Otherwise error is sent as false, for example
                        // {"success":false,"error":false}.
                        JSONObject errorObj = null;
                        if (error != null) {
                            String message = error.getLocalizedMessage();
                            String errorCode = error instanceof MLException ?
                                    ((MLException) error).getErrorCode() : null;
                            if (message != null && errorCode != null) {
                                errorObj = new JSONObject()
                                        .put("message", message)
                                        .put("code", errorCode);
                            }
                        }
                        callback.done(
                                false,
                                new JSONObject()
                                        .put("success", false)
                                        .put("error", errorObj != null ? errorObj : false)
                        );
                    } catch (JSONException e) { }
                }
            });
        } else if ("mw_hook".equals(action)) {
            // The page is answered first, then the hook goes out as a local broadcast. Every
            // registered receiver, this fragment's included, sends it back into its page.
            final JsonElement nameElement = data.get("name");
            final String hookName = nameElement != null ? nameElement.getAsString() : null;
            if (MLUtil.isNotEmpty(hookName)) {
                callback.done(false, null);
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent(AppSettings.MSG_MW_HOOK)
                                .putExtra("name", hookName));
            } else {
                // A hook with no usable name is handed to the base's own handling.
                super.onJSBridgeAction(action, data, callback);
            }
        } else super.onJSBridgeAction(action, data, callback);
    }

    /**
     * Runs after both keyboard hooks have been sent. The default does nothing.
     */
    protected void onKeyboardVisibilityChange(boolean shown) { }

    /**
     * A successful lookup stores the article before handing it to onArticleReady. A failure goes
     * to onArticleFailed, which shows the retry dialog by default.
     */
    private class ArticleCallback implements IMLService.Callback<WikiArticle> {
        @Override
        public void done(WikiArticle article) {
            WikiFragmentBase.this.mArticle = article;
            WikiFragmentBase.this.onArticleReady(WikiFragmentBase.this.mArticle);
        }

        @Override
        public void fail(Throwable error) {
            WikiFragmentBase.this.onArticleFailed(error);
        }
    }
}
