// Stand-in for the Branch SDK's BranchUniversalObject (io.branch.sdk.android:library; its servers
// cannot be reached from here). Links are made here from the link properties alone:
// https://<AppSettings.BRANCH_LINK_DOMAIN>/?<control parameters>&~feature=..&~channel=..
// The share sheet is a plain dialog: "copy" puts the link on the clipboard (channel "clipboard"),
// "more" sends it through the system chooser (channel "share"); cancelling it dismisses.
package io.branch.indexing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.meldano.util.AppSettings;

import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

public class BranchUniversalObject {
    /**
     * Only PUBLIC exists here; the SDK's enum also has PRIVATE.
     */
    public enum CONTENT_INDEX_MODE {
        PUBLIC
    }

    // The content fields describe the shared object to Branch's servers; the stand-in link does
    // not carry them.
    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    private static String link(LinkProperties properties, String channel) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(AppSettings.BRANCH_LINK_DOMAIN).path("/");
        for (Map.Entry<String, String> param : properties.getControlParams().entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        if (properties.getFeature() != null) {
            builder.appendQueryParameter("~feature", properties.getFeature());
        }
        if (channel != null) {
            builder.appendQueryParameter("~channel", channel);
        }
        return builder.build().toString();
    }

    // Like the real call, this answers later on the main thread.
    public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener callback) {
        final String url = link(properties, null);
        new Handler(Looper.getMainLooper()).post(() -> callback.onLinkCreate(url, null));
    }

    public void showShareSheet(Activity activity, LinkProperties properties, ShareSheetStyle style,
                               Branch.BranchLinkShareListener callback) {
        new AlertDialog.Builder(activity)
                .setTitle(style.getSharingTitle())
                .setMessage(style.getMessageBody())
                .setPositiveButton(style.getCopyUrlText(), (dialog, which) -> {
                    String url = shared(properties, "clipboard", callback);
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(style.getMessageTitle(), url));
                    Toast.makeText(activity, style.getUrlCopiedMessage(), Toast.LENGTH_SHORT).show();
                    callback.onLinkShareResponse(url, "clipboard", null);
                })
                .setNeutralButton(style.getMoreOptionText(), (dialog, which) -> {
                    String url = shared(properties, "share", callback);
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, style.getMessageTitle())
                            .putExtra(Intent.EXTRA_TEXT, style.getMessageBody() + "\n" + url);
                    activity.startActivity(Intent.createChooser(send, style.getSharingTitle()));
                    callback.onLinkShareResponse(url, "share", null);
                })
                .setOnCancelListener(dialog -> callback.onShareLinkDialogDismissed())
                .show();
        callback.onShareLinkDialogLaunched();
    }

    private static String shared(LinkProperties properties, String channel, Branch.BranchLinkShareListener callback) {
        callback.onChannelSelected(channel);
        return link(properties, channel);
    }
}
