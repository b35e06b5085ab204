/*
 * Declares the app's stored settings: license, purchase and activation state, the chosen school,
 * book, course and wiki track, referral limits, device ids, language and country, app version, and
 * cache expiry times. Most values have a getter and setter pair. Several setters, such as
 * setSchool and setBook, return a boolean rather than void.
 */
package com.meldano.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.model.CourseTrack;
import com.meldano.model.IBook;
import com.meldano.model.LicenseType;
import com.meldano.model.School;
import com.meldano.model.wiki.WikiCourseTrack;

import java.util.Locale;
import java.util.Set;

/**
 * An interface for settings
 */
public interface ISettingsService extends IMLService
{
    /**
     * This pairs with setHasDoneInitialRedeemedDeviceCodeCheck and is kept apart from
     * getHasRedeemedDeviceCode and its setter.
     */
    boolean getHasDoneInitialRedeemedDeviceCodeCheck();

    void setHasDoneInitialRedeemedDeviceCodeCheck(boolean set);

    String getSavedKey();

    int getApiLevel();
    @NonNull Locale getLocale();

    boolean isAppPremium();
    boolean getHasRedeemedDeviceCode();

    boolean getReferralUpsellHide();

    void setReferralUpsellHide(boolean set);

    boolean getReferralUpsellHideStartup();

    void setReferralUpsellHideStartup(boolean set);

    void setReferralEnabled(boolean enabled);

    void setHasRedeemedDeviceCode(boolean set);

    String getLicenseKey();

    LicenseType getLicenseType();

    void setLicenseType(LicenseType type);

    void setAllowIAP(boolean val);

    boolean isAppBought();

    void setAppBought(boolean bought);

    /**
     * Activation takes the key, while setAppDeactivated takes nothing.
     */
    void setAppActivated(String key);

    boolean canChooseSchool();

    boolean isAppActivated();

    void setAppDeactivated();

    @NonNull Set<String> getIgnoredHostKeywords();

    School getSchool();

    /**
     * Returns a boolean, as do setBook, setCourse, setCourseTrack, setVersionCode and the reset
     * methods, so callers can see an outcome.
     */
    boolean setSchool(School school);

    boolean isSchoolChosen();

    boolean resetSchool();

    Book getBook();

    String getBookNameFull();

    WikiCourseTrack getBookWiki();

    Course getCourse();

    CourseTrack getCourseTrack();

    /**
     * Takes the IBook interface, while getBook returns the concrete Book.
     */
    boolean setBook(IBook book);

    boolean isBookChosen();

    boolean isAnyBookChosen();

    boolean setCourse(Course course);

    boolean setCourseTrack(CourseTrack courseTrack);

    boolean resetBook();

    boolean resetBookWiki();

    boolean isBookWikiChosen();

    boolean isReferralEnabled();

    boolean allowIAPSales();

    int getNumberOfTimesStartedApp();

    String getRadaeeLicenseCompany();

    String getRadaeeLicenseUsername();

    String getRadaeeLicenseKey();

    String getLanguage();

    void setLanguage(String language);

    String getCountry();

    void setCountry(String country);

    /**
     * Gets the uuid for the device string.
     */
    @Nullable
    String getUniqueDeviceId();

    /**
     * Gets the uuid for the device string.
     */
    @Nullable
    String getUniqueDeviceIdSecure();

    String getVersionName();

    int getVersionCode();

    boolean setVersionCode(int versionCode);

    void setEmail(String email);

    String getEmail();

    String getAlias();

    String getConsumerCode();

    String getEnv();

    void clearAll();

    int getReferralMaxInvites();

    int getReferralDaysPerCredit();

    void setReferralMaxInvites(int max);

    void setReferralDaysPerCredit(int days);

    /**
     * Timestamps are longs. Two expiry values are kept apart: this general cache one, and a
     * separate one for the web view.
     */
    long getCacheExpireTimestamp();

    void setCacheExpireTimestamp(long timestamp);

    long getCacheExpireWebViewTimestamp();

    void setCacheExpireWebViewTimestamp(long timestamp);
}
