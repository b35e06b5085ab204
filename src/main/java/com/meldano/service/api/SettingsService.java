/*
 * Stores the app's settings in the default shared preferences: licence and purchase flags, the
 * chosen book, wiki track, course, track and school, referral limits, locale, e-mail, device ids,
 * version code and cache timestamps. Model objects go in as Gson JSON through putModel and come
 * back through getModel. Writes of models and resets use commit and return its result; most other
 * setters use apply. onStartApp counts the start and applies any stored env. Changing the wiki
 * track also sends a local broadcast so open screens can refresh.
 */
package com.meldano.service.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.model.CourseTrack;
import com.meldano.model.IBook;
import com.meldano.model.LicenseType;
import com.meldano.model.School;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.ISettingsService;
import com.meldano.util.AppSettings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Settings kept in the default shared preferences; e-mail, book, school, country, language and env
 * use the keys of the preference screen (xml/preferences). Models are stored as JSON.
 */
public class SettingsService extends BaseService implements ISettingsService {

    /**
     * These strings are the stored keys; renaming one makes values saved under the old name
     * unreachable.
     */
    private static final String KEY_EMAIL = "emailSettingsKey";
    private static final String KEY_BOOK = "currentBookIdSettingsKey";
    private static final String KEY_SCHOOL = "currentSchoolIdSettingsKey";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_ENV = "envSettingsKey";
    private static final String KEY_BOOK_WIKI = "currentBookWikiSettingsKey";
    private static final String KEY_COURSE = "currentCourseSettingsKey";
    private static final String KEY_COURSE_TRACK = "currentCourseTrackSettingsKey";
    private static final String KEY_LICENSE_KEY = "licenseKey";
    private static final String KEY_SAVED_KEY = "savedKey";
    private static final String KEY_LICENSE_TYPE = "licenseType";
    private static final String KEY_ACTIVATED = "appActivated";
    private static final String KEY_BOUGHT = "appBought";
    private static final String KEY_ALLOW_IAP = "allowIAP";
    private static final String KEY_REDEEMED_DEVICE_CODE = "hasRedeemedDeviceCode";
    private static final String KEY_REDEEMED_DEVICE_CODE_CHECK = "hasDoneInitialRedeemedDeviceCodeCheck";
    private static final String KEY_REFERRAL_ENABLED = "referralEnabled";
    private static final String KEY_REFERRAL_MAX_INVITES = "referralMaxInvites";
    private static final String KEY_REFERRAL_DAYS_PER_CREDIT = "referralDaysPerCredit";
    private static final String KEY_REFERRAL_UPSELL_HIDE = "referralUpsellHide";
    private static final String KEY_REFERRAL_UPSELL_HIDE_STARTUP = "referralUpsellHideStartup";
    private static final String KEY_TIMES_STARTED = "numberOfTimesStartedApp";
    private static final String KEY_DEVICE_ID = "uniqueDeviceId";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_CACHE_EXPIRE = "cacheExpireTimestamp";
    private static final String KEY_CACHE_EXPIRE_WEBVIEW = "cacheExpireWebViewTimestamp";

    private static final Gson GSON = new Gson();

    public SettingsService(Context context) {
        super(context);
    }

    /**
     * Counts the start and applies a stored env; without one AppSettings stays as it is.
     */
    @Override
    public void onStartApp(Application application) {
        // Clearing comes before counting, so on a debug launch the start count restarts at 1.
        if (AppSettings.DEBUG_CLEAR_SETTINGS_ON_LAUNCH) {
            clearAll();
        }

        // The count is read and written back plus one: on the first start 0 becomes 1.
        getPrefs().edit().putInt(KEY_TIMES_STARTED, getNumberOfTimesStartedApp() + 1).apply();

        // getEnv is null until a value was stored under the env key.
        String env = getEnv();
        if (env != null) {
            AppSettings.setEnv(env);
        }
    }

    /* LICENSE */

    @Override
    public boolean isAppPremium() {
        // Either an activated licence key or a purchase makes the app premium.
        return isAppActivated() || isAppBought();
    }

    @Override
    public boolean isAppActivated() {
        return getPrefs().getBoolean(KEY_ACTIVATED, false);
    }

    @Override
    public void setAppActivated(String key) {
        // The key goes into both the licence key and the saved key; only the first is removed on
        // deactivation.
        getPrefs().edit().putBoolean(KEY_ACTIVATED, true).putString(KEY_LICENSE_KEY, key).putString(KEY_SAVED_KEY, key).apply();
    }

    /**
     * The saved key stays, so it can still be read after deactivation.
     */
    @Override
    public void setAppDeactivated() {
        // Dropping the licence type makes getLicenseType fall back to a new LicenseType.
        getPrefs().edit().putBoolean(KEY_ACTIVATED, false).remove(KEY_LICENSE_KEY).remove(KEY_LICENSE_TYPE).apply();
    }

    @Override
    public boolean isAppBought() {
        return getPrefs().getBoolean(KEY_BOUGHT, false);
    }

    @Override
    public void setAppBought(boolean bought) {
        getPrefs().edit().putBoolean(KEY_BOUGHT, bought).apply();
    }

    @Override
    public String getLicenseKey() {
        return getPrefs().getString(KEY_LICENSE_KEY, null);
    }

    @Override
    public String getConsumerCode() {
        // The consumer code is the licence key itself, so it is null when no key is active.
        return getLicenseKey();
    }

    @Override
    public String getSavedKey() {
        return getPrefs().getString(KEY_SAVED_KEY, null);
    }

    /**
     * Never null: without a stored type an unnamed one (type UNKNOWN) is returned.
     */
    @Override
    public LicenseType getLicenseType() {
        // Gson returns null for a missing key, which is replaced below.
        LicenseType type = getModel(KEY_LICENSE_TYPE, LicenseType.class);
        return type != null ? type : new LicenseType();
    }

    @Override
    public void setLicenseType(LicenseType type) {
        putModel(KEY_LICENSE_TYPE, type);
    }

    @Override
    public boolean getHasRedeemedDeviceCode() {
        return getPrefs().getBoolean(KEY_REDEEMED_DEVICE_CODE, false);
    }

    @Override
    public void setHasRedeemedDeviceCode(boolean set) {
        getPrefs().edit().putBoolean(KEY_REDEEMED_DEVICE_CODE, set).apply();
    }

    @Override
    public boolean getHasDoneInitialRedeemedDeviceCodeCheck() {
        return getPrefs().getBoolean(KEY_REDEEMED_DEVICE_CODE_CHECK, false);
    }

    @Override
    public void setHasDoneInitialRedeemedDeviceCodeCheck(boolean set) {
        getPrefs().edit().putBoolean(KEY_REDEEMED_DEVICE_CODE_CHECK, set).apply();
    }

    @Override
    public boolean allowIAPSales() {
        return getPrefs().getBoolean(KEY_ALLOW_IAP, false);
    }

    @Override
    public void setAllowIAP(boolean val) {
        getPrefs().edit().putBoolean(KEY_ALLOW_IAP, val).apply();
    }

    /* BOOK, COURSE AND SCHOOL */

    @Override
    public Book getBook() {
        // Null until a book was stored, since getModel turns a missing key into null.
        return getModel(KEY_BOOK, Book.class);
    }

    @Override
    public WikiCourseTrack getBookWiki() {
        return getModel(KEY_BOOK_WIKI, WikiCourseTrack.class);
    }

    /**
     * "<wiki track> & <book>", or whichever of the two is chosen; null when none is.
     */
    @Override
    public String getBookNameFull() {
        WikiCourseTrack wiki = getBookWiki();
        Book book = getBook();
        if (wiki != null && book != null) {
            // A wiki track "Physics" and a book "Mechanics" give "Physics & Mechanics".
            return wiki.getName() + " & " + book.getName();
        }
        return wiki != null ? wiki.getName() : book != null ? book.getName() : null;
    }

    /**
     * A Book becomes the book, a WikiCourseTrack the wiki track (announced with
     * MSG_NEW_BOOK_WIKI); anything else is not stored.
     */
    @Override
    public boolean setBook(IBook book) {
        // Books and wiki tracks go under separate keys, so choosing one leaves the other chosen.
        if (book instanceof Book) {
            return putModel(KEY_BOOK, book);
        } else if (book instanceof WikiCourseTrack) {
            // The broadcast goes out even when the commit failed; the commit result is still
            // returned.
            return notifyBookWiki(putModel(KEY_BOOK_WIKI, book));
        }
        return false;
    }

    @Override
    public boolean isBookChosen() {
        return getBook() != null;
    }

    @Override
    public boolean isBookWikiChosen() {
        return getBookWiki() != null;
    }

    @Override
    public boolean isAnyBookChosen() {
        return isBookChosen() || isBookWikiChosen();
    }

    @Override
    public boolean resetBook() {
        // commit writes synchronously and returns false if the write failed.
        return getPrefs().edit().remove(KEY_BOOK).commit();
    }

    @Override
    public boolean resetBookWiki() {
        // Clearing the wiki track is announced the same way as setting one.
        return notifyBookWiki(getPrefs().edit().remove(KEY_BOOK_WIKI).commit());
    }

    @Override
    public Course getCourse() {
        return getModel(KEY_COURSE, Course.class);
    }

    @Override
    public boolean setCourse(Course course) {
        return putModel(KEY_COURSE, course);
    }

    @Override
    public CourseTrack getCourseTrack() {
        return getModel(KEY_COURSE_TRACK, CourseTrack.class);
    }

    @Override
    public boolean setCourseTrack(CourseTrack courseTrack) {
        return putModel(KEY_COURSE_TRACK, courseTrack);
    }

    @Override
    public School getSchool() {
        return getModel(KEY_SCHOOL, School.class);
    }

    @Override
    public boolean setSchool(School school) {
        return putModel(KEY_SCHOOL, school);
    }

    @Override
    public boolean isSchoolChosen() {
        return getSchool() != null;
    }

    @Override
    public boolean resetSchool() {
        return getPrefs().edit().remove(KEY_SCHOOL).commit();
    }

    /**
     * A school licence brings its own school.
     */
    @Override
    public boolean canChooseSchool() {
        // Not activated gives true for any licence type; activated with a SCHOOL licence gives
        // false; activated with any other type gives true.
        return !isAppActivated() || getLicenseType().getType() != LicenseType.Type.SCHOOL;
    }

    /* REFERRAL */

    @Override
    public boolean isReferralEnabled() {
        return getPrefs().getBoolean(KEY_REFERRAL_ENABLED, false);
    }

    @Override
    public void setReferralEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(KEY_REFERRAL_ENABLED, enabled).apply();
    }

    @Override
    public int getReferralMaxInvites() {
        // Five invites when no value was stored.
        return getPrefs().getInt(KEY_REFERRAL_MAX_INVITES, 5);
    }

    @Override
    public void setReferralMaxInvites(int max) {
        getPrefs().edit().putInt(KEY_REFERRAL_MAX_INVITES, max).apply();
    }

    @Override
    public int getReferralDaysPerCredit() {
        // Two days per credit when no value was stored.
        return getPrefs().getInt(KEY_REFERRAL_DAYS_PER_CREDIT, 2);
    }

    @Override
    public void setReferralDaysPerCredit(int days) {
        getPrefs().edit().putInt(KEY_REFERRAL_DAYS_PER_CREDIT, days).apply();
    }

    @Override
    public boolean getReferralUpsellHide() {
        return getPrefs().getBoolean(KEY_REFERRAL_UPSELL_HIDE, false);
    }

    @Override
    public void setReferralUpsellHide(boolean set) {
        getPrefs().edit().putBoolean(KEY_REFERRAL_UPSELL_HIDE, set).apply();
    }

    @Override
    public boolean getReferralUpsellHideStartup() {
        return getPrefs().getBoolean(KEY_REFERRAL_UPSELL_HIDE_STARTUP, false);
    }

    @Override
    public void setReferralUpsellHideStartup(boolean set) {
        getPrefs().edit().putBoolean(KEY_REFERRAL_UPSELL_HIDE_STARTUP, set).apply();
    }

    /* LOCALE */

    @Override
    public Locale getLocale() {
        // Language "sv" with stored country "se" gives the locale sv_SE.
        return new Locale(getLanguage(), getCountry().toUpperCase(Locale.ROOT));
    }

    @Override
    public String getLanguage() {
        return getPrefs().getString(KEY_LANGUAGE, AppSettings.LANGUAGE_CODE_DEFAULT);
    }

    @Override
    public void setLanguage(String language) {
        getPrefs().edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * A lower-case two-letter code such as "us" or "se".
     */
    @Override
    public String getCountry() {
        // Lower-cased on reading as well, so the default and values stored by others come out
        // lower-case too.
        return getPrefs().getString(KEY_COUNTRY, AppSettings.COUNTRY_CODE_DEFAULT).toLowerCase(Locale.ROOT);
    }

    @Override
    public void setCountry(String country) {
        // country must not be null; it is lower-cased before storing.
        getPrefs().edit().putString(KEY_COUNTRY, country.toLowerCase(Locale.ROOT)).apply();
    }

    /* USER AND DEVICE */

    @Override
    public String getEmail() {
        return getPrefs().getString(KEY_EMAIL, null);
    }

    @Override
    public void setEmail(String email) {
        getPrefs().edit().putString(KEY_EMAIL, email).apply();
    }

    /**
     * The forum alias is the name part of the e-mail; "" without an e-mail.
     */
    @Override
    public String getAlias() {
        String email = getEmail();
        return email != null ? email.split("@")[0] : "";
    }

    /**
     * Made once per installation and kept.
     */
    @Override
    public String getUniqueDeviceId() {
        String id = getPrefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            // A random UUID; clearAll removes it, after which a new one is made on the next call.
            id = UUID.randomUUID().toString();
            getPrefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * The system's ANDROID_ID; may be null.
     */
    @Override
    public String getUniqueDeviceIdSecure() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        // Falls back to "" when getPackageInfo failed and returned null.
        return info != null ? info.versionName : "";
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // Falls back to 0 when getPackageInfo failed and returned null.
        return info != null ? info.versionCode : 0;
    }

    /**
     * Returns whether the stored version code changed.
     */
    @Override
    public boolean setVersionCode(int versionCode) {
        // -1 stands for no stored code, so the first call with any real version code reports a
        // change.
        boolean changed = getPrefs().getInt(KEY_VERSION_CODE, -1) != versionCode;
        getPrefs().edit().putInt(KEY_VERSION_CODE, versionCode).apply();
        return changed;
    }

    @Override
    public int getNumberOfTimesStartedApp() {
        return getPrefs().getInt(KEY_TIMES_STARTED, 0);
    }

    @Override
    public String getEnv() {
        return getPrefs().getString(KEY_ENV, null);
    }

    @Override
    public Set<String> getIgnoredHostKeywords() {
        // A new empty set on each call.
        return new HashSet<>();
    }

    @Override
    public String getRadaeeLicenseCompany() {
        return "";
    }

    @Override
    public String getRadaeeLicenseUsername() {
        return "";
    }

    @Override
    public String getRadaeeLicenseKey() {
        return "";
    }

    @Override
    public long getCacheExpireTimestamp() {
        // 0 when never set.
        return getPrefs().getLong(KEY_CACHE_EXPIRE, 0);
    }

    @Override
    public void setCacheExpireTimestamp(long timestamp) {
        getPrefs().edit().putLong(KEY_CACHE_EXPIRE, timestamp).apply();
    }

    @Override
    public long getCacheExpireWebViewTimestamp() {
        return getPrefs().getLong(KEY_CACHE_EXPIRE_WEBVIEW, 0);
    }

    @Override
    public void setCacheExpireWebViewTimestamp(long timestamp) {
        getPrefs().edit().putLong(KEY_CACHE_EXPIRE_WEBVIEW, timestamp).apply();
    }

    @Override
    public void clearAll() {
        // Removes every key in the default preferences, including the device id, the start count
        // and anything the preference screen stored.
        getPrefs().edit().clear().apply();
    }

    /* PRIVATE */

    private SharedPreferences getPrefs() {
        // The default preferences file is the one the preference screen writes, which is why the
        // keys above match its keys.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private boolean putModel(String key, Object model) {
        // Gson writes a null model as "null", which getModel reads back as null, so storing null
        // acts like clearing the value.
        return getPrefs().edit().putString(key, GSON.toJson(model)).commit();
    }

    /**
     * Tells open screens (ChooseBook) that the wiki book changed.
     */
    private boolean notifyBookWiki(boolean stored) {
        // A local broadcast reaches only receivers in this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AppSettings.MSG_NEW_BOOK_WIKI));
        return stored;
    }

    private <T> T getModel(String key, Class<T> type) {
        // Gson returns null for a null string, which the getters rely on to report nothing chosen.
        return GSON.fromJson(getPrefs().getString(key, null), type);
    }

    private PackageInfo getPackageInfo() {
        try {
            // Any failure here yields null, which the version getters turn into "" and 0.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
