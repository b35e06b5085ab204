/*
 * Tests the referral screens and the upsell dialog against the local server, and holds static
 * helpers that LicenceJobsTest imports. Dialogs are found through the fragment tagged "dialog":
 * message reads its text and press clicks one of its buttons. Tests that need a signed-in user
 * call register and wait for its callback. newRun resets static state kept between tests in one
 * sandbox and fetches the config again. waitFor polls for asynchronous results, while idle only
 * drains what is already due on the main looper.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.service.api.ConfigService;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * J22: referral share, redeem, teacher mail and the upsell dialog. The helpers here are shared by
 * SalesAdJobsTest and LicenceJobsTest.
 */
public class ReferralJobsTest extends StandInTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when no fragment has the tag. The cast fails only if the tagged fragment is not
     * a DialogFragment.
     */
    static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The message of a DialogMessage, or null when the shown dialog is another one. */
    static String message(FragmentActivity activity) {
        DialogFragment d = dialog(activity);
        // Null covers three cases: no dialog, a dialog without a view yet, and a dialog without
        // message_dialog_text. This lets waits poll message() != null.
        TextView text = d == null || d.getView() == null ? null : d.getView().findViewById(R.id.message_dialog_text);
        return text == null ? null : text.getText().toString();
    }

    static void idle() {
        // Runs only tasks already due on the main looper. Delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(FragmentActivity activity, int button) {
        // Throws NullPointerException when no dialog or view exists, so call it only after a wait
        // has seen the dialog.
        dialog(activity).getView().findViewById(button).performClick();
    }

    /** Static state outlives a test inside one Robolectric sandbox; this sets it as a new run has it. */
    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            // getDeclaredField finds only the class's own fields, and set(null, …) needs a static
            // one. Any reflective failure becomes an AssertionError, so the test fails at the
            // call.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new run: the app fetches its config from the server (ConfigService keeps it statically). */
    static void newRun() {
        // Both fields are reset before the update. The config then comes from this fetch, and the
        // once-per-run upsell flag starts false.
        setStatic(ConfigService.class, "config", null);
        setStatic(Referral.class, "HAS_SHOWN_REFERRAL_UPSELL_DIALOG", false);
        final boolean[] done = new boolean[1];
        Injecter.config(app()).update(new IMLService.Callback<com.meldano.model.Config>() {
            public void done(com.meldano.model.Config config) { done[0] = true; }
            public void fail(Throwable e) { throw new AssertionError(e); }
        });
        waitFor("the config", () -> done[0]);
    }

    static void register(String email) {
        final boolean[] done = new boolean[1];
        // Every account gets the same password, and each caller passes its own address. A failure
        // fails the test from inside the callback.
        Injecter.account(app()).register(email, "secret123", new IMLService.Callback<Void>() {
            public void done(Void v) { done[0] = true; }
            public void fail(Throwable e) { throw new AssertionError(e); }
        });
        waitFor("the registration", () -> done[0]);
    }

    @Test
    public void slidingToTheEndSharesTheInviteLink() {
        register("referral-share@example.com");
        Referral referral = Robolectric.buildActivity(Referral.class).setup().get();
        // The login check runs asynchronously, so the isLoggedIn field is polled.
        waitFor("the login check", () -> referral.isLoggedIn);

        ((SeekBar) referral.findViewById(R.id.referral_seekbar)).setProgress(100);
        // The screen's progress modal is an AlertDialog too.
        waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the success toast, the clipboard holds the invite link. It is parsed as a Uri so
        // its query parameters can be checked one by one.
        waitFor("the success message", () -> "Invite sent.".equals(ShadowToast.getTextOfLatestToast()));
        Uri link = Uri.parse(((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("sharing", link.getQueryParameter("~feature"));
        assertEquals("https://site.example", link.getQueryParameter("$desktop_url"));
    }

    @Test
    public void loggedOutUserIsAskedToLogInOrLeaves() {
        // No register call here, so the screen asks to log in. Button1 leads to
        // AccountLoginLanding and button0 finishes the screen.
        Referral login = Robolectric.buildActivity(Referral.class).setup().get();
        waitFor("the login question", () -> message(login) != null);
        assertEquals(login.getString(R.string.NoAccountMessageTestPremium), message(login));
        press(login, R.id.message_dialog_button1);
        assertEquals(AccountLoginLanding.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        Referral cancel = Robolectric.buildActivity(Referral.class).setup().get();
        waitFor("the login question", () -> message(cancel) != null);
        press(cancel, R.id.message_dialog_button0);
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void redeemingWithoutCreditsShowsTheServersRefusal() {
        register("referral-redeem@example.com");
        ReferralRedeem redeem = Robolectric.buildActivity(ReferralRedeem.class).setup().get();
        TextView credits = redeem.findViewById(R.id.referral_redeem_label_user_credits);
        // Polls until the credits label has any text at all, then checks its exact value.
        waitFor("the credits", () -> credits.getText().length() > 0);
        assertEquals("Your credits: 0", credits.getText().toString());

        redeem.findViewById(R.id.referral_redeem_button_use_credit).performClick();
        waitFor("the confirmation", () -> message(redeem) != null);
        assertEquals("Use one of your 0 credits?", message(redeem));
        // Button1 confirms. The confirmation is then replaced by the refusal, so the wait compares
        // the exact refusal text.
        press(redeem, R.id.message_dialog_button1);
        waitFor("the refusal", () -> "You have no credits to redeem.".equals(message(redeem)));
    }

    @Test
    public void teacherMailGoesToTheTypedAddress() {
        ReferralTeacher teacher = Robolectric.buildActivity(ReferralTeacher.class).setup().get();
        ((EditText) teacher.findViewById(R.id.referral_teacher_input_email)).setText("teacher@school.example");
        // Send starts a chooser that wraps a mail intent. The typed address comes first in its
        // EXTRA_EMAIL.
        teacher.findViewById(R.id.referral_teacher_button_send).performClick();

        Intent chooser = shadowOf(teacher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("teacher@school.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void upsellAfterASolutionKeepsItsBoxAndLeadsToReferral() {
        // Without the reset, an earlier test in the same sandbox could already have shown the
        // upsell this run.
        newRun();
        ShowSolution solution = Robolectric.buildActivity(ShowSolution.class, new Intent().putExtra("id", 1001)).setup().get();
        waitFor("the upsell", () -> dialog(solution) instanceof DialogReferralUpsell);

        ((CheckBox) dialog(solution).getView().findViewById(R.id.dialog_referral_upsell_checkbox_dont_show)).performClick();
        // Ticking the box stores the hide setting at once, before any button is pressed.
        assertTrue(Injecter.settings(app()).getReferralUpsellHide());
        press(solution, R.id.dialog_referral_upsell_button_continue);
        assertEquals(Referral.class.getName(), shadowOf(solution).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upsellShowsOncePerRunOnlyWhenEnabledAndNotHidden() {
        ISettingsService settings = Injecter.settings(app());
        // The flag is static and may be left set by an earlier test.
        setStatic(Referral.class, "HAS_SHOWN_REFERRAL_UPSELL_DIALOG", false);
        Sales screen = Robolectric.buildActivity(Sales.class).setup().get();

        settings.setReferralEnabled(false);
        // First case: referral disabled, so no dialog. Each idle runs pending main-thread work, so
        // dialog() sees any dialog that was shown.
        Referral.showReferralUpsellDialog(screen);
        idle();
        assertNull(dialog(screen));

        settings.setReferralEnabled(true);
        settings.setReferralUpsellHide(true);
        // Enabled but hidden by the user's choice still shows nothing.
        Referral.showReferralUpsellDialog(screen);
        idle();
        assertNull(dialog(screen));

        settings.setReferralUpsellHide(false);
        // Enabled and not hidden shows the upsell.
        Referral.showReferralUpsellDialog(screen);
        idle();
        assertTrue(dialog(screen) instanceof DialogReferralUpsell);
        press(screen, R.id.dialog_referral_upsell_button_cancel);
        // After one showing, a further call in the same run shows nothing, even though the dialog
        // was only cancelled.
        Referral.showReferralUpsellDialog(screen);
        idle();
        assertNull(dialog(screen));
    }
}
