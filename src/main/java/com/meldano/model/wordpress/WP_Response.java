/*
 * Holds the back-end's reply to an account request: a success flag, an optional user and consumer,
 * and a list of errors. Callers check isSuccess, then read the user or consumer through the has
 * and get pairs, or call getError to turn the first error into a Throwable.
 */
package com.meldano.model.wordpress;

import androidx.annotation.Nullable;

import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Consumer;
import com.meldano.model.Model;

import java.util.List;

/**
 * Model for holding response information from the WordPress back-end.
 */
public class WP_Response extends Model
{
    protected static final String TAG = "com.meldano.model.wordpress.WP_Response";

    private boolean success;
    private WP_User user;
    private Consumer consumer;
    private List<WP_Error> data;

    public WP_Response()
    {
        super(PLACEHOLDER_ID);
    }

    public boolean isSuccess()
    {
        return success;
    }

    @Nullable
    public WP_User getUser()
    {
        return user;
    }

    @Nullable
    public Consumer getConsumer()
    {
        return consumer;
    }

    /**
     * Only the first entry of data is used. When data is null or empty, a new MLException with
     * GENERAL_ERROR_CODE is returned, so the result is never null.
     */
    public Throwable getError()
    {
        if (data != null && data.size() >= 1) {
            return data.get(0).asThrowable();
        } else {
            return new MLException(ErrorCode.GENERAL_ERROR_CODE);
        }
    }

    public boolean hasUser()
    {
        return null != user;
    }

    public boolean hasConsumer()
    {
        return null != consumer;
    }

    @Override
    protected String getDefaultType()
    {
        return "wp_response";
    }
}
