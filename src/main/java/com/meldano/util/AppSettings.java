/*
 * Keeps the environment selection in public mutable static fields, next to fixed flags, URLs,
 * default codes and message type strings. setEnv rewrites the environment fields from a key
 * string, so later reads see whatever the last call chose. getEnvNameByKey turns the same kind of
 * key into a display name. It finds the key's position in one resource string array and reads that
 * position from a second array.
 */
package com.meldano.util;

import android.content.Context;

import com.meldano.R;

public class AppSettings {

    /**
     * These fields start at production until setEnv reassigns them. Being public and non-final,
     * they can also be overwritten directly.
     */
    public static ENV API_ENV = ENV.PROD;
    public static ENV WIKI_ENV = ENV.PROD;
    public static ENV WP_ENV = ENV.PROD;
    /**
     * Both stage fields start at STAGE. setEnv writes STAGE_ENV_WIKI on every branch, but writes
     * STAGE_ENV_WP only for "demo".
     */
    public static ENV_STAGE STAGE_ENV_WIKI = ENV_STAGE.STAGE;
    public static ENV_STAGE STAGE_ENV_WP = ENV_STAGE.STAGE;


    // -------------------------------------------------------------
    public static final boolean DEBUG_CACHE_DISABLED = false;
    public static final boolean DEBUG_CLEAR_SETTINGS_ON_LAUNCH = false;

    // DEEPLINKS WITH BRANCH.IO
    public static final boolean DEBUG_BRANCH = false; // DEFAULT FALSE


    public static final boolean DEBUG_LOGIN_AUTO_FILL = false; // DEFAULT FALSE
    public static final boolean DEBUG_DEVICE_CHECK = false; // DEFAULT FALSE


    public static final String BRANCH_LINK_DOMAIN = "links.app.example";
    public static final String BRANCH_ACTION_SIGN_UP = "signup";


    // -------------------------------------------------------------
    // ABOUT PAGE
    // -------------------------------------------------------------
    public static final String ABOUT_URL_US = "https://site-us.example/android-app-support-page";
    public static final String ABOUT_URL = "https://site-se.example/android-app-support-page";
    public static final String ABOUT_MATH_URL = "https://terminology.site.example";

    public static final String DEFAULT_THEME_HUE = "dark";
    public static final String COUNTRY_CODE_DEFAULT = "us";
    public static final String LANGUAGE_CODE_DEFAULT = "en";

    // -------------------------------------------------------------
    // PUSH SENDER ID
    // -------------------------------------------------------------
    public static final String ANDROID_PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";

    // -------------------------------------------------------------
    // MESSAGE TYPES
    // -------------------------------------------------------------
    public static final String MSG_LOGOUT = "ml-msg-logout";
    public static final String MSG_PREMIUM = "ml-msg-premium";
    public static final String MSG_MW_HOOK = "ml-msg-mw-hook";
    public static final String MSG_LOGIN = "ml-msg-login";
    public static final String MSG_NEW_BOOK = "ml-msg-new-book";
    public static final String MSG_NEW_BOOK_WIKI = "ml-msg-new-book-wiki";
    public static final String MSG_REFERRAL_INVITE = "ml-msg-referral-invite";
    public static final String MSG_CLEAR_COOKIES = "ml-msg-clear-cookies";
    public static final String MSG_CLEAR_CACHE = "ml-msg-clear-cache";
    public static final String MSG_DEEP_LINK = "ml-msg-deep-link";


    /**
     * Compares by calling equals on each literal, so a null key is accepted and falls to the
     * production branch like any unknown key. Matching is exact and case sensitive. Every
     * recognised key sets all three backends to STAGE and picks the wiki stage; for example,
     * "stage-3" gives STAGE_3.
     */
    public static void setEnv(String envKey) {

        if ("alpha".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.ALPHA;
            WP_ENV = ENV.STAGE;
        } else if ("stage".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE;
            WP_ENV = ENV.STAGE;
        } else if ("demo".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.DEMO;
            WP_ENV = ENV.STAGE;
            // No other branch writes STAGE_ENV_WP, so after "demo" it stays DEMO through any later
            // call.
            STAGE_ENV_WP = ENV_STAGE.DEMO;

        } else if ("stage-0".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_0;
            WP_ENV = ENV.STAGE;
        } else if ("stage-1".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_1;
            WP_ENV = ENV.STAGE;
        } else if ("stage-2".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_2;
            WP_ENV = ENV.STAGE;
        } else if ("stage-3".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_3;
            WP_ENV = ENV.STAGE;
        } else if ("stage-4".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_4;
            WP_ENV = ENV.STAGE;
        } else if ("stage-5".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_5;
            WP_ENV = ENV.STAGE;
        } else if ("stage-6".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_6;
            WP_ENV = ENV.STAGE;
        } else if ("stage-7".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_7;
            WP_ENV = ENV.STAGE;
        } else if ("stage-8".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_8;
            WP_ENV = ENV.STAGE;
        } else if ("stage-9".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_9;
            WP_ENV = ENV.STAGE;
        } else if ("stage-10".equals(envKey)) {
            API_ENV = ENV.STAGE;
            WIKI_ENV = ENV.STAGE;
            STAGE_ENV_WIKI = ENV_STAGE.STAGE_10;
            WP_ENV = ENV.STAGE;



        } else {
            // Used for null or unrecognised keys. The wiki stage becomes ALPHA, and STAGE_ENV_WP
            // keeps its current value.
            API_ENV = ENV.PROD;
            WIKI_ENV = ENV.PROD;
            WP_ENV = ENV.PROD;
            STAGE_ENV_WIKI = ENV_STAGE.ALPHA;
        }
    }

    /**
     * Gets env display name by preference key name from resource file using preference key
     *
     * @param ctx the context to get resources from
     * @param envKey the pref key for env
     */
    public static String getEnvNameByKey(Context ctx, String envKey) {
        // Keys and display names must sit at the same positions in their two arrays for the lookup
        // to pair them.
        String[] envKeyList = ctx.getResources().getStringArray(R.array.setting_env_values_array);

        // The first equal key wins. With keys {"prod","stage"}, "stage" stops at index 1. With no
        // match, including a null envKey, index ends at envKeyList.length.
        int index = 0;
        for (String key : envKeyList) {
            if (key.equals(envKey)) {
                break;
            }
            ++index;
        }

        String envDisplayName = null;

        String[] envDisplayNameList = ctx.getResources().getStringArray(R.array.setting_env_names_array);

        // After a miss, if the names array is no longer than the keys array, this read throws. The
        // catch then swallows the exception and null is returned, so callers must handle null.
        try {
            envDisplayName = envDisplayNameList[index];
        } catch (Exception ignore) { // can be missing env key value

        }

        return envDisplayName;
    }

    /**
     * Backend environment held in API_ENV, WIKI_ENV and WP_ENV; setEnv assigns only PROD or STAGE.
     */
    public enum ENV {
        PROD,
        STAGE,
        LOCAL
    }

    /**
     * STAGE_0 to STAGE_10 match the setEnv keys "stage-0" to "stage-10". DEMO matches "demo", and
     * ALPHA is set both for "alpha" and for unknown keys.
     */
    @SuppressWarnings("unused")
    public enum ENV_STAGE {
        STAGE,
        DEMO,
        ALPHA,
        STAGE_0,
        STAGE_1,
        STAGE_2,
        STAGE_3,
        STAGE_4,
        STAGE_5,
        STAGE_6,
        STAGE_7,
        STAGE_8,
        STAGE_9,
        STAGE_10,
    }



}
