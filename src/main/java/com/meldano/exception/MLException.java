/*
 * Carries an app error code, an optional extra code and a URL, and builds a message for the user
 * from Android string resources. The constructors store codes as strings, taken from ints, from a
 * Retrofit error response or from a Result's error. The chainable setters choose where the message
 * comes from. getLocalizedMessage uses, in order, an explicit message, a string resource, the
 * detail message when allowed, or a generic resource, and then appends the code line from
 * getErrorCodeLocalizedString. It relies on MLApp.getContext and falls back to fixed English text
 * when there is no context.
 */
package com.meldano.exception;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.meldano.R;
import com.meldano.model.Result;
import com.meldano.util.MLApp;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class MLException extends Exception {
    private static final long serialVersionUID = -3982238185504107428L;
    /**
     * Kept as text: the int constructors convert with code + "", while the string constructors
     * keep the caller's value, which may not be numeric.
     */
    private String mErrorCode;
    private String mErrorExtraCode;
    private String mErrorUrl;
    /**
     * -1 means no resource is set, because getLocalizedMessage treats any value below 1 as unset.
     */
    private int mErrorMessageResourceId = -1;
    private String mLocalizedMessage;
    /**
     * Off by default, so the detail message is shown only after
     * setAllowMessageAsLocalizedMessage(true).
     */
    private boolean mAllowMessageAsLocalizedMessage;

    public MLException(int code) {
        mErrorCode = code + "";
    }

    /**
     * An extra code of 0 becomes "0", which is not empty, so the code line reads, for example,
     * "104.0".
     */
    public MLException(int code, int extraCode) {
        mErrorCode = code + "";
        mErrorExtraCode = extraCode + "";
    }

    public MLException(String detailMessage, int code, int extraCode) {
        super(detailMessage);
        mErrorCode = code + "";
        mErrorExtraCode = extraCode + "";
    }

    public MLException(String detailMessage, String code, String extraCode) {
        super(detailMessage);
        mErrorCode = code;
        mErrorExtraCode = extraCode;
    }

    /**
     * Both codes stay null here. getErrorCodeLocalizedString then returns "", and
     * getErrorCodeAsNumber returns 100 because Integer.parseInt(null) throws
     * NumberFormatException.
     */
    public MLException(Throwable throwable) {
        super(throwable);
    }

    public MLException(String detailMessage, int code) {
        this(detailMessage, code + "", null);
    }

    public MLException(String detailMessage, String code) {
        this(detailMessage, code, null);
    }

    public MLException(String detailMessage) {
        this(detailMessage, ErrorCode.GENERAL_ERROR_CODE);
    }

    /**
     * The HTTP status becomes the code and the error body text becomes the detail message.
     * responseBodyToString reads that body to its end.
     */
    public MLException(Response response) {
        this(responseBodyToString(response.errorBody()), response.code());
    }

    public MLException(Result result) {
        this(result.getError().getMessage(), result.getError().getCode());
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * For example, code "404" gives 404, while "abc" or null gives GENERAL_ERROR_CODE, 100.
     */
    public int getErrorCodeAsNumber() {
        int code;
        try {
            code = Integer.parseInt(mErrorCode);
        } catch (NumberFormatException e) {
            code = ErrorCode.GENERAL_ERROR_CODE;
        }
        return code;
    }

    @Override
    public String getLocalizedMessage() {
        // A message given through setLocalizedMessage is returned as is, with no code line
        // appended.
        if (mLocalizedMessage != null) {
            return mLocalizedMessage;
        }
        Context context = MLApp.getContext();
        String errorMessage = "An error occurred, error code: " + getErrorCode();
        // Without a context the English fallback is returned unchanged; it carries the code but
        // not the extra code.
        if (context!= null) {
            if (mErrorMessageResourceId < 1) {
                if (mAllowMessageAsLocalizedMessage) {
                    errorMessage = getMessage();
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = context.getString(R.string.MessageAnErrorOccurred);
                    }
                } else {
                    errorMessage = context.getString(R.string.MessageAnErrorOccurred);
                }
            } else {
                errorMessage = context.getString(mErrorMessageResourceId);
            }
            // For example, code 104 with extra code 3, no resource and messages not allowed gives
            // the generic resource text, a newline, then the MessageErrorCode text followed by
            // "104.3".
            String errorCodeLocalizedString = getErrorCodeLocalizedString();
            if (!TextUtils.isEmpty(errorCodeLocalizedString)) {
                String format = "%1$s\n%2$s";
                errorMessage = String.format(format, errorMessage, errorCodeLocalizedString);
            }
        }
        return errorMessage;
    }

    public String getErrorCodeLocalizedString() {
        Context context = MLApp.getContext();
        String errorCodeString = "";

        // An empty code or a missing context gives "", which getLocalizedMessage reads as no code
        // line.
        if (!TextUtils.isEmpty(mErrorCode) && context != null) {
            errorCodeString = String.format("%1$s %2$s", context.getString(R.string.MessageErrorCode), getErrorCode());
            if (!TextUtils.isEmpty(mErrorExtraCode)) {
                errorCodeString += "." + mErrorExtraCode;
            }
        }
        return errorCodeString;
    }

    public MLException setErrorMessageResourceId(int errorMessageResourceId) {
        mErrorMessageResourceId = errorMessageResourceId;
        return this;
    }

    public MLException setLocalizedMessage(String localizedMessage) {
        mLocalizedMessage = localizedMessage;
        return this;
    }

    public MLException setErrorUrl(String url) {
        mErrorUrl = url;
        return this;
    }

    public MLException setErrorUrl(Uri uri) {
        mErrorUrl = uri == null ? null : uri.toString();
        return this;
    }

    public MLException setResId(int id) {
        return setErrorMessageResourceId(id);
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setAllowMessageAsLocalizedMessage(boolean allow) {
        mAllowMessageAsLocalizedMessage = allow;
    }

    private static String responseBodyToString(ResponseBody errorBody) {
        String message;
        if (errorBody == null) {
            Context context = MLApp.getContext();
            // For a null body this uses the MessageErrorReadMessage resource, or fixed English
            // text when no context is available.
            message = context != null ? context.getString(R.string.MessageErrorReadMessage)
                                      : "Failed to read error message (null)";
        } else {
            try {
                message = errorBody.string();
            } catch (IOException e) {
                // A read failure becomes the exception's own text, so building from a response
                // does not throw here.
                message = e.toString();
            }
        }
        return message;
    }

    @Override
    public String toString() {
        // Replaces Throwable's class-name prefix with the localized message alone.
        return this.getLocalizedMessage();
    }

    public boolean hasLocalizedMessage() {
        // An empty string given to setLocalizedMessage makes this false, because that value is
        // returned without any fallback.
        return !TextUtils.isEmpty(this.getLocalizedMessage());
    }
}
