/*
 * Tests the app's WebView screens under Robolectric, where no page really loads. Each test starts
 * a screen and waits for its WebView to be told to load a URL. It then checks that URL, its query,
 * headers, cookies or credentials, and plays the page's side of the JavaScript bridge. send posts
 * a call JSON (handler name, data string, fresh callback id) to the object registered as
 * _WebViewJavascriptBridge and idles the main looper. answer then parses the app's reply from the
 * last script the WebView evaluated, and ask combines the two. Replies carry an action, stop or
 * continue, which tests compare, plus any data fields.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldano.model.Book;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.activity.WikiSolution;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The wiki screens. A WebView loads nothing here, so the tests check what a screen gives its
 * WebView (URL, headers, cookies, credentials) and play the page's side of the bridge.
 */
public class WikiJobsTest extends StandInTest {

    /**
     * Source of the callback ids js_1, js_2 and so on, shared by every test in the class. answer
     * matches a reply to its call by this id, so a reply to an earlier call is not taken for the
     * current one.
     */
    private static int sCallbackId;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wizardStoresTheChoicesOfItsPage() {
        AccountWizard wizard = start(AccountWizard.class, new Intent());
        WebView w = page(wizard);
        assertEquals("http://local.wiki-us.example/study/course-setup-app", withoutQuery(w));
        assertEquals("us", query(w, "country"));
        // set_country is answered with stop, and afterwards the WebView has loaded the wizard on
        // the chosen country's wiki host and path, with country=se.
        assertEquals("stop", ask(w, "{'action':'set_country','country':'SE'}").get("action").getAsString());
        assertEquals("http://local.wiki-se.example/utbildning/course-setup-app", withoutQuery(w));
        assertEquals("se", query(w, "country"));

        // page is called again so the reloaded URL gets its onPageFinished before the next calls.
        ask(page(wizard), "{'action':'set_course','data':{'id':1,'name':'Matematik 1c','wiki_id':100}}");
        ask(w, "{'action':'set_courseTrack','data':{'id':21,'name':'Origo 1c','wiki_id':201}}");
        ask(w, "{'action':'set_book','data':{'id':11,'name':'Origo 1c','wiki_id':201}}");
        ask(w, "{'action':'set_wiki_courseTrack','data':{'pageid':201,'title':'Matematik_1c_Origo'}}");
        // Each set_ action is read back through the settings service; set_wiki_courseTrack's
        // pageid is what getBookWiki returns.
        ISettingsService settings = Injecter.settings(wizard);
        assertEquals("se", settings.getCountry());
        assertEquals(1, settings.getCourse().getId());
        assertEquals(21, settings.getCourseTrack().getId());
        assertEquals(11, settings.getBook().getId());
        assertEquals(201, settings.getBookWiki().getId());

        assertEquals("stop", ask(w, "{'action':'navigate_register'}").get("action").getAsString());
        assertEquals(AccountRegister.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this null shows that
        // navigate_register started exactly one screen.
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void articleShowsATabForEachNavigationEntry() {
        // Only the pageid is given; the tabs, title and URL come from the server's answer for it.
        WikiActivity a = start(WikiActivity.class, new Intent().putExtra("pageid", 301));
        WebView w = page(a);
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Uppgift 1102", tabs.getTabAt(1).getText());
        assertEquals("Test heltal", tabs.getTabAt(2).getText());
        assertEquals("http://local.wiki-us.example/study/Heltal", withoutQuery(w));
        assertEquals("en", query(w, "uselang"));
        assertEquals("ml", query(w, "useskin"));
        assertEquals("dark", query(w, "theme-hue"));
        // Besides the query, the load carries the Ml-App header and leaves an mlApp cookie for the
        // loaded URL.
        assertEquals("true", shadowOf(w).getLastAdditionalHttpHeaders().get("Ml-App"));
        assertTrue(CookieManager.getInstance().getCookie(shadowOf(w).getLastLoadedUrl()).contains("mlApp=true"));
    }

    @Test
    public void overviewShowsTheStatisticsPageAndOpensATestFirst() {
        AccountOverview overview = start(AccountOverview.class, new Intent());
        WebView w = page(overview);
        assertEquals("http://local.wiki-us.example/study/user-stats-app", withoutQuery(w));
        // The answer is stop, but the screen opens only after a lookup, so the started activity is
        // waited for rather than read at once.
        assertEquals("stop", ask(w, "{'action':'navigate_article','title':'Heltal'}").get("action").getAsString());
        waitFor("the test", () -> shadowOf(overview).peekNextStartedActivity() != null);
        WikiActivity test = start(WikiActivity.class, shadowOf(overview).getNextStartedActivity());
        TabLayout tabs = test.findViewById(R.id.tabs);
        // In the screen opened this way the exercise tab comes first and Heltal is third, and the
        // page loaded is the exercise.
        assertEquals("Uppgift 1102", tabs.getTabAt(0).getText());
        assertEquals("Heltal", tabs.getTabAt(2).getText());
        assertEquals("http://local.wiki-us.example/study/Uppgift_1102", withoutQuery(page(test)));
    }

    @Test
    public void articleLookupOrder() {
        // a wiki link: the title from its path, looked up on the wiki of the link's country
        WikiActivity link = start(WikiActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://meldano.se/sv/kb/Test/Heltal")));
        // The link's path Test/Heltal becomes the title Test:Heltal on the Swedish wiki. The title
        // shown is the display title returned by the lookup.
        assertEquals("http://local.wiki-se.example/utbildning/Test:Heltal", withoutQuery(page(link)));
        assertEquals("Test heltal", link.getCurrentTitle());
        // a title the wiki does not know: the id instead
        WikiActivity byId = start(WikiActivity.class, new Intent().putExtra("title", "Okänd").putExtra("pageid", 302));
        // Uri.decode is needed because the loaded URL percent-encodes the å of the title.
        assertEquals("http://local.wiki-us.example/study/Bråk", Uri.decode(withoutQuery(page(byId))));
        // no such article: the retry dialog
        WikiActivity missing = start(WikiActivity.class, new Intent().putExtra("pageid", 999));
        // The failed lookup answers later, so the dialog is polled for.
        waitFor("the retry dialog", () -> dialog(missing) != null);
        String text = dialog(missing).getArguments().getString("text");
        // The text must start with the general error message and hold the error code; it is also
        // the assertion message, so a failure prints it.
        assertTrue(text, text.startsWith(missing.getString(R.string.MessageAnErrorOccurred)) && text.contains("4100"));
        // a special page is no article: the course wizard
        WikiActivity special = start(WikiActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://meldano.se/sv/kb/Special:Välj_kurs")));
        assertEquals(AccountWizard.class.getName(), shadowOf(special).getNextStartedActivity().getComponent().getClassName());
        // A special page finishes this screen after starting the wizard.
        assertTrue(special.isFinishing());
    }

    @Test
    public void solutionShowsTheNextAdOrTheUpsellAndIsBookmarked() throws Exception {
        // The article is opened only so its bridge can ask for the solution; the solution screen
        // is built from the intent that call started.
        WikiActivity article = start(WikiActivity.class, new Intent().putExtra("pageid", 302));
        ask(page(article), "{'action':'exercise_show_solution','data':{'articleId':303,'displayTitle':'Uppgift 1102',"
                + "'url':'http://local.wiki-us.example/study/Uppgift_1102','collection':'Bråk'}}");
        WikiSolution solution = start(WikiSolution.class, shadowOf(article).getNextStartedActivity());
        WebView w = page(solution);
        assertEquals("http://local.wiki-us.example/study/Uppgift_1102", withoutQuery(w));
        assertEquals("4", query(w, "section"));

        // as after the start's config (seed: referral on), in a run that has shown no upsell yet
        Injecter.settings(app).setReferralEnabled(true);
        // A static field keeps its value across screens, so it is reset by reflection and not
        // through the settings.
        Field shown = Referral.class.getDeclaredField("HAS_SHOWN_REFERRAL_UPSELL_DIALOG");
        shown.setAccessible(true);
        shown.set(null, false);
        // the campaign (3 slots, 1 ad) skips twice, then shows its ad
        assertEquals("continue", ask(w, "{'action':'exercise_show_free'}").get("action").getAsString());
        waitFor("the upsell", () -> dialog(solution) instanceof DialogReferralUpsell);
        ask(w, "{'action':'exercise_show_free'}");
        ask(w, "{'action':'exercise_show_free'}");
        // Counting the first call, this is the third free view, the slot the campaign fills with
        // its ad.
        waitFor("the ad", () -> dialog(solution) instanceof DialogAd);
        assertEquals("http://local.api.example/asset/ad-1.html", dialog(solution).getArguments().getString("url"));
        // closed by its button after the countdown, the campaign's next ad shows on the same screen
        DialogAd ad = (DialogAd) dialog(solution);
        SalesAdJobsTest.countDown(ad);
        ad.getView().findViewById(R.id.dialog_ad_button_close).performClick();
        // Three more free views make one more round of the campaign's three slots.
        for (int i = 0; i < 3; i++) {
            ask(w, "{'action':'exercise_show_free'}");
        }
        // The identity check requires a new dialog object and not the one just closed.
        waitFor("the next ad", () -> dialog(solution) instanceof DialogAd && dialog(solution) != ad);

        solution.onOptionsItemSelected(R.id.wikisolution_menu_add_bookmark);
        // Toasts come after the bookmark call finishes, so each one is polled for. Adding the same
        // solution twice gives the already-exists toast the second time.
        waitFor("the bookmark", () -> solution.getString(R.string.MessageBookmarkAdded).equals(ShadowToast.getTextOfLatestToast()));
        solution.onOptionsItemSelected(R.id.wikisolution_menu_add_bookmark);
        waitFor("the same bookmark", () -> solution.getString(R.string.MessageBookmarkAlreadyExist).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void landingPagesFollowTheChosenBookAndOpenTheirScreens() {
        // The controller is kept so the same activity can later be paused and resumed.
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity landing = controller.get();
        // Each page is looked for only inside its own fragment's view, found by the fragment's
        // type.
        WebView books = page(fragment(landing, LandingBooks.class).getView());
        WebView wiki = page(fragment(landing, LandingWiki.class).getView());
        assertEquals("http://local.wiki-us.example/study/landing-app", withoutQuery(books));
        assertEquals("http://local.wiki-us.example/study/Special:Carousel", withoutQuery(wiki));
        // The carousel shows its loading view while a page loads.
        View loading = fragment(landing, LandingWiki.class).getView().findViewById(R.id.landing_wiki_view_loading);
        assertEquals(View.GONE, loading.getVisibility());
        // onPageStarted is called by hand to act out the start of a load, since nothing loads
        // here.
        shadowOf(wiki).getWebViewClient().onPageStarted(wiki, shadowOf(wiki).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, loading.getVisibility());

        // a book chosen elsewhere (ChooseBook): the pages reload with it on return
        ISettingsService settings = Injecter.settings(landing);
        // Both calls are setBook overloads: one stores the book and the other the wiki course
        // track.
        settings.setBook(new Book(json("{'id':11,'name':'Origo 1c','wiki_id':201}")));
        settings.setBook(new WikiCourseTrack(201, "Matematik_1c_Origo"));
        // Only pause and resume, with no new activity, so the pages must pick up the new book when
        // the screen resumes.
        controller.pause().resume();
        assertEquals("11", query(books, "bookId"));
        assertEquals("201", query(books, "courseTrackId"));
        assertEquals("201", query(wiki, "trackid"));

        assertEquals("stop", ask(page(books), "{'action':'navigate_article','pageid':301,'title':'Heltal'}").get("action").getAsString());
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(WikiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(301, next.getIntExtra("pageid", 0));
        // send is enough here, since only the started screen is checked.
        send(books, "{'action':'show_exercise','exerciseId':1001}");
        next = shadowOf(landing).getNextStartedActivity();
        assertEquals(ShowSolution.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("id", 0));
        // The subchapters value is passed on to the print screen as the same string.
        send(books, "{'action':'navigate_print','courseTrackId':'201','subchapters':'11','toc':'http://local.wiki-us.example/study/Toc'}");
        next = shadowOf(landing).getNextStartedActivity();
        assertEquals(Print.class.getName(), next.getComponent().getClassName());
        assertEquals("11", next.getStringExtra("subchapters"));
        ask(page(wiki), "{'action':'navigate_choose_course'}");
        assertEquals(ChooseCourse.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatOpensARoomBySlugOrId() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((ViewPager) landing.findViewById(R.id.content_main_viewpager)).setCurrentItem(2);
        WebView chats = page(fragment(landing, LandingChat.class).getView());
        assertEquals("http://local.wiki-us.example/study/chat-landing", withoutQuery(chats));
        // With both slug and roomId, the room URL uses the slug; the next call, with roomId only,
        // uses the id.
        send(chats, "{'action':'navigate_chat','slug':'algebra','roomId':'7'}");
        Chat room = start(Chat.class, shadowOf(landing).getNextStartedActivity());
        assertEquals("http://local.wiki-us.example/study/chat/room/algebra", withoutQuery(page(room)));
        send(chats, "{'action':'navigate_chat','roomId':'7'}");
        room = start(Chat.class, shadowOf(landing).getNextStartedActivity());
        assertEquals("http://local.wiki-us.example/study/chat/room/7", withoutQuery(page(room)));
    }

    @Test
    public void supportPageForTheCountry() {
        SupportActivity support = start(SupportActivity.class, new Intent());
        // The support page of the default country is on an outside host, not the wiki.
        assertEquals("https://vendor-us.example/android-app-support-page", withoutQuery(page(support)));
    }

    @Test
    public void genericBridgeActionsAnswerFromTheAppState() {
        Chat chat = start(Chat.class, new Intent());
        WebView w = page(chat);
        JsonObject info = ask(w, "{'action':'get_app_info'}");
        assertEquals("1.5.4.5 (52a5a40f)", info.get("version").getAsString());
        assertEquals(117, info.get("versionCode").getAsInt());
        assertEquals("android", info.getAsJsonObject("platform").get("name").getAsString());
        ISettingsService settings = Injecter.settings(chat);
        // get_who answers with the settings' unique device id while no email is set; once one is
        // set, get_email answers with it under the same "who" key.
        assertEquals(settings.getUniqueDeviceId(), ask(w, "{'action':'get_who'}").get("who").getAsString());
        settings.setEmail("anna@example.com");
        assertEquals("anna@example.com", ask(w, "{'action':'get_email'}").get("who").getAsString());
        ask(w, "{'action':'set_book','data':{'id':12,'name':'Matematik 5000 1c','wiki_id':202}}");
        JsonObject book = ask(w, "{'action':'get_book'}").getAsJsonObject("book");
        // The id comes back as a string though set_book sent a number.
        assertEquals("12", book.get("id").getAsString());
        assertEquals("Matematik 5000 1c", book.get("name").getAsString());
        ask(w, "{'action':'set_navbar_title','title':'Algebra'}");
        assertEquals("Algebra", chat.getSupportActionBar().getTitle());
        assertEquals("continue", ask(w, "{'action':'clear_cache'}").get("action").getAsString());
        assertEquals("stop", ask(w, "{'action':'navigate_faq'}").get("action").getAsString());
        assertEquals(SupportActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        ask(w, "{'action':'navigate_user_statistics'}");
        assertEquals(AccountOverview.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // An unknown action is still answered, with continue.
        assertEquals("continue", ask(w, "{'action':'no_such_action'}").get("action").getAsString());

        // a link followed to another site: that page gets no bridge and no answer from the app
        String before = shadowOf(w).getLastEvaluatedJavascript();
        w.loadUrl("https://other.example/page");
        // Loading and finishing a page of another host evaluates no script, so the bridge is not
        // injected there.
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://other.example/page");
        assertEquals(before, shadowOf(w).getLastEvaluatedJavascript());
        send(w, "{'action':'get_who'}");
        // A call sent afterwards gets no reply that holds the device id.
        assertFalse(shadowOf(w).getLastEvaluatedJavascript().contains(settings.getUniqueDeviceId()));
    }

    @Test
    public void browseUrlAndCredentialsPerEnvAndCountry() {
        // The env fields are static, so the finally block puts them back to LOCAL and STAGE for
        // later code.
        try {
            AppSettings.WIKI_ENV = AppSettings.ENV.STAGE;
            AppSettings.STAGE_ENV_WIKI = AppSettings.ENV_STAGE.DEMO;
            String[] stage = wizard();
            // wizard joins the URL, user name and password. On the demo stage the wiki uses the
            // /w/ path and gives credentials.
            assertEquals("https://demo.wiki-us.example/w/course-setup-app app <STAGE_BASIC_AUTH_SECRET>", String.join(" ", stage));
            AppSettings.STAGE_ENV_WIKI = AppSettings.ENV_STAGE.STAGE;
            Injecter.settings(app).setCountry("se");
            assertEquals("https://stage.wiki-se.example/utbildning/course-setup-app", wizard()[0]);
            AppSettings.WIKI_ENV = AppSettings.ENV.PROD;
            assertEquals("https://wiki-se.example/utbildning/course-setup-app app <LIVE_BASIC_AUTH_SECRET>", String.join(" ", wizard()));
            // a frame or link of another host asking for them gets none
            WebView w = page(start(AccountWizard.class, new Intent()));
            boolean[] cancelled = {false};
            // An auth request for a host other than the wiki's is cancelled, and proceed throws,
            // so handing over credentials would fail the test.
            shadowOf(w).getWebViewClient().onReceivedHttpAuthRequest(w, new HttpAuthHandler() {
                @Override
                public boolean useHttpAuthUsernamePassword() {
                    return true;
                }

                @Override
                public void proceed(String username, String password) {
                    throw new AssertionError(username + " " + password);
                }

                @Override
                public void cancel() {
                    cancelled[0] = true;
                }
            }, "other.example", "wiki");
            assertTrue(cancelled[0]);
            AppSettings.WIKI_ENV = AppSettings.ENV.LOCAL;
            // On LOCAL the handler still proceeds, with an empty user name and password. Nulls
            // would have joined as the word null, not as empty text.
            assertEquals("http://local.wiki-se.example/utbildning/course-setup-app  ", String.join(" ", wizard()));
        } finally {
            AppSettings.WIKI_ENV = AppSettings.ENV.LOCAL;
            AppSettings.STAGE_ENV_WIKI = AppSettings.ENV_STAGE.STAGE;
        }
    }

    @Test
    public void sessionRefreshOnMwSessionRequired() {
        WikiActivity anonymous = start(WikiActivity.class, new Intent().putExtra("pageid", 302));
        // Without a login the call is answered with continue.
        assertEquals("continue", ask(page(anonymous), "{'action':'mw_session_required'}").get("action").getAsString());

        boolean[] signedIn = new boolean[1];
        Injecter.account(app).login("anna@example.com", "secret123", new IMLService.Callback<Void>() {
            public void done(Void v) { signedIn[0] = true; }
            public void fail(Throwable e) { throw new AssertionError(e); }
        });
        waitFor("the sign-in", () -> signedIn[0]);
        WikiActivity a = start(WikiActivity.class, new Intent().putExtra("pageid", 302));
        WebView w = page(a);
        String url = shadowOf(w).getLastLoadedUrl();
        String before = CookieManager.getInstance().getCookie(url);
        // After the login the article's cookies already hold a wiki session.
        assertTrue(before, before.contains("mlwiki_session="));
        // about:blank is loaded first, so the later reload of the article shows as a change of the
        // last loaded URL.
        w.loadUrl("about:blank");
        String id = send(w, "{'action':'mw_session_required'}");
        // The answer comes only after the session refresh, so it is polled for by callback id.
        waitFor("the answer", () -> answer(w, id) != null);
        assertEquals("stop", answer(w, id).get("action").getAsString());
        // a new wiki session in the WebView's cookies, and the article again
        String after = CookieManager.getInstance().getCookie(url);
        assertTrue(after, after.contains("mlwiki_session=") && !after.equals(before));
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void fullScreenVideoHasNativeControlsAndStartsPlaying() {
        AccountWizard screen = start(AccountWizard.class, new Intent());
        WebView w = page(screen);
        boolean[] hidden = {false};
        // The loop runs twice, so the controls must also work after leaving full screen once.
        for (int video = 1; video <= 2; video++) {
            // The callback records when the app tells the page that the custom view was hidden.
            shadowOf(w).getWebChromeClient().onShowCustomView(new View(app), () -> hidden[0] = true);
            SolutionJobsTest.answerPage(w, "{\"allow\":true}");
            shadowOf(Looper.getMainLooper()).idle();
            // The media controls show once the full-screen view is up.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.web_media_controls).getVisibility());
            screen.findViewById(R.id.web_button_media_pause).performClick();
            assertEquals("media_pause", lastAction(w));
            screen.findViewById(R.id.web_button_media_forward).performClick();
            assertEquals("media_forward", lastAction(w));
            screen.findViewById(R.id.web_button_media_exit).performClick();
            assertEquals("media_exit_fullscreen", lastAction(w));
            // the page leaves full screen
            shadowOf(w).getWebChromeClient().onHideCustomView();
            assertTrue(hidden[0]);
            // Leaving full screen hides the custom view container and calls the callback given
            // above.
            assertEquals(View.GONE, screen.findViewById(R.id.web_view_custom).getVisibility());
        }
    }

    @Test
    public void aFailedPartLeavesThePageAFailedPageGetsOneRetryDialog() {
        WikiActivity a = start(WikiActivity.class, new Intent().putExtra("pageid", 302));
        WebView w = page(a);
        String url = shadowOf(w).getLastLoadedUrl();
        WebViewClient client = shadowOf(w).getWebViewClient();
        // a script that times out and a missing stylesheet leave the page as it is
        client.onReceivedError(w, request("http://local.wiki-us.example/load.js", false), timeout());
        client.onReceivedHttpError(w, request("http://local.wiki-us.example/skin.css", false),
                new WebResourceResponse("text/css", "utf-8", 404, "Not Found", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        assertNull(dialog(a));

        // the page itself: blanked, with one retry dialog
        client.onReceivedError(w, request(url, true), timeout());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
        // Counting every DialogMessage, not just the tagged one, shows that no second dialog was
        // added.
        long dialogs = a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogMessage).count();
        assertEquals(1, dialogs);
    }

    @Test
    public void aTurnedArticleLeavesNoHookReceiverBehind() {
        ActivityController<WikiActivity> controller = Robolectric.buildActivity(WikiActivity.class,
                new Intent(app, WikiActivity.class).putExtra("pageid", 302)).setup();
        // The last script of the first activity's WebView is saved before recreate destroys that
        // activity and builds a new one.
        WebView old = page(controller.get());
        String last = shadowOf(old).getLastEvaluatedJavascript();
        WebView w = page(controller.recreate().get());
        ask(w, "{'action':'mw_hook','name':'app-test'}");
        // A hook message to the new page must leave the old WebView's last script as it was.
        assertEquals(last, shadowOf(old).getLastEvaluatedJavascript());
    }

    /**
     * Builds a request in which only the URL and the main-frame flag vary, enough to tell the
     * page's own errors from those of its parts.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError timeout() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "timeout"; }
        };
    }

    /**
     * Idles first so posted messages reach the page. The message's data field is itself a JSON
     * string, parsed again for its action.
     */
    private static String lastAction(WebView w) {
        shadowOf(Looper.getMainLooper()).idle();
        return json(SolutionJobsTest.lastMessage(w).get("data").getAsString()).get("action").getAsString();
    }

    /** Opens the course wizard; its URL without query, and the credentials for an auth request. */
    private String[] wizard() {
        // The URL is read before the auth request, and the user name and password stay null unless
        // proceed is called.
        WebView w = page(start(AccountWizard.class, new Intent()));
        String[] result = {withoutQuery(w), null, null};
        shadowOf(w).getWebViewClient().onReceivedHttpAuthRequest(w, new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true; // the first answer to this request, as WebView reports it
            }

            @Override
            public void proceed(String username, String password) {
                result[1] = username;
                result[2] = password;
            }
        }, Uri.parse(result[0]).getHost(), "wiki");
        return result;
    }

    // ----------------------------------------- helpers

    private static Fragment dialog(FragmentActivity a) {
        // Dialogs are looked up by the tag "dialog"; null while none is shown.
        return a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Fails with the type's name when no attached fragment matches.
        throw new AssertionError(type.getName());
    }

    private static JsonObject json(String text) {
        // Every single quote becomes a double quote, so message text here cannot hold an
        // apostrophe.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass changes the given intent in place, so both bare intents and those read from
        // another screen open the wanted screen.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Waits until a WebView of the screen was asked to load a page, and finishes loading it. */
    private static WebView page(Activity a) {
        return page(a.getWindow().getDecorView());
    }

    private static WebView page(View root) {
        WebView[] found = new WebView[1];
        // The assignment inside the lambda keeps the WebView found on the last poll.
        waitFor("a page", () -> (found[0] = web(root)) != null);
        // onPageFinished is called by hand with the last loaded URL, since the WebView loads
        // nothing; the screen reacts to it as to a real load.
        shadowOf(found[0]).getWebViewClient().onPageFinished(found[0], shadowOf(found[0]).getLastLoadedUrl());
        return found[0];
    }

    /**
     * Searches the tree depth first for the first WebView that has been asked to load a URL. A
     * WebView with no URL yet counts as absent, so waitFor keeps polling.
     */
    private static WebView web(View v) {
        if (v instanceof WebView) {
            return shadowOf((WebView) v).getLastLoadedUrl() != null ? (WebView) v : null;
        }
        // The instanceof test in the loop condition leaves plain views with no children to search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private static String withoutQuery(WebView w) {
        // Keeps the scheme, host and path, so tests can compare them apart from query values.
        return Uri.parse(shadowOf(w).getLastLoadedUrl()).buildUpon().clearQuery().build().toString();
    }

    private static String query(WebView w, String name) {
        // Gives null when the parameter is missing.
        return Uri.parse(shadowOf(w).getLastLoadedUrl()).getQueryParameter(name);
    }

    /** Sends the message (JSON, ' for ") to handler "ml" as the page does and returns the answer. */
    private static JsonObject ask(WebView w, String message) {
        return answer(w, send(w, message));
    }

    private static String send(WebView w, String message) {
        JsonObject call = new JsonObject();
        call.addProperty("handlerName", "ml");
        call.addProperty("data", json(message).toString());
        // Pre-increment makes the first id js_1.
        call.addProperty("callbackId", "js_" + (++sCallbackId));
        try {
            // The bridge object is looked up by its registered name and its send method is called
            // by reflection, as the page's script would call it. setAccessible allows the call
            // even when the object's class is not public.
            Object page = shadowOf(w).getJavascriptInterface("_WebViewJavascriptBridge");
            Method send = page.getClass().getMethod("send", String.class);
            send.setAccessible(true);
            send.invoke(page, call.toString());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Idling runs the work the bridge posted to the main looper, so a reply is evaluated
        // before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return call.get("callbackId").getAsString();
    }

    /** The answer to the call, when it is the last message the page got; else null. */
    private static JsonObject answer(WebView w, String callbackId) {
        String script = shadowOf(w).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromJava(";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        // Drops the prefix and the last two characters that close the call, and leaves the reply's
        // JSON.
        JsonObject answer = JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonObject();
        // Null also when the last script is a call from the app rather than a reply, or a reply to
        // another call.
        if (!answer.has("responseId") || !callbackId.equals(answer.get("responseId").getAsString())) {
            return null;
        }
        // responseData is itself a JSON string and is parsed again.
        return JsonParser.parseString(answer.get("responseData").getAsString()).getAsJsonObject();
    }
}
