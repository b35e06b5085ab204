package com.meldano.model.wordpress;

import androidx.annotation.Nullable;

import com.meldano.exception.MLException;
import com.meldano.model.Model;
import com.meldano.util.MLUtil;

/**
 * Model for holding WordPress error information.
 *
 * When a WordPress back-end error occurs it returns this JSON:
 * {"data":[{"message":"<p>At this point in the system, this user account is already constructed.<\/p>\n","code":"user_exists"}],"success":false}
 *
 * This model handles parsing and storage of this information so the client can translate it to relevant error
 * information.
 */
public class WP_Error extends Model
{
    protected static final String TAG = "com.meldano.model.wordpress.WP_Error";

    private String message;
    private String code;

    public WP_Error()
    {
        // Always built with id -1; message and code come only from deserialization, since no
        // setters exist.
        super(PLACEHOLDER_ID);
    }

    public Throwable asThrowable()
    {
        // The server message can hold HTML such as paragraph tags, so it is stripped before use.
        String simpleMessage = MLUtil.stripHtml(message);

        MLException exception = new MLException(simpleMessage, code);
        // The same plain text is used as both message and localized message.
        exception.setLocalizedMessage(simpleMessage);

        return exception;
    }

    @Nullable
    public String getMessage()
    {
        return message;
    }

    @Nullable
    public String getCode()
    {
        return code;
    }

    @Override
    protected String getDefaultType()
    {
        return "wp_error";
    }
}
