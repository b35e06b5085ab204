/*
 * Drives the start screen, MainActivity, through Robolectric and checks which screen it opens
 * next: the course wizard on a first start, the landing screen after a login, or a retry dialog
 * when the account server gives no answer. The helpers log in through the account service and poll
 * the main looper until the callback runs, then read the next started activity from the shadow of
 * MainActivity. The deep-link test registers a local broadcast receiver before the start so it
 * catches each link the start sends, and then reads the books page URL that the landing screen
 * builds. The base class clears Injecter's static fields after each test.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meldano.model.CourseTrack;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLDialog;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * J1 the start, J2 a deep-link start, J3 the landing screen and J31 the notification channel.
 */
public class StartTest extends StandInTest {

    /**
     * Polls with peek, which leaves the intent queued. It then takes the intent with
     * getNextStartedActivity, which removes it, so a second call sees the next start and not this
     * one.
     */
    private static String startedBy(MainActivity main) {
        waitFor("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Blocks until the login callback reports success, and a failure fails the test with the
     * error. The one-element array lets the anonymous callback set a flag that the lambda polls.
     * After the login it stores a course track in the settings.
     */
    static void logIn() {
        final boolean[] done = {false};
        Injecter.account(RuntimeEnvironment.getApplication()).login("anna@example.com", "secret123", new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                done[0] = true;
            }

            @Override
            public void fail(Throwable error) {
                throw new AssertionError(error);
            }
        });
        waitFor("the login", () -> done[0]);
        Injecter.settings(RuntimeEnvironment.getApplication()).setCourseTrack(new CourseTrack(21, "Origo 1c", 201));
    }

    /**
     * Returns the first attached fragment that is an MLDialog, or null while there is none, so
     * waitFor can poll it.
     */
    private static MLDialog findDialog(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MLDialog) {
                return (MLDialog) fragment;
            }
        }
        return null;
    }

    @Test
    public void firstStartOpensTheCourseWizard() {
        // setupActivity runs create, start and resume, and no account has been stored yet.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The splash video must already be playing when setup returns, before any waiting.
        assertTrue(AccountJobsTest.video(main, R.id.activity_main_video_surface, R.raw.splash).isPlaying());
        assertEquals(AccountWizard.class.getName(), startedBy(main));
    }

    @Test
    public void accountCheckLeadsToLandingOrItsRetryDialog() {
        logIn();
        // logIn runs first, so this start finds a logged-in account.
        assertEquals(LandingActivity.class.getName(), startedBy(Robolectric.setupActivity(MainActivity.class)));

        // An account server that does not answer gives the premium check's retry dialog.
        AppSettings.WP_ENV = AppSettings.ENV.STAGE;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The check answers asynchronously, so the dialog is polled for rather than looked up
        // once.
        waitFor("the retry dialog", () -> findDialog(main) != null);
        TextView message = findDialog(main).getView().findViewById(R.id.message_dialog_text);
        // startsWith allows text after the premium-check message.
        assertTrue(message.getText().toString().startsWith(main.getString(R.string.MessageErrorPremiumCheck)));
    }

    /** The address of the books page on the landing screen that the start opened. */
    private static Uri booksPage(MainActivity main) {
        // Builds the landing screen from the intent the start queued. It asks the pager's adapter
        // for page 0, the books page, and reads the URL that page's WebView last loaded.
        waitFor("the landing screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = landing.findViewById(R.id.content_main_viewpager);
        Fragment books = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        return Uri.parse(shadowOf((WebView) books.getView().findViewById(R.id.web_webview)).getLastLoadedUrl());
    }

    @Test
    public void deepLinkIsBroadcastAndBranchStartsOnce() {
        logIn();
        Context app = RuntimeEnvironment.getApplication();
        final List<String> links = new ArrayList<>();
        // Registered before any start, so no broadcast of the link is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                links.add(intent.getStringExtra("url"));
            }
        }, new IntentFilter(AppSettings.MSG_DEEP_LINK));
        // The ~feature query belongs only to the link; the book, chapter and subchapter keys come
        // from its path.
        String link = "https://" + AppSettings.BRANCH_LINK_DOMAIN + "/app/bok/origo-1c/kapitel-2/2.1?~feature=invite";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the manifest routes such a link to MainActivity, the same activity the test
        // then builds.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The links list may still be empty until this flag turns true.
        waitFor("the Branch answer", () -> Injecter.account(app).getReferralIsInitialSession());
        assertEquals(link, links.get(0));
        // The books page opens the link's book, chapter and subchapter; a start without a link, the default page.
        Uri page = booksPage(main);
        assertEquals("origo-1c kapitel-2 2.1", page.getQueryParameter("bookKey") + " " + page.getQueryParameter("chapterKey") + " " + page.getQueryParameter("subchapterKey"));
        // A start with no intent data gets courseTrackId -1 and no bookKey, even though logIn
        // stored track 21.
        page = booksPage(Robolectric.setupActivity(MainActivity.class));
        assertEquals("-1 null", page.getQueryParameter("courseTrackId") + " " + page.getQueryParameter("bookKey"));

        // A second link is broadcast too, but Branch is not started again.
        Injecter.account(app).setReferralIsInitialSession(false);
        // The flag was cleared just before this start. If the start began the referral session
        // again the flag would turn true, and the assertFalse below would fail.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("the second broadcast", () -> links.size() == 2);
        assertFalse(Injecter.account(app).getReferralIsInitialSession());
    }

    @Test
    public void landingShowsItsPagesAndTabsSwitchThem() throws ReflectiveOperationException {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        TabLayout tabs = landing.findViewById(R.id.content_main_tabs);
        ViewPager pager = landing.findViewById(R.id.content_main_viewpager);
        assertEquals(7, tabs.getTabCount());
        assertEquals(landing.getString(R.string.LabelTitleForum), tabs.getTabAt(3).getText().toString());

        tabs.getTabAt(5).select();
        // Selecting a tab posts the page change, so the looper is idled before the pager is read.
        shadowOf(landing.getMainLooper()).idle();
        assertEquals(5, pager.getCurrentItem());
        // instantiateItem gives the fragment for position 5.
        assertTrue(pager.getAdapter().instantiateItem(pager, 5) instanceof LandingBookmark);

        // A page's view goes and comes back as the pager detaches and attaches it; the page then
        // still has one login receiver, so a login reloads it once.
        Fragment books = landing.getSupportFragmentManager().getFragments().get(0);
        int loginReceivers = loginReceivers(landing);
        // commitNow runs each transaction at once, so the page's view is destroyed and rebuilt
        // before the second count. A page that registered again on each new view would raise the
        // count by one.
        landing.getSupportFragmentManager().beginTransaction().detach(books).commitNow();
        landing.getSupportFragmentManager().beginTransaction().attach(books).commitNow();
        assertEquals(loginReceivers, loginReceivers(landing));
    }

    /** How many receivers LocalBroadcastManager holds for "ml-msg-login". */
    private static int loginReceivers(Context context) throws ReflectiveOperationException {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        // Reads LocalBroadcastManager's private mActions map, which is keyed by action with a list
        // of receiver entries for each. If no receiver for "ml-msg-login" exists, get returns null
        // and this throws.
        return ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(context))).get("ml-msg-login").size();
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the channel id is needed here, so the service is fetched with a null context. The
        // channel must already exist once the application has started.
        assertNotNull(manager.getNotificationChannel(Injecter.notification(null).getChannelId()));
    }
}
