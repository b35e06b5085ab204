/*
 * Drives the free-code offer and the licence, wiki and account premium checks against the local
 * server, and checks that each ends in a refusal and leaves the premium flag off. Before each
 * test, the settings service of the current application is fetched into a field that the tests and
 * phoneWithAndroidId share. The offer test walks the solution screen: it finishes the page load by
 * hand, waits for the offer dialog, presses its first button and compares the refusal text with a
 * direct eligibility call. The other tests call the services directly and poll waitFor until each
 * callback has written its answer.
 */
package com.meldano;

import static com.meldano.ReferralJobsTest.app;
import static com.meldano.ReferralJobsTest.message;
import static com.meldano.ReferralJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.meldano.exception.MLException;
import com.meldano.service.ILicenseService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/**
 * J25: the free-premium device offer and the licence checks, which the stand-in server always
 * refuses. Nothing here makes the app premium.
 */
public class LicenceJobsTest extends StandInTest {

    /**
     * Fetched again before each test, because Robolectric builds a new application for every test.
     */
    private ISettingsService settings;

    @Before
    public void useSettings() {
        settings = Injecter.settings(app());
    }

    /**
     * A phone has an ANDROID_ID when the app starts; Robolectric's device has none, so the start
     * check found the device ineligible (121) and stored it as redeemed. This gives the device its
     * id and the stored flag of a new install.
     */
    private void phoneWithAndroidId() {
        // Writes the secure id through the shadow content resolver so Settings.Secure reads it
        // back. Without an id, the eligibility check answers 121 before any other rule, as
        // deviceEligibilityIsCheckedInOrder shows.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        // Clears the redeemed flag. With the flag set and a non-emulator fingerprint, the check
        // answers 123 rather than null.
        settings.setHasRedeemedDeviceCode(false);
    }

    private static int refusal(ILicenseService licence) {
        // Reads the numeric code of the refusal. An eligible device gives null, and calling a
        // method on it throws NullPointerException, so use this only where a refusal is expected.
        return ((MLException) licence.isDeviceEligibleForFreeDeviceCode()).getErrorCodeAsNumber();
    }

    @Test
    public void freePremiumOfferOnABlockedUsSolutionIsRefused() {
        phoneWithAndroidId();
        // Set before the screen is built, so the screen starts with this country in the settings.
        settings.setCountry("us");
        ShowSolution screen = Robolectric.buildActivity(ShowSolution.class, new Intent().putExtra("id", 1005)).setup().get();
        WebView web = screen.findViewById(R.id.solution_webview);
        // Polls until the screen has asked the WebView for a URL. Only then does the shadow have a
        // URL to hand to onPageFinished.
        waitFor("the locked page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The WebView of Robolectric loads nothing; the test tells the screen that its page is there.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        // message() stays null until a message dialog with its view is shown under the "dialog"
        // tag.
        waitFor("the offer", () -> message(screen) != null);
        assertTrue(message(screen).startsWith("This solution requires premium"));
        // Button0 of the offer asks for the free code. The refusal then takes the offer's place,
        // so the wait below looks for "123" in the text and not just for any message.
        press(screen, R.id.message_dialog_button0);
        waitFor("the refusal", () -> message(screen) != null && message(screen).contains("123"));
        assertEquals("This device is not eligible for a free premium code.\nError code 123", message(screen));
        // The screen shows the same code the direct call gives. In
        // deviceEligibilityIsCheckedInOrder, 123 is the answer for a device with an id, a
        // non-emulator fingerprint and the redeemed flag set.
        assertEquals(123, refusal(Injecter.license(app())));
        assertFalse(settings.isAppPremium());
    }

    @Test
    public void deviceEligibilityIsCheckedInOrder() {
        // Switches one condition at a time: an emulator fingerprint and the redeemed flag without
        // an id gives 121, adding the id gives 124, the default fingerprint gives 123, and
        // clearing the flag gives null.
        ILicenseService licence = Injecter.license(app());
        // Robolectric's default fingerprint is kept here and restored later as the non-emulator
        // case.
        String phone = Build.FINGERPRINT;
        settings.setHasRedeemedDeviceCode(true);
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A");
        // No secure id comes first, even on a redeemed emulator.
        assertEquals(121, refusal(licence));

        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        assertEquals(124, refusal(licence));

        ShadowBuild.setFingerprint(phone);
        assertEquals(123, refusal(licence));

        settings.setHasRedeemedDeviceCode(false);
        // Null is the eligible answer, which is why refusal() is not used here.
        assertNull(licence.isDeviceEligibleForFreeDeviceCode());
    }

    @Test
    public void licenceChecksAreRefusedWithTheirMessages() {
        ILicenseService licence = Injecter.license(app());
        // Each callback writes into answer, and waitFor polls until slot 0 is non-null. Slot 1
        // keeps the error that Callback2 passes to done.
        Object[] answer = new Object[2];
        licence.activate("ANY-CODE-123", new IMLService.Callback<Void>() {
            public void done(Void v) { answer[0] = "activated"; }
            public void fail(Throwable e) { answer[0] = e; }
        });
        waitFor("the activation", () -> answer[0] != null);
        // Activating any code fails with code 1. The localized message carries the readable text
        // and then the code line.
        assertEquals("Activation failed (error 1).\nError code 1", ((Throwable) answer[0]).getLocalizedMessage());

        // Cleared before each call so the next wait cannot pass on the previous answer.
        answer[0] = null;
        licence.consumerCheck("ANY-CODE-123", new IMLService.Callback2<Boolean, Throwable>() {
            public void done(Boolean ok, Throwable e) { answer[0] = ok; answer[1] = e; }
            public void fail(Throwable e) { answer[0] = e; }
        });
        waitFor("the consumer check", () -> answer[0] != null);
        // consumerCheck reports the refusal through done, with false and the error, not through
        // fail.
        assertEquals(false, answer[0]);
        assertEquals("Activation failed (error 1).\nError code 1", ((Throwable) answer[1]).getLocalizedMessage());

        answer[0] = null;
        // The overload without a code. No waitFor is needed because the callback has already run
        // when the call returns.
        licence.consumerCheck(new IMLService.Callback2<Boolean, Throwable>() {
            public void done(Boolean ok, Throwable e) { answer[0] = ok; }
            public void fail(Throwable e) { answer[0] = e; }
        });
        // Without a stored code the check fails before any request.
        assertEquals("Something went wrong.\nError code 7001", ((Throwable) answer[0]).getLocalizedMessage());

        answer[0] = null;
        Injecter.wiki().checkPremiumSession(new IMLService.Callback<Void>() {
            public void done(Void v) { answer[0] = "premium"; }
            public void fail(Throwable e) { answer[0] = e; }
        });
        waitFor("the wiki premium check", () -> answer[0] != null);
        // The wiki session check refuses through fail with code 4200.
        assertEquals(4200, ((MLException) answer[0]).getErrorCodeAsNumber());

        // The account's premium check, which the start screen runs for a signed-in user.
        ReferralJobsTest.register("licence-premium@example.com");
        answer[0] = null;
        Injecter.account(app()).checkPremium(new IMLService.Callback2<Boolean, Throwable>() {
            public void done(Boolean premium, Throwable e) { answer[0] = premium; answer[1] = e; }
            public void fail(Throwable e) { answer[0] = e; }
        });
        waitFor("the premium check", () -> answer[0] != null);
        // A non-premium account is reported through done as false with no error, unlike the
        // licence checks.
        assertEquals(false, answer[0]);
        assertNull(answer[1]);
        assertFalse(settings.isAppPremium());
    }
}
