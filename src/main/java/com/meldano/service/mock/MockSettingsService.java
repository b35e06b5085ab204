/*
 * Answers every settings query with fixed values and drops every write, so nothing persists
 * between calls. The setters with a void result do nothing. The boolean setters and reset methods
 * report true, except setVersionCode, which returns false. Getters never reflect an earlier set.
 * Derived getters reuse the fixed ones: getBookNameFull joins the names from getBookWiki and
 * getBook, and getCountry and getLanguage read from a Swedish locale built on each call.
 */
package com.meldano.service.mock;

import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.model.CourseTrack;
import com.meldano.model.IBook;
import com.meldano.model.LicenseType;
import com.meldano.model.School;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.ISettingsService;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MockSettingsService extends MockMLService implements ISettingsService {

		@Override
		public Book getBook() {
			return new Book(1, "Matematik 5000 1c");
		}

		@Override
		public String getBookNameFull() {
			// Gives the wiki name, then " & ", then the book name, so with the fixed values it
			// reads "Kurs 1c & " followed by the book's name.
			return getBookWiki().getName() + " & " + getBook().getName();
		}

		@Override
		public WikiCourseTrack getBookWiki() {
			return new WikiCourseTrack(5665, "Kurs 1c");
		}

		@Override
		public Course getCourse() {
			return new Course(1, "Kurs 1");
		}

		@Override
		public CourseTrack getCourseTrack() {
			return new CourseTrack(1, "Kurs 1c");
		}

		@Override
		public School getSchool() {
			return new School(1, "IT-Gymnasiet");
		}

		@Override
		public LicenseType getLicenseType() {
			return new LicenseType("Gymnasieskola");
		}

		@Override
		public Locale getLocale() {
			// Built from language "sv" and country "SE" on each call, so getCountry returns "SE"
			// and getLanguage returns "sv".
			return new Locale("sv", "SE");
		}

		@Override
		public String getCountry() {
			return getLocale().getCountry();
		}

		@Override
		public String getLanguage() {
			return getLocale().getLanguage();
		}

		/**
		 * The argument is dropped, so getCountry still returns "SE" after any call.
		 */
		@Override
		public void setCountry(String countryCode) {

		}

		@Override
		public void setLanguage(String languageSelected) {

		}

		@Override
		public void setLicenseType(LicenseType licenseType) {

		}

		/**
		 * Always false, and setAllowIAP below ignores its argument, so this never changes.
		 */
		@Override
		public boolean allowIAPSales() {
			return false;
		}

		@Override
		public boolean canChooseSchool() {
			return true;
		}

		/**
		 * The chosen-state checks all return true regardless of any setBook, setSchool or reset
		 * call, so code gated on a chosen book, wiki or school proceeds.
		 */
		@Override
		public boolean isAnyBookChosen() {
			return true;
		}

		@Override
		public boolean setBook(IBook book) {
			return true;
		}

		@Override
		public boolean isBookChosen() {
			return true;
		}

		@Override
		public boolean isBookWikiChosen() {
			return true;
		}

		@Override
		public boolean setCourse(Course course) {
			return true;
		}

		@Override
		public boolean setCourseTrack(CourseTrack courseTrack) {
			return true;
		}

		/**
		 * Returns true without changing isBookChosen, which still reports true afterwards.
		 */
		@Override
		public boolean resetBook() {
			return true;
		}

		@Override
		public boolean resetBookWiki() {
			return true;
		}

		@Override
		public boolean resetSchool() {
			return true;
		}

		@Override
		public boolean isSchoolChosen() {
			return true;
		}

		@Override
		public boolean setSchool(School school) {
			return true;
		}

		@Override
		public void setAllowIAP(boolean allow) {

		}

		@Override
		public String getSavedKey() {
			// Returns null on every call, so callers reading the saved key get no value.
			return null;
		}

		@Override
		public String getEmail() { return "test-android@app.example"; }

		@Override
		public boolean getHasDoneInitialRedeemedDeviceCodeCheck() {
			return false;
		}

		@Override
		public boolean getHasRedeemedDeviceCode() {
			return false;
		}

		@Override
		public String getUniqueDeviceId() {
			return "test-android";
		}

		@Override
		public String getUniqueDeviceIdSecure() {
			return "";
		}

		@Override
		public boolean isReferralEnabled() {
			return false;
		}

		@Override
		public boolean getReferralUpsellHide() {
			return false;
		}

		@Override
		public boolean getReferralUpsellHideStartup() {
			return false;
		}

		@Override
		public int getReferralMaxInvites() { return 5; }

		@Override
		public int getReferralDaysPerCredit() {
			return 2;
		}

		@Override
		public int getNumberOfTimesStartedApp() {
			return 0;
		}

		@Override
		public void setCacheExpireTimestamp(long timestamp) {

		}

		/**
		 * Returns 0 whatever setCacheExpireTimestamp was given, because that setter stores
		 * nothing.
		 */
		@Override
		public long getCacheExpireTimestamp() {
			return 0;
		}

		@Override
		public void setCacheExpireWebViewTimestamp(long timestamp) {

		}

		@Override
		public long getCacheExpireWebViewTimestamp() {
			return 0;
		}

		@Override
		public void setEmail(String email) {

		}

		@Override
		public void setHasDoneInitialRedeemedDeviceCodeCheck(boolean hasDone) {

		}

		@Override
		public void setHasRedeemedDeviceCode(boolean hasDone) {

		}

		@Override
		public int getApiLevel() {
			return 0;
		}

		@Override
		public String getConsumerCode() { return "TEST_LICENSE_CODE"; }

		/**
		 * Returns null, so callers get no environment name.
		 */
		@Override
		public String getEnv() {
			return null;
		}

		@Override
		public String getLicenseKey() { return "TEST_LICENSE_CODE"; }

		@Override
		public void setReferralEnabled(boolean enabled) {

		}

		@Override
		public void setReferralMaxInvites(int invites) {

		}

		@Override
		public void setReferralUpsellHide(boolean set) {

		}

		@Override
		public void setReferralUpsellHideStartup(boolean set) {

		}

		@Override
		public void setReferralDaysPerCredit(int days) {}

		@Override
		public void setAppBought(boolean setPurchased) {

		}

		/**
		 * The purchase, activation and premium checks all return false, and setAppBought and
		 * setAppActivated store nothing, so they stay false.
		 */
		@Override
		public boolean isAppBought() {
			return false;
		}

		@Override
		public boolean isAppActivated() {
			return false;
		}

		@Override
		public boolean isAppPremium() { return false; }

		@Override
		public void setAppActivated(String key) {}

		@Override
		public void setAppDeactivated() {
		}

		@Override
		public String getAlias() { return "test-android"; }

		/**
		 * Clears nothing because no state is held, so every getter returns the same values
		 * afterwards.
		 */
		@Override
		public void clearAll() {

		}

		/**
		 * A new empty set is built on each call, so adding keywords to the returned set does not
		 * affect later calls.
		 */
		@Override
		public Set<String> getIgnoredHostKeywords() {
			return new HashSet<>();
		}

		@Override
		public int getVersionCode() {
			return 1;
		}

		/**
		 * Returns false, and getVersionCode keeps returning 1.
		 */
		@Override
		public boolean setVersionCode(int versionCode) {
			return false;
		}

		@Override
		public String getVersionName() {
			return "1.0";
		}

		@Override
		public String getRadaeeLicenseKey() {
			return "";
		}

		@Override
		public String getRadaeeLicenseUsername() {
			return "";
		}

		@Override
		public String getRadaeeLicenseCompany() {
			return "";
		}

	}
