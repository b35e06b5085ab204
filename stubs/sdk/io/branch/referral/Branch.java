// Stand-in for the Branch SDK's Branch (io.branch.sdk.android:library; its servers cannot be
// reached from here). initSession answers from the opened link's own query parameters, with
// "+clicked_branch_link" true when the link is on AppSettings.BRANCH_LINK_DOMAIN.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.meldano.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch sInstance;

    public static synchronized Branch getAutoInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    public static Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    // Like the real session, this answers later on the main thread.
    public void initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
            params.put("+clicked_branch_link", data != null && AppSettings.BRANCH_LINK_DOMAIN.equals(data.getHost()));
        } catch (JSONException e) {
            // Plain strings and booleans always go into a JSONObject.
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(params, null));
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public interface BranchLinkShareListener {
        void onShareLinkDialogLaunched();

        void onShareLinkDialogDismissed();

        void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error);

        void onChannelSelected(String channelName);
    }
}
