// Stand-in for the Branch SDK's BranchError (io.branch.sdk.android:library; its servers cannot be
// reached from here).
package io.branch.referral;

public class BranchError {
    private final String mMessage;
    private final int mErrorCode;

    public BranchError(String message, int errorCode) {
        mMessage = message;
        mErrorCode = errorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
