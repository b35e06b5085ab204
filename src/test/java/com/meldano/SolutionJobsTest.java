/*
 * Robolectric tests drive the solution screen, the landing page's bookmark, history and search
 * lists, and the asset, bookmark, history, search and report services reached through Injecter.
 * The static helpers at the top build screens and wait on them with the inherited waitFor. Those
 * further down call a service with an anonymous callback and turn each answer into a short string
 * or list that a test compares in one assertEquals. Selected book and country live in Injecter's
 * settings, so a test sets them before it opens a screen or calls a service whose answer depends
 * on them.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldano.exception.MLException;
import com.meldano.listadapter.SolutionListAdapter;
import com.meldano.model.AssetPdf;
import com.meldano.model.Book;
import com.meldano.model.Chapter;
import com.meldano.model.HistoryItem;
import com.meldano.model.ISearchResult;
import com.meldano.model.IStorageBookmark;
import com.meldano.model.Model;
import com.meldano.model.Solution;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.service.IBookmarkService;
import com.meldano.service.ILocalHistoryService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLDialog;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * J16 view a solution, J17 bookmarks, J18 history, J19 search, J20 report.
 */
public class SolutionJobsTest extends StandInTest {

    /**
     * Every Injecter lookup in this class passes this application, so settings written by one step
     * are the ones read by the next.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens a solution the way a list does, with the book 11 chosen in the wizard.
     */
    static ShowSolution open(int id) {
        // The book is set before the activity is built, because setup already loads the solution;
        // the list tests below expect "Origo 1c" to appear in their rows.
        Injecter.settings(app()).setBook(new Book(11, "Origo 1c"));
        return Robolectric.buildActivity(ShowSolution.class, new Intent(app(), ShowSolution.class).putExtra("id", id)).setup().get();
    }

    static void waitForTitle(ShowSolution a, String title) {
        // String.valueOf turns a title that is not set yet into "null" instead of throwing, so the
        // wait just keeps polling until the screen has loaded the solution.
        waitFor("solution " + title, () -> title.equals(String.valueOf(a.getSupportActionBar().getTitle())));
    }

    static String toastAfter(Runnable action) {
        // Resetting first keeps a toast from an earlier step of the same test from satisfying the
        // wait below.
        ShadowToast.reset();
        action.run();
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static MLDialog dialog(FragmentActivity a) {
        // The app's dialogs sit under the fragment tag "dialog"; null means none is showing, which
        // the ad and retry tests use to see that a dialog closed.
        return (MLDialog) a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void solutionShowsAndStepsThroughTheBook() {
        ShowSolution a = open(1001);
        waitForTitle(a, "1101");
        waitFor("the PDF", () -> a.findViewById(R.id.solution_pdf_container).getVisibility() == View.VISIBLE);
        assertEquals("Uppgifter", a.getSupportActionBar().getSubtitle());
        String none = a.getString(R.string.MessageNoNextSolution);
        // Stepping back from the first solution gives the same message as stepping past the last
        // one, checked again further down.
        assertEquals(none, toastAfter(() -> shadowOf(a).clickMenuItem(R.id.showsolution_menu_prev)));

        // 1002 is a wiki page, opened with the device and the licence key.
        shadowOf(a).clickMenuItem(R.id.showsolution_menu_next);
        waitForTitle(a, "1102");
        WebView web = a.findViewById(R.id.solution_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the assertion message so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith("http://local.wiki-se.example/utbildning/Uppgift_1102?") && url.contains("who=") && url.contains("code="));
        assertEquals(View.GONE, a.findViewById(R.id.solution_pdf_container).getVisibility());

        // The page is asked first and lets the app step on; 1003 is blocked and shows what the server sends.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Once the page has finished, the next click first asks the page over the JavaScript
        // bridge whether it consumes the step, so the title only changes after answerPage replies.
        shadowOf(a).clickMenuItem(R.id.showsolution_menu_next);
        // consumed false tells the app the page did not handle the step itself, so it moves on to
        // 1103.
        answerPage(web, "{\"consumed\":false}");
        waitForTitle(a, "1103");
        waitFor("the locked page", () -> shadowOf(web).getLastLoadedUrl().startsWith("http://local.api.example/asset/locked.html"));
        assertEquals(none, toastAfter(() -> shadowOf(a).clickMenuItem(R.id.showsolution_menu_next)));

        // A link to a solution the server does not have gives the retry dialog.
        ShowSolution missing = Robolectric.buildActivity(ShowSolution.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://site-se.example/app/solution/1999"))).setup().get();
        waitFor("the retry dialog", () -> dialog(missing) != null);
        assertEquals(missing.getString(R.string.ButtonLabelRetry), ((TextView) dialog(missing).getView().findViewById(R.id.message_dialog_button1)).getText().toString());
    }

    /**
     * Plays the page: answers the app's last message to it.
     */
    static void answerPage(WebView web, String answer) {
        // The app's message is read from the last evaluated script, so this waits until that
        // script is a bridge call and not some earlier JavaScript.
        waitFor("a message to the page", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("WebViewJavascriptBridge._handleMessageFromJava("));
        JsonObject call = lastMessage(web);
        JsonObject reply = new JsonObject();
        // The reply carries the call's callbackId as responseId so the bridge can match it to the
        // request waiting for an answer.
        reply.addProperty("responseId", call.get("callbackId").getAsString());
        reply.addProperty("responseData", answer);
        // The bridge's Java object is looked up by its registered name and its send method invoked
        // as the page's script would; setAccessible lets the call through even when that class is
        // not public.
        Object page = shadowOf(web).getJavascriptInterface("_WebViewJavascriptBridge");
        try {
            Method send = page.getClass().getMethod("send", String.class);
            send.setAccessible(true);
            send.invoke(page, reply.toString());
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an AssertionError, so it shows as a failed test.
            throw new AssertionError(e);
        }
    }

    /**
     * The app's last message to the page.
     */
    static JsonObject lastMessage(WebView web) {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The JSON argument is cut out between the first '(' and the last two characters; for the
        // script f({"a":1}); the first '(' is at index 1, so substring(2, 9) gives {"a":1}.
        return JsonParser.parseString(script.substring(script.indexOf('(') + 1, script.length() - 2)).getAsJsonObject();
    }

    /**
     * Each answer of the asset service for the solution's PDF: "pdf" and its id, or "failed" and the code.
     */
    static List<String> pdf(String solutionJson) {
        // The list is synchronized because the callback may add to it on another thread while the
        // test thread reads it inside waitFor.
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        Injecter.assets(app()).getPDFAsset(new Gson().fromJson(solutionJson, Solution.class), new IMLService.Callback<AssetPdf>() {
            @Override
            public void done(AssetPdf pdf) {
                answers.add("pdf " + pdf.getId());
            }

            @Override
            public void fail(Throwable e) {
                // A failure that is not an MLException would throw a ClassCastException inside the
                // callback instead of being recorded.
                answers.add("failed " + ((MLException) e).getErrorCodeAsNumber());
            }
        });
        return answers;
    }

    @Test
    public void pdfsAreKeptByTheirAssetAndErrorAnswersFail() {
        // Solution 1001 as the server sends it: its PDF is asset 501.
        String solution = "{\"id\":1001,\"blocked\":false,\"assets\":[{\"id\":501,\"url\":\"http://local.api.example/asset/501.pdf\",\"type\":{\"id\":1,\"name\":\"pdf\"}}]}";
        List<String> first = pdf(solution);
        // The first request has to reach the server, so the test waits for it.
        waitFor("the PDF", () -> !first.isEmpty());
        assertEquals("[pdf 501]", first.toString());
        // Asked again, it comes from the cache at once.
        assertEquals("[pdf 501]", pdf(solution).toString());

        // replace changes every "501", so the asset id and its URL both point to 599.
        List<String> missing = pdf(solution.replace("501", "599"));
        waitFor("the answer", () -> !missing.isEmpty());
        assertEquals("[failed 404]", missing.toString());
    }

    static LandingActivity landingOn(int... pages) {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        for (int page : pages) {
            ((TabLayout) landing.findViewById(R.id.content_main_tabs)).getTabAt(page).select();
            // Idling after each tab lets that page's fragment attach before the next tab is
            // chosen, which fixes the order the pages are attached in.
            shadowOf(landing.getMainLooper()).idle();
        }
        return landing;
    }

    static ListView listOf(LandingActivity landing, int listId, int rows) {
        ListView list = landing.findViewById(listId);
        // The wait needs the adapter and the exact row count, so a list that fills late or still
        // holds other rows keeps waiting.
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Chooses the item of a row's long-press menu; Android hands it to the pages of the pager.
     */
    static void choose(LandingActivity landing, ListView list, int itemId, int position) {
        // A long-press choice is delivered as a context-menu selection whose menu info points at
        // the row; the position doubles as the row id.
        landing.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
            }
        });
    }

    @Test
    public void bookmarkListOpenAndRemove() {
        ShowSolution a = open(1001);
        waitForTitle(a, "1101");
        assertEquals(a.getString(R.string.MessageBookmarkAdded), toastAfter(() -> shadowOf(a).clickMenuItem(R.id.showsolution_menu_add_bookmark)));
        // A second add of the same solution is refused with its own message, so a solution is
        // bookmarked at most once.
        assertEquals(a.getString(R.string.MessageBookmarkAlreadyExist), toastAfter(() -> shadowOf(a).clickMenuItem(R.id.showsolution_menu_add_bookmark)));

        // The history page is attached first and is offered the bookmark's menu item first.
        LandingActivity landing = landingOn(6, 5);
        ListView list = listOf(landing, R.id.bookmarks_list, 1);
        View row = list.getAdapter().getView(0, null, list);
        // Name, book and chapter come from three views of the row, joined with spaces into one
        // string.
        assertEquals("1101 Origo 1c Kapitel 1 Tal", text(row, R.id.bookmark_list_item_name) + " " + text(row, R.id.bookmark_list_item_book) + " " + text(row, R.id.bookmark_list_item_chapter));
        list.performItemClick(row, 0, 0);
        assertEquals(1001, shadowOf(landing).getNextStartedActivity().getIntExtra("id", -1));

        assertEquals(a.getString(R.string.MessageBookmarkWasRemoved), toastAfter(() -> choose(landing, list, LandingBookmark.CONTEXT_MENU_DELETE_ITEM, 0)));
        // Removing the only bookmark empties the list, so its empty view shows.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.bookmarks_view_empty).getVisibility());
    }

    @Test
    public void historyListOpenAndRemove() {
        ShowSolution a = open(1001);
        waitForTitle(a, "1101");
        shadowOf(a).clickMenuItem(R.id.showsolution_menu_next);
        waitForTitle(a, "1102");

        // The empty bookmarks page is attached first and is offered the history's menu item first.
        LandingActivity landing = landingOn(5, 6);
        listOf(landing, R.id.bookmarks_list, 0);
        ListView list = listOf(landing, R.id.history_list, 2);
        View row = list.getAdapter().getView(0, null, list);
        // The test does not fix which visit comes first; it reads the first row's id and picks the
        // expected name from it.
        int id = ((HistoryItem) list.getAdapter().getItem(0)).getId();
        assertEquals((id == 1001 ? "1101" : "1102") + " Origo 1c Kapitel 1 Tal", text(row, R.id.visit_list_item_name) + " " + text(row, R.id.visit_list_item_book) + " " + text(row, R.id.visit_list_item_chapter));
        list.performItemClick(row, 0, 0);
        assertEquals(id, shadowOf(landing).getNextStartedActivity().getIntExtra("id", -1));

        assertEquals(a.getString(R.string.MessageHistoryCleared), toastAfter(() -> choose(landing, list, LandingHistory.CONTEXTMENU_DELETEITEM, 0)));
        // Two visits were in the list, so removing one leaves one row.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchSuggestsAndOpensResults() {
        Injecter.settings(app()).setCountry("se");
        Injecter.settings(app()).setBook(new Book(11, "Origo 1c"));
        LandingActivity landing = landingOn();
        MenuItem item = shadowOf(landing).getOptionsMenu().findItem(R.id.landing_menu_search);
        item.expandActionView();
        // Expanding the search item switches the pager to page 4, the search page.
        assertEquals(4, ((ViewPager) landing.findViewById(R.id.content_main_viewpager)).getCurrentItem());
        SearchView search = (SearchView) item.getActionView();
        View progress = landing.findViewById(R.id.search_progressbar);

        search.setQuery("heltal", false);
        // The wait needs the progress bar gone as well as an adapter, so suggestions still
        // arriving keep it waiting.
        waitFor("all suggestions", () -> progress.getVisibility() == View.GONE && ((ListView) landing.findViewById(R.id.search_list)).getAdapter() != null);
        ListView list = landing.findViewById(R.id.search_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ISearchResult) list.getAdapter().getItem(i)).getSearchTitle());
        }
        // The position is taken before sorting, since sorting reorders this copy but not the
        // adapter that is clicked later.
        int solution = titles.indexOf("1101");
        Collections.sort(titles);
        assertEquals("[1101, 1102, Heltal, Test heltal]", titles.toString());
        // Each row keeps the colour of its subject, though all rows' tags come from one drawable.
        View[] rows = new View[titles.size()];
        // All row views are built before any is checked, so if rows shared one mutable drawable
        // the later rows' colours would show in the earlier rows and fail the check.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        for (int i = 0; i < rows.length; i++) {
            ISearchResult result = (ISearchResult) list.getAdapter().getItem(i);
            GradientDrawable tag = (GradientDrawable) rows[i].findViewById(R.id.search_list_item_subject).getBackground();
            // Results without a subject have no colour to compare and are skipped.
            if (result.hasSearchSubject()) {
                assertEquals(result.getSearchTitle(), result.getSearchSubject().getSearchSubjectColor(), tag.getColor().getDefaultColor());
            }
        }
        list.performItemClick(list.getAdapter().getView(solution, null, list), solution, 0);
        assertEquals(1001, shadowOf(landing).getNextStartedActivity().getIntExtra("id", -1));

        // An empty query hides the result list, and a term with no matches only shows a toast.
        search.setQuery("", false);
        shadowOf(landing.getMainLooper()).idle();
        assertEquals(View.GONE, landing.findViewById(R.id.search_list_container).getVisibility());
        assertEquals(landing.getString(R.string.MessageNoSearchResult), toastAfter(() -> search.setQuery("kvadratrot", false)));
    }

    @Test
    public void aSolutionWithoutSubchapterOrBookShowsAndOpensItsSectionsArticle() {
        // 2102 has a section with an article but no subchapter.
        ShowSolution a = open(1006);
        waitForTitle(a, "2102");
        a.findViewById(R.id.solution_wiki_banner_button).performClick();
        // The article opens once the wiki service answers, so the test waits for a started
        // activity.
        waitFor("the article", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(302, ((WikiArticle) shadowOf(a).getNextStartedActivity().getSerializableExtra("article")).getId());
        a.findViewById(R.id.solution_wiki_test_button).performClick();
        waitFor("the article has no test", () -> a.getString(R.string.MessageWikiNoTests).equals(ReferralJobsTest.message(a)));

        // A list row of a solution without book or chapter.
        View row = new SolutionListAdapter(app(), List.of(new Solution(1006, "2102"))).getView(0, null, null);
        assertEquals("2102", ((TextView) row.findViewById(R.id.list_item_solution_name)).getText().toString());
    }

    @Test
    public void reportFromTheSolutionMenu() {
        ShowSolution a = open(1001);
        waitForTitle(a, "1101");
        shadowOf(a).clickMenuItem(R.id.showsolution_menu_report);
        waitFor("the report dialog", () -> dialog(a) instanceof DialogReport);
        View report = dialog(a).getView();
        // Sending without a comment only shows a toast; the report dialog stays open.
        assertEquals(a.getString(R.string.MessageReportDialogNoCommentProvided), toastAfter(() -> report.findViewById(R.id.report_dialog_send).performClick()));

        ((TextView) report.findViewById(R.id.report_dialog_comment)).setText("Svaret ska vara 12.");
        ((TextView) report.findViewById(R.id.report_dialog_who)).setText("anna@");
        report.findViewById(R.id.report_dialog_send).performClick();
        // "anna@" is not accepted as an address, so a question dialog replaces the report dialog.
        waitFor("the question", () -> dialog(a) instanceof DialogMessage);
        assertEquals(a.getString(R.string.MessageReportInvalidEmailProvided), text(dialog(a).getView(), R.id.message_dialog_text));
        // Its first button sends the report anyway and toasts success.
        assertEquals(a.getString(R.string.MessageReportDialogSuccessfulSendResult), toastAfter(() -> dialog(a).getView().findViewById(R.id.message_dialog_button1).performClick()));
    }

    static String bookmarkIds() {
        // No wait follows the call, so this helper relies on getBookmarks answering before it
        // returns; otherwise it gives back an empty string.
        StringBuilder ids = new StringBuilder();
        Injecter.bookmarks(app()).getBookmarks(new IBookmarkService.GetBookmarks() {
            @Override
            public void done(List<IStorageBookmark> bookmarks) {
                for (IStorageBookmark bookmark : bookmarks) {
                    // Each bookmark is cast to Model to read its id; the trim below drops the
                    // trailing space.
                    ids.append(((Model) bookmark).getId()).append(' ');
                }
            }

            @Override
            public void noBookChosen() {
                ids.append("no book");
            }

            @Override
            public void fail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        return ids.toString().trim();
    }

    /**
     * A solution bookmarked at the given time, as the solution menu stores it.
     */
    static void bookmark(int id, long time) {
        Solution saved = new Solution(id, "" + id);
        saved.setBook(new Book(11, "Origo 1c"));
        saved.setChapter(new Chapter());
        // The first stored time is replaced with the given one, so a test can make a bookmark look
        // as old as it likes.
        String stored = saved.getStorageValue().replaceFirst("\"mStorageTime\":\\d+", "\"mStorageTime\":" + time);
        // This subclass hands the rewritten value to the service; its initializer copies the book
        // and chapter so the rest of the solution matches a normal one.
        Injecter.bookmarks(app()).addBookmark(new Solution(id, "" + id) {
            {
                setBook(saved.getBook());
                setChapter(saved.getChapter());
            }

            @Override
            public String getStorageValue() {
                return stored;
            }
        }, new IBookmarkService.AddBookmark() {
            @Override
            public void done() {
            }

            @Override
            public void bookmarkExists() {
                // A duplicate or an error fails the test right inside the callback.
                throw new AssertionError("exists");
            }

            @Override
            public void fail(Throwable e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void bookmarksAreNewestFirstAndKeptPerBook() {
        // A day is 86,400,000 ms; sixty days are 5,184,000,000 ms, past the int range, which is
        // why the values are longs.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        Injecter.settings(app()).setBook(new Book(11, "Origo 1c"));
        bookmark(1001, now - 30 * day);
        bookmark(1002, now);
        bookmark(1003, now - day);
        Injecter.settings(app()).setBook(new Book(13, "Origo 2b"));
        bookmark(1004, now - 60 * day);
        // Under book 13 only the bookmark added while it was chosen is listed.
        assertEquals("1004", bookmarkIds());
        Injecter.settings(app()).setBook(new Book(11, "Origo 1c"));
        // Newest first: 1002 at now, 1003 a day back, 1001 thirty days back.
        assertEquals("1002 1003 1001", bookmarkIds());
        Injecter.settings(app()).resetBook();
        // With no book chosen the service answers noBookChosen instead of a list.
        assertEquals("no book", bookmarkIds());
    }

    static List<HistoryItem> history() {
        List<HistoryItem> items = new ArrayList<>();
        Injecter.historyLocal(app()).getHistory(new ILocalHistoryService.GetHistory() {
            @Override
            public void done(List<HistoryItem> history) {
                items.addAll(history);
            }

            @Override
            public void noBookChosen() {
                throw new AssertionError("no book");
            }

            @Override
            public void fail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        return items;
    }

    @Test
    public void historyItemsComeBackAsStored() {
        Injecter.settings(app()).setBook(new Book(11, "Origo 1c"));
        // A fixed timestamp makes the comparison of the date read back exact.
        HistoryItem visit = new HistoryItem(1003, 11, "1103,Origo 1c,Kapitel 1 Tal", new Date(1500000000000L));
        Injecter.historyLocal(app()).addHistory(visit, new IMLService.EmptyCallback<>());
        HistoryItem read = history().get(0);
        // All four fields are joined into one string, so a single assertion checks they all
        // survive storage.
        assertEquals("1003 11 1103,Origo 1c,Kapitel 1 Tal " + visit.getDate(), read.getId() + " " + read.getBookId() + " " + read.getName() + " " + read.getDate());
        Injecter.historyLocal(app()).removeHistory(read, new IMLService.EmptyCallback<>());
        // Removing the item read back leaves the history empty.
        assertEquals(0, history().size());
    }

    /**
     * Each update of the suggestions: "more:" or "last:" and the titles so far, or "failed".
     */
    static List<String> suggest(String term) {
        List<String> updates = new ArrayList<>();
        Injecter.search(app()).searchSuggestion(term, new IMLService.Callback2<List<ISearchResult>, Boolean>() {
            @Override
            public void done(List<ISearchResult> results, Boolean isLast) {
                // isLast is unboxed here, so a null flag would throw in the callback.
                StringBuilder update = new StringBuilder(isLast ? "last:" : "more:");
                for (ISearchResult result : results) {
                    update.append(' ').append(result.getSearchTitle());
                }
                updates.add(update.toString());
            }

            @Override
            public void fail(Throwable e) {
                updates.add("failed");
            }
        });
        // Each call here is expected to give exactly two updates, a "more" and then a "last".
        waitFor("two updates", () -> updates.size() == 2);
        return updates;
    }

    @Test
    public void suggestionsSearchUsPagesAndFlagTheLastUpdate() {
        // In the US the term is the textbook page: 1.4 is on page 27, which no name holds.
        Injecter.settings(app()).setBook(new Book(14, "Algebra 1 (US)"));
        // Several updates may carry matches; only the last holds the final list.
        List<String> updates = suggest("27");
        assertTrue(updates.get(0), updates.get(0).startsWith("more:"));
        assertEquals("last: 1.4", updates.get(1));
        // Elsewhere the term is matched against the names.
        Injecter.settings(app()).setCountry("se");
        // In Sweden "27" matches no name, so the last update carries no titles.
        assertEquals("last:", suggest("27").get(1));
        assertEquals("last: 1.4", suggest("1.4").get(1));

        // The answers of a query that come after the next query was typed are not the next query's.
        Injecter.settings(app()).setBook(new Book(11, "Origo 1c"));
        // This query's answers are ignored; it is only there to be overtaken by the next one.
        Injecter.search(app()).searchSuggestion("heltal", new IMLService.Callback2<List<ISearchResult>, Boolean>() {
            @Override
            public void done(List<ISearchResult> results, Boolean isLast) {
            }

            @Override
            public void fail(Throwable e) {
            }
        });
        try {
            // The pause gives the first query time to run before the second starts.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Both updates of the second query carry no titles, so none of "heltal"'s answers reached
        // its callback.
        assertEquals("[more:, last:]", suggest("kvadratrot").toString());
    }

    static String report(Serializable subject) {
        // A one-element array lets the anonymous callback store the outcome for the wait below.
        String[] outcome = {null};
        Injecter.report(app()).report(subject, "anna@example.com", "Fel svar.", new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                outcome[0] = "sent";
            }

            @Override
            public void fail(Throwable e) {
                // A failure that is not an MLException would throw inside the callback, and the
                // wait would then time out.
                outcome[0] = "failed " + ((MLException) e).getErrorCodeAsNumber();
            }
        });
        waitFor("the report", () -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void reportsGoToTheRouteOfTheirSubject() {
        // The article route takes any page id, the solution route only a solution the server has.
        assertEquals("sent", report(new WikiArticle(1999)));
        assertTrue(report(new Solution(1999, "1999")).startsWith("failed"));
        // A subject that is neither an article nor a solution, or null, fails with code 100.
        assertEquals("failed 100", report("1101"));
        assertEquals("failed 100", report(null));
    }
}
