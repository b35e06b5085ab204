package com.meldano.model.wiki;

import com.meldano.model.Model;

import java.util.Date;

/**
 * Represents a JSON object that contains a WikiPremium token.
 */
public class WikiPremiumToken extends Model {

    protected String key;
    protected String cookiename;
    /**
     * Absolute expiry time in epoch seconds, compared against the current time divided by 1000.
     */
    protected int expire; // "expire" timestamp is not current timestamp + duration - it's the date when it expires

    public WikiPremiumToken() {
        super(PLACEHOLDER_ID);
    }

    /**
     * Builds a token from a key and an absolute expiry time in epoch seconds.
     */
    public WikiPremiumToken(String key, int expire) {
        this.key = key;
        this.expire = expire;
    }

    public String getKey() {
        return key;
    }

    public String getCookieName() {
        return cookiename;
    }

    public int getExpire() {
        return expire;
    }

    public boolean hasExpired() {
        long currentTime = (new Date().getTime()) / 1000;
        // A token expiring exactly in the current second is not yet expired.
        return expire < currentTime;
    }

    public static Model deserializeFromJson(String json) {
        return getGson().fromJson(json, WikiPremiumToken.class);
    }

    @Override
    protected String getDefaultType() {
        return "wikipremiumtoken";
    }
}
