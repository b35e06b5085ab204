/*
 * Outcome of an operation: a success flag, a code kept as a string, optional data text and a
 * lazily created error. Default construction means failure with code "-1".
 */
package com.meldano.model;

public class Result extends Model {
    protected static final String TAG = Result.class.getName();

    protected String code;
    protected boolean success;
    protected String data;
    protected ResultError error;

    public Result() {
        this(false, -1);
    }

    public Result(boolean isSuccess, int code) {
        this(isSuccess, code, null);
    }

    public Result(boolean isSuccess, int code, String data) {
        super();
        // The int is stored as text, e.g. 404 becomes "404", and getCode returns it that way.
        this.code = "" + code;
        this.success = isSuccess;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = "" + code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getData(String fallback) {
        return data == null ? fallback : data;
    }

    public String getData() {
        return getData(null);
    }

    public void setData(String data) {
        this.data = data;
    }

    public ResultError getError() {
        // Never returns null. With no error set, one is made with an empty message and this
        // result's code, then cached.
        if (error == null) {
            error = new ResultError("", getCode());
        }

        return error;
    }

    @Override
    public String toString() {
        String data = getData();

        // Data text, when present, is the whole string form; otherwise the result is e.g. "Success
        // = false".
        if (data != null) {
            return data;
        }

        return String.format("Success = %s", success ? "true" : "false");
    }

    public class ResultError {
        private final String message;
        private final String code;
        private String info;


        public ResultError(String message, int code) {
            this.message = message;
            this.code = "" + code;
        }

        public ResultError(String message, String code) {
            this.message = message;
            this.code = code;
        }

        public String getMessage() {
            // Falls back to info only when message is null; an empty message is returned as is.
            return message == null ? info : message;
        }

        public String getCode() {
            return code;
        }
    }
}
