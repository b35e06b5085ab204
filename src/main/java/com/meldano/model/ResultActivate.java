/*
 * Result variant that may also carry a Consumer. Constructors pass straight to Result, so defaults
 * are failure with code "-1", and hasConsumer guards getConsumer.
 */
package com.meldano.model;

public class ResultActivate extends Result {
    protected static final String TAG = Result.class.getName();

    private Consumer consumer;

    public ResultActivate() {
        this(false, -1);
    }

    public ResultActivate(boolean isSuccess, int code) {
        this(isSuccess, code, null);
    }

    public ResultActivate(boolean isSuccess, int code, String data) {
        super(isSuccess, code, data);
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public boolean hasConsumer() {
        return consumer != null;
    }
}
