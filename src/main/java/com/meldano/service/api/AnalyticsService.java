/*
 * Forwards app events to Google Analytics, Firebase Analytics, Facebook app events and Mixpanel,
 * creating each client on first use. Public hooks such as login, bookChosen or modelShown build
 * labels from the stored settings and the given models. They then go through the private event
 * helpers, which log two Firebase events and send one Google Analytics hit per call, and through
 * eventFacebook. Google Analytics custom dimensions and Firebase user properties are refreshed by
 * updateDimensions on app start and after login, register, logout, activation and deactivation.
 * The lifecycle hooks set the tracked screen name, identify the device in Mixpanel on app start
 * and flush Mixpanel on destroy.
 */
package com.meldano.service.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meldano.R;
import com.meldano.model.Book;
import com.meldano.model.IModel;
import com.meldano.model.IStorageBookmark;
import com.meldano.model.LicenseType;
import com.meldano.model.Model;
import com.meldano.model.School;
import com.meldano.model.Solution;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiCollection;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.model.wiki.WikiExercise;
import com.meldano.service.IAnalyticsService;
import com.meldano.util.MLApp;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Service for sending data to various analytical services.
 */
public class AnalyticsService extends NetworkService implements IAnalyticsService {

    /**
     * The name of the class.
     */
    protected static final String TAG = AnalyticsService.class.getName();

    /**
     * Firebase analytics instance.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Custom dimension indexes and user types for Google Analytics.
     */
    private static final int GA_CUSTOM_DIMENSION_INDEX_PAYMENT_STATUS = 1;
    private static final int GA_CUSTOM_DIMENSION_INDEX_USING_BOOK = 2;
    private static final int GA_CUSTOM_DIMENSION_INDEX_AT_SCHOOL = 3;
    private static final int GA_CUSTOM_DIMENSION_INDEX_USING_CODE = 4;
    private static final int GA_CUSTOM_DIMENSION_INDEX_BOOK_WIKI_NAME = 5;
    private static final int GA_CUSTOM_DIMENSION_INDEX_APP_VERSION = 6;
    /**
     * These are the payment-status values updateDimensions writes when no licence is activated:
     * Google Play User when the app was bought, Free otherwise.
     */
    private static final String GA_USER_TYPE_FREE = "Free";
    private static final String GA_USER_TYPE_GOOGLE_PLAY = "Google Play User";

    /**
     * Facebook analytics
     */
    private AppEventsLogger mFacebookAppEventsLogger;

    /**
     * Google Analytics Tracker instance.
     */
    private Tracker mTracker;

    /**
     * Mixpanel entry point.
     */
    private MixpanelAPI mMixPanel;

    /**
     * Creates a new {@code AnalyticsService} object that is a part of the specified
     * context.
     *
     * @param context the context.
     */
    public AnalyticsService(Context context) {
        super(context);
    }

    /**
     * Retrieves instance of tracker used for Google Analytics.
     *
     * @return {@code Tracker} instance used for Google Analytics
     */
    private synchronized Tracker getTracker() {
        // Built on the first call from the application context and the global_tracker XML config;
        // its screen name starts as the app name until onStart replaces it with an activity title.
        if (mTracker == null) {
            final Context context = MLApp.getContext();
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.setScreenName(context.getString(R.string.app_name));
        }
        return mTracker;
    }

    private AppEventsLogger getFacebookAnalytics() {
        // Created from the service context on first use and reused for every later Facebook event.
        if (mFacebookAppEventsLogger == null) {
            mFacebookAppEventsLogger = AppEventsLogger.newLogger(getContext());
        }
        return mFacebookAppEventsLogger;
    }

    private FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }
        return mFirebaseAnalytics;
    }

    /**
     * Triggers an event with the provided information.
     *
     * @param hits to be sent to Google Analytics.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService event(Map<String, String> hits) {
        try {
            getTracker().send(hits);
        } catch (Exception e) {
            // Failures while sending analytics are ignored.
        }
        return this;
    }


    /**
     * Triggers an event with the provided information.
     *
     * @param category of the event. Used for grouping similar events.
     * @param action   of the event. Used for filtering events by type.
     * @param label    of the event. Used for providing extra information.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService event(String category, String action, String label) {
        // Events without an explicit value count as 1; the unchosen, deactivation and
        // search-failure hooks pass -1 instead.
        return event(category, action, label, 1L);
    }

    /**
     * Triggers an event with the provided information.
     *
     * @param category of the event. Used for grouping similar events.
     * @param action   of the event. Used for filtering events by type.
     * @param label    of the event. Used for providing extra information.
     * @param value    of the event. Used for calculating mean event values.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService event(String category, String action, String label, long value) {
        final String country = getSettings().getCountry();
        // Example: category Books with country us is logged as Books_USA, both to Firebase and to
        // Google Analytics.
        if ("us".equals(country)) {
            category += "_USA";
        }
        // The first Firebase event is named after the category and carries action and label as
        // parameters; the second is a SELECT_CONTENT event that repeats the label as item id and
        // item name.
        Bundle bundle = new Bundle();
        bundle.putString("Action", action);
        bundle.putString("Parameter", label);
        getFirebaseAnalytics().logEvent(category, bundle);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, label);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // Google Analytics then gets one hit; any exception while sending is swallowed by
        // event(Map).
        return event(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Triggers an event with the provided information.
     *
     * @param event  to log to Facebook.
     * @param hits a bundle used to store additional information.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService eventFacebook(String event, Map<String, String> hits) {
        final Bundle bundle = new Bundle();
        // Copies each entry into the Bundle as a string, so the map callers and the single-pair
        // callers end in the same Facebook call.
        for (Map.Entry<String, String> h : hits.entrySet()) {
            bundle.putString(h.getKey(), h.getValue());
        }
        return eventFacebook(event, bundle);
    }

    /**
     * Triggers an event with the provided information.
     *
     * @param event to log to Facebook.
     * @param key   of the additional data.
     * @param value of the additional data.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService eventFacebook(String event, String key, String value) {
        final Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return eventFacebook(event, bundle);
    }

    /**
     * Triggers an event with the provided information.
     *
     * @param event  to log to Facebook.
     * @param params a bundle used to store additional information.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService eventFacebook(String event, Bundle params) {
        getFacebookAnalytics().logEvent(event, params);
        return this;
    }

    /**
     * Saves the specified custom dimension to Google Analytics.
     *
     * @param index of the custom dimension.
     * @param value of the custom dimension.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService dimension(int index, String value) {
        // Builds the key from &cd and the index, for example &cd2 for the book. The value is set
        // on the tracker itself, so it rides on every later hit rather than on a single event.
        getTracker().set("&cd" + index, value);
        return this;
    }

    /**
     * Saves the specified custom user property.
     *
     * @param name  key of the user property.
     * @param value value of the user property.
     * @return the current {@code AnalyticsService} instance.
     */
    private AnalyticsService setUserProperty(String name, String value) {
        getFirebaseAnalytics().setUserProperty(name, value);
        return this;
    }

    @Override
    public IAnalyticsService modelShown(IModel model) {
        return modelShown(model, null);
    }

    @Override
    public IAnalyticsService modelShown(IModel model, String action) {
        // The book dimension and property are refreshed before the null check, so even a null
        // model updates them.
        final Book book = getSettings().getBook();
        if (book != null) {
            dimension(GA_CUSTOM_DIMENSION_INDEX_USING_BOOK, book.getName());
            setUserProperty("UserTextBook", book.getName());
        }
        // A null action becomes Open, which also forms Facebook event names such as OpenArticle.
        if (action == null) {
            action = "Open";
        }
        if (model == null) {
            return this;
        }
        // The type checks run in this order, so a model matching several types is reported as the
        // first one matched. Any other type sends nothing beyond the book refresh.
        if (model instanceof Solution) {
            return modelShown((Solution) model, action);
        }
        if (model instanceof WikiExercise) {
            return modelShown((WikiExercise) model, action);
        }
        if (model instanceof WikiCollection) {
            return modelShown((WikiCollection) model, action);
        }
        if (model instanceof WikiArticle) {
            return modelShown((WikiArticle) model, action);
        }
        return this;
    }

    private IAnalyticsService modelShown(WikiArticle model, String action) {
        final String name = model.getTitle();
        // Example: with action Open, an article titled Fractions sends Article/Open/Fractions and
        // a Facebook event OpenArticle whose name is Fractions.
        return event("Article", action, name)
                .eventFacebook(action + "Article", "name", name);
    }

    private IAnalyticsService modelShown(WikiCollection model, String action) {
        final String name = model.getTitle();
        return event("Collection", action, name)
                .eventFacebook(action + "Collection", "name", name);
    }

    private IAnalyticsService modelShown(WikiExercise model, String action) {
        final String name = model.getTitle();
        return event("SolutionWiki", action, name)
                .eventFacebook(action + "SolutionWiki", "name", name);
    }

    private IAnalyticsService modelShown(Solution model, String action) {
        if (model == null) {
            return this;
        }
        // Example: chapter name 3, solution name 5b and id 42 give the label "3 5b (42)".
        final String name = model.getChapter().getName() + " " + model.getName() + " (" + model.getId() + ")";
        event("Solution", action, name);
        final School school = getSettings().getSchool();
        // The solution's own book takes precedence over the chosen book; with neither, an empty
        // book name is used.
        final Book book = model.hasBook() ? model.getBook() : getSettings().getBook();
        final String bookName = book != null ? book.getName() : "";
        // With a school chosen, a second Solution event uses the school name as action and the
        // book name as label.
        if (school != null && bookName != null) {
            event("Solution", school.getName(), bookName);
        }
        // The anonymous HashMap subclass fills both keys in its initializer; book may be an empty
        // string.
        eventFacebook(action + "Solution", new HashMap<String, String>() {{
            put("name", name);
            put("book", bookName);
        }});
        return this;
    }

    @Override
    public IAnalyticsService bookWikiButtonClicked(Solution solution) {
        if (solution == null) {
            return this;
        }
        // The label is the chapter name and solution name joined by a space, without the id.
        return event("WikiBookRelations", "WikiBookButton from solution clicked", solution.getChapter().getName() + " " + solution.getName());
    }

    @Override
    public IAnalyticsService bookWikiTestButtonClicked(Solution solution) {
        if (solution == null) {
            return this;
        }
        return event("WikiBookRelations", "TestButton from solution clicked", solution.getChapter().getName() + " " + solution.getName());
    }

    @Override
    public IAnalyticsService bookChosen() {
        final Book book = getSettings().getBook();
        if (book != null) {
            final String bookName = book.getName();
            // Besides the events, the chosen book is pinned as dimension 2 and as the UserTextBook
            // property, so later hits carry it.
            return event("Books", "Select", bookName)
                    .eventFacebook("BookChosen", "BookName", bookName)
                    .dimension(GA_CUSTOM_DIMENSION_INDEX_USING_BOOK, bookName)
                    .setUserProperty("UserTextBook", book.getName());
        }
        return this;
    }

    @Override
    public IAnalyticsService bookUnchosen() {
        final Book book = getSettings().getBook();
        if (book != null) {
            final String bookName = book.getName();
            // Unchoosing reuses the Select action with value -1 and leaves the book dimension and
            // property unchanged.
            return event("Books", "Select", bookName, -1)
                    .eventFacebook("BookUnchosen", "BookName", bookName);
        }
        return this;
    }

    @Override
    public IAnalyticsService login(String email) {
        // The email is the Google Analytics label, while Facebook only gets the licence type.
        // Dimensions are refreshed last so later hits reflect the new account state.
        return event("Account", "Login", email)
                .eventFacebook("Login", "LicenseType", getLicenseType())
                .updateDimensions();
    }

    @Override
    public IAnalyticsService register(final String email) {
        return event("Account", "Register", email)
                .eventFacebook("Register", new HashMap<String, String>() {{
                    put("Login", email);
                    put("LicenseType", getLicenseType());
                }})
                .updateDimensions();
    }

    @Override
    public IAnalyticsService logout(final String email) {
        return event("Account", "Logout", email)
                .eventFacebook("Logout", new HashMap<String, String>() {{
                    put("Login", email);
                    put("LicenseType", getLicenseType());
                }})
                .updateDimensions();
    }

    @Override
    public IAnalyticsService activated() {
        // Activation labels the event with the current licence key; deactivation below uses the
        // saved key with value -1.
        return event("License", "ActivatePremium", getSettings().getLicenseKey())
                .eventFacebook("CodeActivated", "LicenseType", getLicenseType())
                .updateDimensions();
    }

    @Override
    public IAnalyticsService deactivated() {
        return event("License", "DeactivatePremium", getSettings().getSavedKey(), -1)
                .eventFacebook("CodeDeactivated", "LicenseType", getLicenseType())
                .updateDimensions();
    }

    @Override
    public IAnalyticsService referralShared() {
        return event("Referral", "Shared", getSettings().getEmail());
    }

    @Override
    public IAnalyticsService bookWikiTests() {
        final WikiCourseTrack wikiCourseTrack = getSettings().getBookWiki();
        final String wikiCourseTrackName = wikiCourseTrack != null ? wikiCourseTrack.getName() : null;
        // A missing course track or an empty track name is sent as the label No value.
        return event("TestCarousel", "clicked", TextUtils.isEmpty(wikiCourseTrackName) ? "No value" : wikiCourseTrackName);
    }

    @Override
    public IAnalyticsService schoolChosen() {
        final School school = getSettings().getSchool();
        if (school != null) {
            final String schoolName = school.getName();
            return event("School", "Select", schoolName)
                    .eventFacebook("SchoolChosen", "SchoolName", schoolName)
                    .dimension(GA_CUSTOM_DIMENSION_INDEX_AT_SCHOOL, schoolName)
                    .setUserProperty("UserSchool", school.getName());
        }
        return this;
    }

    @Override
    public IAnalyticsService schoolUnchosen() {
        final School school = getSettings().getSchool();
        if (school != null) {
            final String schoolName = school.getName();
            return event("School", "Select", schoolName, -1)
                    .eventFacebook("SchoolUnchosen", "SchoolName", schoolName);
        }
        return this;
    }

    @Override
    public IAnalyticsService searchDone(String term) {
        return event("Search", "Attempt", term)
                .eventFacebook("Search", "Term", term);
    }

    @Override
    public IAnalyticsService searchMistaken(String term) {
        // Failed searches share the Search category but use the Fail action and value -1.
        return event("Search", "Fail", term, -1)
                .eventFacebook("SearchFail", "Term", term);
    }

    @Override
    public IAnalyticsService favourite(IStorageBookmark bookmark) {
        if (bookmark == null) {
            return this;
        }
        // The label joins subtitle, text and name with single spaces; a null bookmark sends
        // nothing.
        return favourite(bookmark.getBookmarkSubtitle() + " " + bookmark.getBookmarkText() + " " + bookmark.getBookmarkName());
    }

    private IAnalyticsService favourite(String content) {
        return event("Favorite", "Added", content);
    }

    @Override
    public IAnalyticsService forumPost(Solution solution) {
        if (solution == null) {
            return this;
        }
        // Unlike the modelShown label, this one starts with the solution's book name and has no
        // id.
        return event("Forum", "Reply", solution.getBook().getName() + " " + solution.getChapter().getName() + " " + solution.getName());
    }

    @Override
    public IAnalyticsService report(Model model) {
        if (model == null) {
            return this;
        }
        // Only solutions are reported; any other model sends nothing.
        if (model instanceof Solution) {
            final Solution solution = (Solution) model;
            return event("ErrorReport", "Send", solution.getBook().getName() + " " + solution.getChapter().getName() + " " + solution.getName());
        }
        return this;
    }

    @Override
    public IAnalyticsService adShown(int id, String title) {
        // Example: ad 7 titled Promo gives the label "Promo (7)"; the click and upsell hooks use
        // the same format.
        return event("Ads", "Show", title + " (" + id + ")");
    }

    @Override
    public IAnalyticsService adClicked(int id, String title) {
        return event("Ads", "Click", title + " (" + id + ")");
    }

    @Override
    public IAnalyticsService adUpsellPressed(int id, String title) {
        return event("Ads", "Upsell", title + " (" + id + ")");
    }

    private MixpanelAPI getMixpanel() {
        if (mMixPanel == null) {
            // The client is obtained with the project token held in the nested Settings class.
            mMixPanel = MixpanelAPI.getInstance(getContext(), Settings.MIXPANEL_PRJ_TOKEN);
        }
        return mMixPanel;
    }

    private void destroyMixPanel() {
        if (mMixPanel != null) {
            // Sends whatever Mixpanel has queued; the client itself stays referenced.
            mMixPanel.flush();
        }
    }

    private IAnalyticsService updateDimensions() {
        // Each block writes a Google Analytics dimension together with the matching Firebase user
        // property, so the two carry the same value.
        if (getSettings().isBookWikiChosen()) {
            dimension(GA_CUSTOM_DIMENSION_INDEX_BOOK_WIKI_NAME, getSettings().getBookWiki().getName());
            setUserProperty("UserCourse", getSettings().getBookWiki().getName());
        }
        if (getSettings().isBookChosen()) {
            dimension(GA_CUSTOM_DIMENSION_INDEX_USING_BOOK, getSettings().getBook().getName());
            setUserProperty("UserTextBook", getSettings().getBook().getName());
        }
        // Payment status is decided in this order. An activated licence reports its type name and
        // also puts the key in dimension 4 and Unique_licenseKey. Otherwise a bought app reports
        // Google Play User, and anything else reports Free.
        if (getSettings().isAppActivated()) {
            dimension(GA_CUSTOM_DIMENSION_INDEX_PAYMENT_STATUS, getSettings().getLicenseType().getName());
            dimension(GA_CUSTOM_DIMENSION_INDEX_USING_CODE, getSettings().getLicenseKey());
            setUserProperty("PremiumType", getSettings().getLicenseType().getName());
            setUserProperty("Unique_licenseKey", getSettings().getLicenseKey());
        } else if (getSettings().isAppBought()) {
            dimension(GA_CUSTOM_DIMENSION_INDEX_PAYMENT_STATUS, GA_USER_TYPE_GOOGLE_PLAY);
            setUserProperty("PremiumType", GA_USER_TYPE_GOOGLE_PLAY);
        } else {
            dimension(GA_CUSTOM_DIMENSION_INDEX_PAYMENT_STATUS, GA_USER_TYPE_FREE);
            setUserProperty("PremiumType", GA_USER_TYPE_FREE);
        }
        // The app version is written on every refresh, whatever the other settings hold.
        dimension(GA_CUSTOM_DIMENSION_INDEX_APP_VERSION, getSettings().getVersionName());
        setUserProperty("appVersion", getSettings().getVersionName());
        return this;
    }

    private void initMixPanel() {
        final MixpanelAPI mixpanel = getMixpanel();
        // The same device id identifies both the event stream and the people profile.
        final String id = getSettings().getUniqueDeviceId();
        mixpanel.identify(id);
        mixpanel.getPeople().identify(id);
        mixpanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
        // Plan is isBought when the app was bought, otherwise isLicense when activated, otherwise
        // isFree. A bought app that also has an activated licence is therefore isBought.
        String plan = "isFree";
        if (getSettings().isAppBought()) {
            plan = "isBought";
        } else if (getSettings().isAppActivated()) {
            plan = "isLicense";
        }
        mixpanel.getPeople().set("Plan", plan);

        // A survey can only be shown when the service's context is an Activity.
        if (getContext() instanceof Activity) {
            final Activity activity = (Activity) getContext();
            mixpanel.getPeople().showSurveyIfAvailable(activity);
        }
    }

    @Override
    public void onStart(Context context) {
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // The activity title becomes the tracker's screen name, so hits sent afterwards are
            // attributed to that screen.
            final String name = activity.getTitle().toString();
            getTracker().setScreenName(name);
        }
    }

    @Override
    public void onStartApp(Application application) {
        // Mixpanel is identified and the dimensions written first. If the launching intent has a
        // data URI, a screen view is then sent carrying campaign parameters parsed from that URI.
        initMixPanel();
        updateDimensions();
        if (getContext() instanceof Activity) {
            try {
                final Intent intent = ((Activity) getContext()).getIntent();
                final Uri uri = intent != null ? intent.getData() : null;
                if (uri != null) {
                    event(new HitBuilders.ScreenViewBuilder()
                            .setCampaignParamsFromUrl(uri.toString())
                            .build());
                }
            } catch (Exception e) {
                // Failures while reading campaign parameters are ignored.
            }
        }
    }

    @Override
    public void onDestroy(Context context) {
        destroyMixPanel();
    }

    /**
     * Resume, pause and stop send nothing.
     */
    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }

    private String getLicenseType() {
        final LicenseType licenseType = getSettings().getLicenseType();
        // A missing licence type yields an empty string rather than null in the Facebook
        // parameters.
        return licenseType != null ? licenseType.getName() : "";
    }

    /**
     * API keys and configuration for third-party services.
     */
    private class Settings {

        /**
         * The Mixpanel project token.
         */
        final static String MIXPANEL_PRJ_TOKEN = "YOUR_MIXPANEL_TOKEN";
    }
}
