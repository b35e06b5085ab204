package com.meldano;

import static com.meldano.ReferralJobsTest.app;
import static com.meldano.ReferralJobsTest.dialog;
import static com.meldano.ReferralJobsTest.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import com.meldano.model.ad.Ad;
import com.meldano.service.IAdService;
import com.meldano.service.api.AdService;
import com.meldano.util.Injecter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J23 the sales pitch and J24 the interstitial ad of the server's campaign.
 */
public class SalesAdJobsTest extends StandInTest {

    @Before
    public void forgetCampaign() {
        // AdService keeps the campaign statically; a new run fetches it.
        setStatic(AdService.class, "campaign", null);
    }

    private static ShowSolution openSolution(int id, String name) {
        ShowSolution screen = Robolectric.buildActivity(ShowSolution.class, new Intent().putExtra("id", id)).setup().get();
        waitFor("solution " + name, () -> name.equals(String.valueOf(screen.getSupportActionBar().getTitle())));
        return screen;
    }

    /**
     * Tells the ad that its page is there (Robolectric's WebView loads nothing) and lets its countdown run out.
     */
    static void countDown(DialogAd ad) {
        WebView web = ad.getView().findViewById(R.id.dialog_ad_web);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    @Test
    public void salesShowsFourPagesAndTheHomepageOfTheCountry() {
        Injecter.settings(app()).setCountry("se");
        Sales sales = Robolectric.buildActivity(Sales.class).setup().get();
        assertEquals(4, ((ViewPager) sales.findViewById(R.id.pager)).getAdapter().getCount());

        sales.findViewById(R.id.sales_homepage).performClick();
        Intent web = shadowOf(sales).getNextStartedActivity();
        assertEquals("https://site.example", web.getDataString());
        assertFalse(Injecter.settings(app()).isAppBought());
    }

    @Test
    public void thirdSolutionShowsTheAdWhichCountsDownAndLeadsToSales() throws Exception {
        setStatic(ShowSolution.ShowSolutionFragment.class, "lastViewedWithAdId", 0);
        openSolution(1002, "1102");
        openSolution(1004, "2101");
        ActivityController<ShowSolution> rotated = Robolectric.buildActivity(ShowSolution.class, new Intent().putExtra("id", 1001)).setup();
        waitFor("the ad", () -> dialog(rotated.get()) instanceof DialogAd);
        // The ad outlives a rotation of the screen.
        rotated.recreate();
        ShowSolution third = rotated.get();
        waitFor("solution 1101", () -> "1101".equals(String.valueOf(third.getSupportActionBar().getTitle())));
        waitFor("the ad", () -> dialog(third) instanceof DialogAd);

        DialogAd ad = (DialogAd) dialog(third);
        WebView web = ad.getView().findViewById(R.id.dialog_ad_web);
        assertEquals("http://local.api.example/asset/ad-1.html", shadowOf(web).getLastLoadedUrl());
        ViewSwitcher close = ad.getView().findViewById(R.id.dialog_ad_switcher_progress);
        ProgressBar countdown = ad.getView().findViewById(R.id.dialog_ad_progress);
        // The WebView of Robolectric loads nothing; the test tells the ad that its page is there.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // A link tapped in the loaded ad is handed on, not loaded in the ad.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://site.example/offer"));
        assertEquals("https://site.example/offer", shadowOf(third).getNextStartedActivity().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(countdown.getProgress() >= 45 && countdown.getProgress() <= 55);
        assertEquals(0, close.getDisplayedChild());
        assertFalse(ad.isCancelable());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(1, close.getDisplayedChild());
        assertTrue(ad.isCancelable());

        // What the page's App.navigateToSales() calls through the JavaScript interface, on a
        // thread of the WebView.
        Thread script = new Thread(ad::navigateToSales);
        script.start();
        script.join();
        ReferralJobsTest.idle();
        assertEquals(Sales.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialog(third));

        // Two more solutions elsewhere; the sixth, on this screen, brings the ad again.
        openSolution(1002, "1102");
        openSolution(1002, "1102");
        shadowOf(third).clickMenuItem(R.id.showsolution_menu_next);
        waitFor("solution 1102", () -> "1102".equals(String.valueOf(third.getSupportActionBar().getTitle())));
        WebView page = third.findViewById(R.id.solution_webview);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        waitFor("the second ad", () -> dialog(third) instanceof DialogAd && dialog(third) != ad);
        DialogAd second = (DialogAd) dialog(third);
        countDown(second);

        // Back closes it once the countdown is over; then the wiki suggestion of the solution shows.
        Button theory = third.findViewById(R.id.solution_wiki_banner_button);
        assertNotEquals("Theory: 1.1 Heltal", theory.getText().toString());
        second.getDialog().onBackPressed();
        ReferralJobsTest.idle();
        assertNull(dialog(third));
        assertEquals("Theory: 1.1 Heltal", theory.getText().toString());
    }

    @Test
    public void adsComeAtTheCampaignsInterval() {
        Injecter.settings(app()).setCountry("se");
        IAdService ads = Injecter.ad(app());
        List<Integer> withAd = new ArrayList<>();
        for (int call = 1; call <= 6; call++) {
            Object[] answer = new Object[1];
            ads.getNextAd(new IAdService.GetNextAd() {
                public void skip() { answer[0] = "skip"; }
                public void done(Ad ad) { answer[0] = ad; }
                public void fail(Throwable e) { answer[0] = e; }
            });
            waitFor("answer " + call, () -> answer[0] != null);
            if (answer[0] instanceof Ad) {
                withAd.add(call);
                assertEquals(5000, ((Ad) answer[0]).getTime());
            } else {
                assertEquals("skip", answer[0]);
            }
        }
        // The seed's campaign has 3 slots and one ad.
        assertEquals(List.of(3, 6), withAd);
    }
}
