package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.login.LoginManager;
import com.meldano.model.CourseTrack;
import com.meldano.model.LicenseType;
import com.meldano.model.wiki.WikiExercise;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.ui.activity.WikiSolution;
import com.meldano.ui.base.WikiFragmentBase;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import signin.GoogleSignInStandIn;

public class AccountJobsTest extends StandInTest {

    /**
     * Fetched again on each call, so assertions read the user as it stands after the awaited
     * asynchronous work.
     */
    private static IAccountService account() {
        return Injecter.account(RuntimeEnvironment.getApplication());
    }

    private static ISettingsService settings() {
        return Injecter.settings(RuntimeEnvironment.getApplication());
    }

    /**
     * Asserts which screen was started, by class name, then builds that screen from the same
     * intent so its extras carry over; if nothing was started, the intent is null and the test
     * fails here.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Reads a TextView's current text as a plain string, for comparison with a resource text or a
     * literal.
     */
    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Every dialog in these tests is found by the fragment tag "dialog"; this waits until one is
     * attached and then returns its view.
     */
    private static View dialog(FragmentActivity screen) {
        waitFor("a dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /**
     * Registers through the service, bypassing the screens, with the password "pw-" plus the
     * e-mail; a failure is rethrown as an AssertionError. The one-element array lets the callback
     * set a flag that the lambda passed to waitFor can read.
     */
    private static void register(String email) {
        final boolean[] done = new boolean[1];
        account().register(email, "pw-" + email, new IMLService.Callback<Void>() {
            public void done(Void v) { done[0] = true; }
            public void fail(Throwable e) { throw new AssertionError(e); }
        });
        waitFor("register", () -> done[0]);
    }

    /** The screen's surface becomes available, with a video the player knows; returns the player. */
    static MediaPlayer video(Activity screen, int surface, int raw) {
        // Duration 8000 ms and no preparation delay, so the player for this resource URI prepares
        // as soon as the screen asks for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + screen.getPackageName() + "/" + raw),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the screen creates when its surface becomes available; the helper
        // returns null if the screen creates none.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ((TextureView) screen.findViewById(surface)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        return player[0];
    }

    @Test
    public void loginLandingPlaysItsVideoAndItsPagerLoopEndsWithTheScreen() {
        ActivityController<AccountLoginLanding> controller = Robolectric.buildActivity(AccountLoginLanding.class).setup();
        // The player follows the activity's lifecycle: it plays after setup, stops on pause and
        // plays again on resume.
        MediaPlayer player = video(controller.get(), R.id.account_upsell_video_surface, R.raw.intro);
        assertTrue(player.isPlaying());
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());

        ViewPager pager = controller.get().findViewById(R.id.account_upsell_viewpager);
        // Proves that the automatic scrolling runs before checking that it stops.
        waitFor("the pager to scroll by itself", () -> pager.getCurrentItem() > 0);
        controller.pause().stop().destroy();
        // Lets tasks already due after the destroy run before the listener is attached, so only
        // scrolling that begins later sets the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean[] scrolled = {false};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrolled[0] = true;
            }
        });
        // The next scroll would start 3 s after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds covers one more interval, so a scroll still scheduled after destroy would
        // have been seen.
        assertFalse(scrolled[0]);
    }

    @Test
    public void registerWithEmailAndPassword() {
        AccountLoginLanding landing = Robolectric.buildActivity(AccountLoginLanding.class).setup().get();
        landing.findViewById(R.id.account_upsell_button_register).performClick();
        AccountRegister screen = next(landing, AccountRegister.class);
        type(screen, R.id.account_register_input_username, "acc-reg@example.com");
        type(screen, R.id.account_register_input_pw, "secret1");
        screen.findViewById(R.id.account_register_button_register).performClick();
        // The register screen closes itself on success, and the service then holds the new user.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("acc-reg@example.com", account().getUser().getEmail());
    }

    @Test
    public void registerShowsTheMessageForEachMistake() {
        AccountRegister screen = Robolectric.buildActivity(AccountRegister.class).setup().get();
        // With both fields empty, the message appears at once without waiting, unlike the server's
        // answers below.
        screen.findViewById(R.id.account_register_button_register).performClick();
        assertEquals(screen.getString(R.string.MessageErrorMustEnterEmailAndPassword), shown(screen, R.id.account_register_text_error));
        type(screen, R.id.account_register_input_username, "anna@example.com");
        type(screen, R.id.account_register_input_pw, "other");
        screen.findViewById(R.id.account_register_button_register).performClick();
        // Server-side errors arrive asynchronously and are compared with literal English text
        // rather than string resources.
        waitFor("user_exists", () -> shown(screen, R.id.account_register_text_error).equals("This user account already exists."));
        // The address has no "@", so the server answers with invalid_email; the password field
        // keeps its earlier value.
        type(screen, R.id.account_register_input_username, "anna.example.com");
        screen.findViewById(R.id.account_register_button_register).performClick();
        waitFor("invalid_email", () -> shown(screen, R.id.account_register_text_error).equals("The e-mail address is not valid."));
        // After any error the screen stays open and no one is logged in.
        assertFalse(screen.isFinishing());
        assertNull(account().getUser());
    }

    /**
     * An app activated by a school code binds it to the new account; the stand-in refuses every
     * code, and Continue deactivates the licence.
     */
    @Test
    public void registerWithASchoolLicenceThatCannotBeBoundDeactivatesIt() {
        // Licence state must be set before the screen is built, since the registration flow reads
        // it.
        settings().setAppActivated("SCHOOL-4711");
        settings().setLicenseType(new LicenseType("School"));
        AccountRegister screen = Robolectric.buildActivity(AccountRegister.class).setup().get();
        type(screen, R.id.account_register_input_username, "acc-pupil@example.com");
        type(screen, R.id.account_register_input_pw, "secret1");
        screen.findViewById(R.id.account_register_button_register).performClick();
        View retryOrContinue = dialog(screen);
        // The dialog text is the resource message, then ". ", then the reason the server gave.
        assertEquals(screen.getString(R.string.MessageErrorBindSchoolCodeToUser) + ". The school code is not valid.",
                ((TextView) retryOrContinue.findViewById(R.id.message_dialog_text)).getText().toString());
        retryOrContinue.findViewById(R.id.message_dialog_button1).performClick();
        waitFor("the screen to close", screen::isFinishing);
        // Continue both closes the screen and clears the activation.
        assertFalse(settings().isAppActivated());
    }

    @Test
    public void logInWithEmailAndPassword() {
        // The overview is opened first so its statistics page is already loaded when the login
        // happens.
        AccountOverview overview = Robolectric.buildActivity(AccountOverview.class).setup().get();
        AccountLoginLanding landing = Robolectric.buildActivity(AccountLoginLanding.class).setup().get();
        landing.findViewById(R.id.account_upsell_button_login).performClick();
        AccountLogin screen = next(landing, AccountLogin.class);
        type(screen, R.id.account_login_input_username, "anna@example.com");
        type(screen, R.id.account_login_input_pw, "wrong");
        screen.findViewById(R.id.account_login_button_login).performClick();
        // A wrong password keeps the screen open with the server's message; the retry with the
        // right one then succeeds.
        waitFor("incorrect_password", () -> shown(screen, R.id.account_login_text_error).equals("The password is incorrect."));
        type(screen, R.id.account_login_input_pw, "secret123");
        screen.findViewById(R.id.account_login_button_login).performClick();
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("anna@example.com", account().getUser().getEmail());
        // The open statistics page reloads on ml-msg-login, now with the wiki session's cookie.
        String page = shadowOf((WebView) overview.findViewById(R.id.web_webview)).getLastLoadedUrl();
        // String.valueOf turns a missing cookie (null) into the text "null", so the check keeps
        // failing until the cookie is set.
        waitFor("the page to reload", () -> String.valueOf(CookieManager.getInstance().getCookie(page)).contains("mlwiki_session"));
    }

    @Test
    public void aSessionTheServerForgotEndsAtThePremiumCheckAndLogsOut() {
        settings().setCourseTrack(new CourseTrack(1, "Track"));
        // A stored session that was ended elsewhere, so the server no longer knows its token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("wp-user", "{\"id\":77,\"login\":\"gone@example.com\",\"token\":\"forgotten\"}").apply();
        // Building MainActivity starts the premium check, which surfaces the failed automatic
        // login as a dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retryOrContinue = dialog(main);
        // The dialog text is the resource message, then a space, then the server's reason.
        assertEquals(main.getString(R.string.MessageErrorLoginAuto) + " No user for this session.",
                ((TextView) retryOrContinue.findViewById(R.id.message_dialog_text)).getText().toString());
        // Button 0 leads to the landing screen and leaves no user logged in.
        retryOrContinue.findViewById(R.id.message_dialog_button0).performClick();
        // peek does not consume the intent, so the get that follows can still read it.
        waitFor("the landing screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LandingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(account().getUser());
    }

    @Test
    public void logInWithFacebook() {
        AccountLogin screen = Robolectric.buildActivity(AccountLogin.class).setup().get();
        screen.findViewById(R.id.account_login_button_facebook).performClick();
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        // The screen starts Facebook's login by action; the result intent supplies the user id,
        // token and e-mail that the screen passes on to the account service.
        assertEquals(LoginManager.ACTION_LOGIN, facebook.getAction());
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-1")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_EMAIL, "acc-fb@example.com"));
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("acc-fb@example.com", account().getUser().getEmail());
    }

    @Test
    public void registerWithGoogle() throws Exception {
        AccountRegister screen = Robolectric.buildActivity(AccountRegister.class).setup().get();
        screen.findViewById(R.id.account_register_button_google).performClick();
        // The answer is fed straight into the screen's activity result for the Google request it
        // just started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                GoogleSignInStandIn.resultIntent("g-1", "acc-g@example.com", "id-token"));
        waitFor("the screen to close", screen::isFinishing);
        assertEquals("acc-g@example.com", account().getUser().getEmail());
    }

    @Test
    public void aGoogleAnswerWithoutEmailOrTokenShowsTheScreensMessage() throws Exception {
        AccountLogin screen = Robolectric.buildActivity(AccountLogin.class).setup().get();
        screen.findViewById(R.id.account_login_button_google).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                GoogleSignInStandIn.resultIntent("g-2", "", "id-token"));
        waitFor("no e-mail", () -> shown(screen, R.id.account_login_text_error).equals(screen.getString(R.string.MessageErrorSignInGoogleMissingEmail)));
        screen.findViewById(R.id.account_login_button_google).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                GoogleSignInStandIn.resultIntent("g-2", "acc-g2@example.com", ""));
        waitFor("no token", () -> shown(screen, R.id.account_login_text_error).equals(screen.getString(R.string.MessageErrorSignInGoogle)));
        // Neither answer logs anyone in or closes the screen.
        assertFalse(screen.isFinishing());
        assertNull(account().getUser());
    }

    @Test
    public void forgotPassword() {
        AccountLogin login = Robolectric.buildActivity(AccountLogin.class).setup().get();
        login.findViewById(R.id.account_login_button_forgot_password).performClick();
        AccountForgotPassword screen = next(login, AccountForgotPassword.class);
        type(screen, R.id.account_forgot_pw_input_username, "anna@example.com");
        screen.findViewById(R.id.account_forgot_pw_button_send).performClick();
        View done = dialog(screen);
        assertEquals(screen.getString(R.string.MessageForgotPasswordDone, "anna@example.com"),
                ((TextView) done.findViewById(R.id.message_dialog_text)).getText().toString());
    }

    @Test
    public void accountOverviewAndMyAccount() {
        // Registering leaves the new account logged in, which the overview and its dialog then
        // show.
        register("acc-me@example.com");
        AccountOverview overview = Robolectric.buildActivity(AccountOverview.class).setup().get();
        String page = shadowOf((WebView) overview.findViewById(R.id.web_webview)).getLastLoadedUrl();
        // The statistics page URL carries a query, and the wiki session cookie is set for it
        // before loading.
        assertTrue(page, page.startsWith("http://local.wiki-us.example/study/user-stats-app?"));
        assertTrue(CookieManager.getInstance().getCookie(page).contains("mlwiki_session="));
        Toolbar bar = overview.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.wikiactivity_menu_account_overview, 0);
        View mine = dialog(overview);
        // The text is a line naming the logged-in e-mail, then a line with the not-premium label.
        assertEquals("Logged in as acc-me@example.com.\n" + overview.getString(R.string.LabelHasPremiumNot),
                ((TextView) mine.findViewById(R.id.message_dialog_text)).getText().toString());
        // Button 1 of this dialog opens the Sales screen.
        mine.findViewById(R.id.message_dialog_button1).performClick();
        assertEquals(Sales.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutFromTheMenuAfterAQuestion() {
        register("out-me@example.com");
        ActivityController<AccountOverview> controller = Robolectric.buildActivity(AccountOverview.class).setup();
        AccountOverview overview = controller.get();
        Toolbar bar = overview.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.wikiactivity_menu_logout, 0);
        View ask = dialog(overview);
        assertEquals(overview.getString(R.string.MessageLogoutQuestion), ((TextView) ask.findViewById(R.id.message_dialog_text)).getText().toString());
        // Button 0 declines: the user stays logged in and the dialog closes.
        ask.findViewById(R.id.message_dialog_button0).performClick();
        assertEquals("out-me@example.com", account().getUser().getLogin());
        waitFor("the question to close", () -> overview.getSupportFragmentManager().findFragmentByTag("dialog") == null);

        bar.getMenu().performIdentifierAction(R.id.wikiactivity_menu_logout, 0);
        dialog(overview);
        // the screen turns with the question open; its answer still logs out
        AccountOverview turned = controller.recreate().get();
        dialog(turned).findViewById(R.id.message_dialog_button1).performClick();
        // Logging out from the restored dialog still opens the login landing and clears the user.
        waitFor("the login landing", () -> shadowOf(turned).peekNextStartedActivity() != null);
        assertEquals(AccountLoginLanding.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
        assertNull(account().getUser());
        ((Toolbar) turned.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.wikiactivity_menu_account_overview, 0);
        waitFor("the log-in question", () -> turned.getString(R.string.LabelTitleNoAccountMessage).equals(
                ((TextView) dialog(turned).findViewById(R.id.message_dialog_text)).getText().toString()));
    }

    @Test
    public void myAccountOnASolutionAsksToLogIn() {
        WikiExercise solution = new WikiExercise();
        // The exercise reaches the solution screen as an intent extra under the article key.
        solution.setUrl("http://local.wiki-us.example/study/Exercise_1");
        WikiSolution screen = Robolectric.buildActivity(WikiSolution.class,
                new Intent().putExtra(WikiFragmentBase.KEY_PARAM_ARTICLE, solution)).setup().get();
        Toolbar bar = screen.findViewById(R.id.toolbar);
        // This screen's menu uses its own item id, yet it shows the same no-account question as
        // the overview.
        bar.getMenu().performIdentifierAction(R.id.wikisolution_menu_account_overview, 0);
        View none = dialog(screen);
        assertEquals(screen.getString(R.string.LabelTitleNoAccountMessage),
                ((TextView) none.findViewById(R.id.message_dialog_text)).getText().toString());
        // Button 1 of the question opens the login landing.
        none.findViewById(R.id.message_dialog_button1).performClick();
        assertEquals(AccountLoginLanding.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
