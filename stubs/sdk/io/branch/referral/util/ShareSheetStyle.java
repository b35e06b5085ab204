// Stand-in for the Branch SDK's ShareSheetStyle (io.branch.sdk.android:library): the texts of the
// stand-in share sheet; icons and width are not used by it.
package io.branch.referral.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ShareSheetStyle {
    private final String mMessageTitle;
    private final String mMessageBody;
    /**
     * Left unset, the copy and more texts stay null here, whereas the SDK's style starts them with
     * default labels.
     */
    private String mCopyUrlText;
    private String mUrlCopiedMessage;
    private String mMoreOptionText;
    private String mSharingTitle;

    public ShareSheetStyle(Context context, String messageTitle, String messageBody) {
        mMessageTitle = messageTitle;
        mMessageBody = messageBody;
    }

    public ShareSheetStyle setCopyUrlStyle(Drawable icon, String label, String message) {
        mCopyUrlText = label;
        mUrlCopiedMessage = message;
        return this;
    }

    public ShareSheetStyle setMoreOptionStyle(Drawable icon, String label) {
        mMoreOptionText = label;
        return this;
    }

    public ShareSheetStyle setAsFullWidthStyle(boolean fullWidth) {
        return this;
    }

    public ShareSheetStyle setSharingTitle(String title) {
        mSharingTitle = title;
        return this;
    }

    public String getMessageTitle() {
        return mMessageTitle;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public String getCopyUrlText() {
        return mCopyUrlText;
    }

    public String getUrlCopiedMessage() {
        return mUrlCopiedMessage;
    }

    public String getMoreOptionText() {
        return mMoreOptionText;
    }

    public String getSharingTitle() {
        return mSharingTitle;
    }
}
