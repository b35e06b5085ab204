/*
 * Exercises the forum screens through Robolectric: the landing page's book forum tabs, a thread
 * and its replies, a new thread on a subject, and the post list adapter, all backed by the forum
 * service from Injecter. Tests sign in by storing a fresh e-mail in settings. They open activities
 * with intents carrying a thread id and a ForumSubject, then wait for the lists to fill. Comments
 * are sent by typing into a field and clicking send. Counts are taken only after a list has
 * loaded, and signIn runs before sending, because a post needs an alias.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.meldano.exception.MLException;
import com.meldano.listadapter.ForumListAdapter;
import com.meldano.model.Book;
import com.meldano.model.ForumPost;
import com.meldano.model.ForumSubject;
import com.meldano.model.Solution;
import com.meldano.service.IMLService;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ForumJobsTest extends StandInTest {

    /** Subjects as ShowSolution.goToForum makes them. */
    private static final ForumSubject SOLUTION_1001 = new ForumSubject(new Solution(1001, "1101"));
    private static final ForumSubject SOLUTION_1004 = new ForumSubject(new Solution(1004, "2101"));

    /** Signs in as a new user (the alias is the e-mail's name part) and returns the alias. */
    private static String signIn() {
        // A random eight-character suffix gives each call a new alias, so posts that earlier tests
        // made are not counted as this user's.
        String alias = "u" + UUID.randomUUID().toString().substring(0, 8);
        Injecter.settings(RuntimeEnvironment.getApplication()).setEmail(alias + "@example.com");
        return alias;
    }

    /**
     * Waits until the adapter holds at least atLeast rows, because the forum lists fill after
     * their load.
     */
    private static ListView list(FragmentActivity a, int id, int atLeast) {
        ListView list = a.findViewById(id);
        waitFor("a list of " + atLeast, () -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
        return list;
    }

    /**
     * Builds a fresh row view from the adapter, with no view to recycle, to read the text of one
     * child by id.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent from the shadow's queue; a null there would throw, so callers
     * use it only right after a start.
     */
    private static String startedClass(FragmentActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Types the comment into the field and then clicks send.
     */
    private static void send(FragmentActivity a, int field, int button, String comment) {
        ((EditText) a.findViewById(field)).setText(comment);
        a.findViewById(button).performClick();
    }

    @Test
    public void landingForumListsTheBooksPostsAndMyThreads() {
        Context app = RuntimeEnvironment.getApplication();
        Injecter.settings(app).setEmail("anna@example.com");
        // Book 11 decides which book's posts the landing page lists, and page 3 of the view pager
        // is the forum.
        Injecter.settings(app).setBook(new Book(11, "Origo 1c"));
        LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.content_main_viewpager)).setCurrentItem(3);

        // Newest first: the seed's thread 1 is the oldest in book 11
        ListView list = list(a, R.id.forum_book_list, 1);
        // The last row is the oldest post; clicking the row opens ForumThread with id 1, and its
        // subject button opens ShowSolution for solution 1001.
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Hur börjar man?", text(list, last, R.id.list_item_forum_book_comment));
        assertEquals("1", text(list, last, R.id.list_item_forum_book_replies));
        list.performItemClick(list.getAdapter().getView(last, null, list), last, 0);
        Intent thread = shadowOf(a).getNextStartedActivity();
        assertEquals(ForumThread.class.getName(), thread.getComponent().getClassName());
        assertEquals(1, thread.getIntExtra("id", -1));
        list.getAdapter().getView(last, null, list).findViewById(R.id.list_item_forum_book_button_subject).performClick();
        Intent solution = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowSolution.class.getName(), solution.getComponent().getClassName());
        assertEquals(1001, solution.getIntExtra("id", -1));

        // A new user's own threads: none yet
        signIn();
        ((TabLayout) a.findViewById(R.id.forum_book_tabs)).getTabAt(1).select();
        TextView empty = a.findViewById(R.id.forum_book_empty_label);
        waitFor("the empty view", () -> a.findViewById(R.id.forum_book_view_empty).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.LabelNoContentUserForum), empty.getText().toString());
    }

    @Test
    public void forumThreadShowsThePostsAndSendsAReply() {
        // Thread 3 with the subject of solution 1004 sets the toolbar subtitle to the subject name
        // followed by a poster's name.
        String alias = signIn();
        ForumThread a = Robolectric.buildActivity(ForumThread.class, new Intent()
                .putExtra("id", 3).putExtra("subject", SOLUTION_1004)).setup().get();
        ListView list = list(a, R.id.forum_thread_list, 1);
        assertEquals("Varför blir det minus?", text(list, 0, R.id.forum_list_item_comment));
        assertEquals("2101 - Erik", ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString());

        // The count taken before sending locates the reply: it is appended at index before,
        // carries the new alias, and the input field is left empty.
        int before = list.getAdapter().getCount();
        send(a, R.id.forum_thread_comment, R.id.forum_thread_send, "Tack, nu går det!");
        waitFor("the reply", () -> list.getAdapter().getCount() == before + 1);
        assertEquals(alias, text(list, before, R.id.forum_list_item_name));
        assertEquals("Tack, nu går det!", text(list, before, R.id.forum_list_item_comment));
        assertEquals("", ((EditText) a.findViewById(R.id.forum_thread_comment)).getText().toString());

        // The reply is remembered: the service knows at once that the user has posted.
        List<Boolean> posted = new ArrayList<>();
        Injecter.forum(a).hasMadeAnyPost(new IMLService.Callback<Boolean>() {
            @Override
            public void done(Boolean result) {
                posted.add(result);
            }

            @Override
            public void fail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        // Comparing right after the call checks that done already ran with true before
        // hasMadeAnyPost returned.
        assertEquals("[true]", posted.toString());
    }

    @Test
    public void forumStartsANewThreadOnTheSubject() {
        String alias = signIn();
        // Opens solution 1001 and waits for its title; the forum menu item then starts Forum with
        // that subject in the intent.
        ShowSolution solution = SolutionJobsTest.open(1001);
        SolutionJobsTest.waitForTitle(solution, "1101");
        shadowOf(solution).clickMenuItem(R.id.showsolution_menu_forum);
        Forum a = Robolectric.buildActivity(Forum.class, shadowOf(solution).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.LabelExercise) + " - 1101", ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle().toString());
        ListView list = list(a, R.id.forum_list, 1);
        int before = list.getAdapter().getCount();
        String comment = "Ny tråd " + alias;
        send(a, R.id.forum_comment, R.id.forum_send, comment);
        // A new thread goes to the top at index 0, unlike a reply in a thread, which is appended.
        waitFor("the new thread", () -> list.getAdapter().getCount() == before + 1);
        assertEquals(comment, text(list, 0, R.id.forum_list_item_comment));
        assertEquals(alias, text(list, 0, R.id.forum_list_item_name));

        // It is now one of the user's own threads
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((ViewPager) landing.findViewById(R.id.content_main_viewpager)).setCurrentItem(3);
        ((TabLayout) landing.findViewById(R.id.forum_book_tabs)).getTabAt(1).select();
        // The own-threads tab of a fresh landing screen lists the new thread first.
        assertEquals(comment, text(list(landing, R.id.forum_book_list, 1), 0, R.id.list_item_forum_book_comment));
    }

    @Test
    public void aRecycledPostRowShowsTheRepliesOfItsNewPost() {
        // Two posts share one subject: the first has replies -1 and the second 2. Building row 1
        // on top of row 0's view checks that recycling makes the replies view visible again and
        // shows the new count.
        String subject = "\"alias\":\"Anna\",\"subject\":{\"id\":1001,\"name\":\"1101\",\"type\":\"solution\"}";
        ForumListAdapter adapter = new ForumListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new Gson().fromJson("{\"replies\":-1," + subject + "}", ForumPost.class),
                new Gson().fromJson("{\"replies\":2," + subject + "}", ForumPost.class)));
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        TextView replies = row.findViewById(R.id.forum_list_item_replies);
        assertEquals(View.VISIBLE, replies.getVisibility());
        assertEquals("2", replies.getText().toString());
    }

    @Test
    public void landingForumWithoutABookOffersChooseCourse() {
        LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.content_main_viewpager)).setCurrentItem(3);
        // Without a chosen book, the forum page shows the no-book view with a choose course
        // button.
        waitFor("the no-book view", () -> a.findViewById(R.id.forum_book_view_no_book).getVisibility() == View.VISIBLE);
        // Other pages may have started screens of their own before
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The queue is empty now, so the next started activity comes from this click.
        a.findViewById(R.id.landing_forum_button_choose_course).performClick();
        assertEquals(ChooseCourse.class.getName(), startedClass(a));
    }

    @Test
    public void postsAndRepliesNeedACommentAndAnAlias() {
        Forum forum = Robolectric.buildActivity(Forum.class, new Intent().putExtra("subject", SOLUTION_1001)).setup().get();
        ForumThread thread = Robolectric.buildActivity(ForumThread.class, new Intent()
                .putExtra("id", 1).putExtra("subject", SOLUTION_1001)).setup().get();
        // Both screens go through the same checks, each with its own comment field and send
        // button.
        for (FragmentActivity a : new FragmentActivity[]{forum, thread}) {
            int field = a == forum ? R.id.forum_comment : R.id.forum_thread_comment;
            int button = a == forum ? R.id.forum_send : R.id.forum_thread_send;
            signIn();
            // A comment of only spaces and a newline is refused first; then, with the e-mail
            // cleared, there is no alias and a real comment is refused too.
            send(a, field, button, "  \n ");
            assertEquals(a.getString(R.string.MessageNoForumComment), ShadowToast.getTextOfLatestToast());
            Injecter.settings(a).setEmail(null);
            send(a, field, button, "Hej");
            assertEquals(a.getString(R.string.MessageNoAliasChosen), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theSubjectMenuOpensTheSubjectsScreen() {
        // Each case holds a type, an id, the expected activity class and its extra key; the
        // lower-case types open WikiActivity by pageid or ShowSolution by id, while the
        // capitalised type starts nothing and shows the error toast.
        String[][] cases = {{"article", "301", WikiActivity.class.getName(), "pageid"},
                {"exercise", "303", WikiActivity.class.getName(), "pageid"},
                {"solution", "1001", ShowSolution.class.getName(), "id"}, {"Article", "301", null, null}};
        for (String[] c : cases) {
            // The subject is parsed from JSON with Gson, so only id and type are set.
            ForumSubject subject = new Gson().fromJson("{\"id\":" + c[1] + ",\"type\":\"" + c[0] + "\"}", ForumSubject.class);
            ForumThread a = Robolectric.buildActivity(ForumThread.class, new Intent()
                    .putExtra("id", 1).putExtra("subject", subject)).setup().get();
            shadowOf(a).clickMenuItem(R.id.forum_thread_menu_show_subject);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (c[2] == null) {
                assertNull(next);
                assertEquals(a.getString(R.string.MessageAnErrorOccurred), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(c[2], next.getComponent().getClassName());
                assertEquals(Integer.parseInt(c[1]), next.getIntExtra(c[3], -1));
            }
        }
    }

    @Test
    public void failedLoadsShowTheirError() {
        // Android ends an activity that finishes in onCreate without resuming it
        Forum forum = Robolectric.buildActivity(Forum.class).create().get();
        // With no subject extra the Forum screen finishes in onCreate and shows the message of
        // MLException(101, 1) as a toast.
        assertTrue(forum.isFinishing());
        assertEquals(new MLException(101, 1).getLocalizedMessage(), ShadowToast.getTextOfLatestToast());

        signIn();
        // Thread 99999 is not found, so loading fails with a message ending in 404 and a retry
        // dialog tagged dialog appears.
        ForumThread a = Robolectric.buildActivity(ForumThread.class, new Intent()
                .putExtra("id", 99999).putExtra("subject", SOLUTION_1001)).setup().get();
        waitFor("the retry dialog", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogMessage dialog = (DialogMessage) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(((TextView) dialog.getView().findViewById(R.id.message_dialog_text)).getText().toString().endsWith("404"));
        // Button 1 retries, and the next failure puts up a new dialog instance; button 0 gives up
        // and finishes the activity.
        dialog.getView().findViewById(R.id.message_dialog_button1).performClick();
        waitFor("a new retry dialog", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && a.getSupportFragmentManager().findFragmentByTag("dialog") != dialog);
        assertFalse(a.isFinishing());
        ((DialogMessage) a.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
                .findViewById(R.id.message_dialog_button0).performClick();
        assertTrue(a.isFinishing());
    }
}
