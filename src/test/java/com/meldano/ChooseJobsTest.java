/*
 * Drives the course, book, school and settings screens through Robolectric and checks what they
 * store through the settings service that Injecter returns. Each test builds its activity, waits
 * for a list's adapter to fill, taps rows through the view shadows, and then reads back the stored
 * choices, toasts and started intents. The helpers share one pattern: find the view, wait until
 * its adapter has rows, and return it so positions can be clicked. Steps within a test depend on
 * the values earlier steps stored. The environment test also sets static AppSettings fields that
 * later lines then read.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.meldano.listadapter.SchoolListAdapter;
import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.model.School;
import com.meldano.model.SchoolType;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * J11 choose course then book or course track, J12 choose school, J13 the settings screen.
 */
public class ChooseJobsTest extends StandInTest {

    /**
     * Resolved through Injecter from the application context on each call; the tests read the
     * chosen course, book, school and e-mail back through it.
     */
    private static ISettingsService settings() {
        return Injecter.settings(RuntimeEnvironment.getApplication());
    }

    /**
     * Passes waitFor a condition that holds only once an adapter is attached and holds at least
     * one row, because the screens fill their lists after loading.
     */
    private static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Reads the row label through the adapter item's toString, which works for both ListView and
     * Spinner since both are AdapterViews.
     */
    private static String name(AdapterView<?> list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    /**
     * Opens ChooseBook directly with the course in the intent under KEY_PARAM_COURSE, skipping the
     * course screen; setup takes the activity through create, start and resume.
     */
    private static ChooseBook chooseBook(Course course) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseBook.class).putExtra(ChooseBook.KEY_PARAM_COURSE, course);
        return Robolectric.buildActivity(ChooseBook.class, intent).setup().get();
    }

    @Test
    public void choosesCourseThenTrackAndLegacyBook() {
        ChooseCourse courses = Robolectric.buildActivity(ChooseCourse.class).setup().get();
        ListView courseList = list(courses, R.id.choose_course_list);
        assertEquals(3, courseList.getAdapter().getCount());
        // Clicking row 0 both stores that course in settings and starts ChooseBook, whose intent
        // getNextStartedActivity returns for the next step.
        shadowOf(courseList).performItemClick(0);
        assertEquals("Matematik 1c", settings().getCourse().getName());
        Intent next = shadowOf(courses).getNextStartedActivity();
        assertEquals(ChooseBook.class.getName(), next.getComponent().getClassName());

        // A course with a wiki id lists the wiki's tracks; its legacy books go into the spinner.
        ChooseBook books = Robolectric.buildActivity(ChooseBook.class, next).setup().get();
        ListView tracks = list(books, R.id.choose_book_list);
        Spinner spinner = books.findViewById(R.id.choose_book_spinner);
        Button ready = books.findViewById(R.id.choose_book_button_ready);
        // With a wiki id the list holds two tracks, while the spinner keeps a no-book entry at
        // position 0 before the legacy books.
        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("No book", name(spinner, 0));
        assertEquals("Matematik 5000 1c", name(spinner, 2));
        // Choosing a track only relabels the ready button; the screen stays open until ready is
        // pressed.
        shadowOf(tracks).performItemClick(0);
        assertEquals("Origo 1c", ready.getText().toString());
        assertFalse(books.isFinishing());

        // The legacy book brings its course track's wiki book along.
        spinner.setSelection(2);
        // Selecting a legacy book loads its wiki track later, so the test waits until the button
        // shows both names joined by an ampersand before checking the stored wiki id 202.
        waitFor("the wiki book of the legacy book", () -> ready.getText().toString().equals("Matematik 5000 1c & Matematik 5000 1c"));
        assertEquals(202, settings().getBookWiki().getId());
        ready.performClick();
        assertEquals("Your book: Matematik 5000 1c & Matematik 5000 1c", ShadowToast.getTextOfLatestToast());
        assertTrue(books.isFinishing());
        // Passing ChooseBook's OK result back to ChooseCourse makes the course screen finish as
        // well, which closes the whole flow.
        shadowOf(courses).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(courses.isFinishing());
    }

    @Test
    public void bookListBranches() {
        // Ready before any book is chosen only asks for one.
        ChooseBook books = chooseBook(new Course(2, "Matematik 2b"));
        ListView list = list(books, R.id.choose_book_list);
        books.findViewById(R.id.choose_book_button_ready).performClick();
        // Idling runs the pending fragment transaction, so the dialog fragment tagged dialog can
        // be found along with its text argument.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) books.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Choose a book first.", dialog.getArguments().getString("text"));
        assertFalse(books.isFinishing());

        // Without a wiki id the list holds the books and a tap chooses and closes.
        assertEquals(View.GONE, books.findViewById(R.id.choose_book_legacy_section).getVisibility());
        // Course 2 has no wiki id, so a single tap stores the book, leaves no wiki book, shows the
        // toast and finishes the screen.
        shadowOf(list).performItemClick(0);
        assertEquals("Origo 2b", settings().getBook().getName());
        assertNull(settings().getBookWiki());
        assertEquals("Your book: Origo 2b", ShadowToast.getTextOfLatestToast());
        assertTrue(books.isFinishing());

        // A failed load shows the retry view; Up goes to the manifest parent.
        ChooseBook failed = chooseBook(new Course(99, "Missing"));
        View error = failed.findViewById(R.id.choose_book_container_error);
        waitFor("the retry view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, failed.findViewById(R.id.choose_book_content).getVisibility());
        failed.findViewById(R.id.choose_book_button_retry).performClick();
        // Retry hides the error view as INVISIBLE while it loads; the same missing course then
        // fails again and the view shows once more.
        assertEquals(View.INVISIBLE, error.getVisibility());
        waitFor("the retry view again", () -> error.getVisibility() == View.VISIBLE);
        // clickMenuItem with android.R.id.home acts as the Up button, and the started intent names
        // ChooseCourse.
        shadowOf(failed).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(failed).getNextStartedActivity();
        assertEquals(ChooseCourse.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void choosesSchoolOfTypeBySearch() {
        // Country se gives the two school types checked below; the first level of the list holds
        // SchoolType items and the second holds School items.
        settings().setCountry("se");
        ActivityController<ChooseSchool> controller = Robolectric.buildActivity(ChooseSchool.class).setup();
        ChooseSchool screen = controller.get();
        ListView list = list(screen, R.id.choose_school_list);
        assertEquals("Gymnasieskola", ((SchoolType) list.getAdapter().getItem(0)).getName());
        shadowOf(list).performItemClick(0);
        waitFor("the schools", () -> list.getAdapter().getItem(0) instanceof School);

        // Back at the school level returns to the types.
        screen.onBackPressed();
        // Back is consumed at the school level, so the activity does not finish and the adapter
        // holds the two types again.
        assertFalse(screen.isFinishing());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1) instanceof SchoolType);

        shadowOf(list).performItemClick(0);
        // Three schools belong to the type; after pause and resume the test waits for the loading
        // view to be hidden and still finds School items, which shows they were not dropped.
        waitFor("the schools", () -> list.getAdapter().getCount() == 3);
        // Leaving the app and coming back keeps the schools.
        controller.pause().resume();
        waitFor("no load", () -> screen.findViewById(R.id.choose_school_loadingview).getVisibility() != View.VISIBLE);
        assertTrue(list.getAdapter().getItem(0) instanceof School);
        // Idling lets the toolbar menu inflate, so the search action view and its EditText exist.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        EditText search = toolbar.getMenu().findItem(R.id.choose_school_menu_search).getActionView()
                .findViewById(R.id.actionbar_input_search_edit_text);
        search.setText("polhem");
        // The filter keeps the unknown-school row at position 0, so two rows remain and the match
        // sits at position 1.
        waitFor("the filter", () -> list.getAdapter().getCount() == 2);
        assertEquals("My school is not listed", ((School) list.getAdapter().getItem(0)).getName());
        shadowOf(list).performItemClick(1);
        assertEquals("Polhemskolan", settings().getSchool().getName());
        assertEquals("Your school is now Polhemskolan", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // The types are fetched once per country: asked again, they come at once.
        assertEquals("[Gymnasieskola, Grundskola]", schoolTypes().toString());
        settings().setCountry("us");
        List<String> us = schoolTypes();
        waitFor("the types in the US", () -> !us.isEmpty());
        assertEquals("[High school]", us.toString());
    }

    /**
     * Collects type names from the school service callback into a list that is returned at once,
     * filled either already or later depending on when done runs; fail becomes an AssertionError.
     */
    private static List<String> schoolTypes() {
        List<String> names = new ArrayList<>();
        Injecter.school(RuntimeEnvironment.getApplication()).getSchools(new IMLService.Callback<List<SchoolType>>() {
            @Override
            public void done(List<SchoolType> types) {
                for (SchoolType type : types) {
                    names.add(type.getName());
                }
            }

            @Override
            public void fail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        return names;
    }

    @Test
    public void settingsScreen() {
        // Book and school are stored before the screen is built, so their names show as summaries.
        settings().setBook(new Book(13, "Origo 2b"));
        settings().setSchool(new School(101, "Katedralskolan"));
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        // The settings screen uses the framework PreferenceFragment in the platform fragment
        // manager, not the support one, placed at android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Origo 2b", fragment.findPreference("currentBookIdSettingsKey").getSummary());
        assertEquals("Katedralskolan", fragment.findPreference("currentSchoolIdSettingsKey").getSummary());
        // Nothing set country or language here, so these summaries show the values the screen
        // falls back to.
        assertEquals("United States", fragment.findPreference("country").getSummary());
        assertEquals("English", fragment.findPreference("language").getSummary());
        assertEquals("1.5.4.5 (117/52a5a40f)", fragment.findPreference("appVersionSettingsKey").getSummary());

        // Row positions follow the preference order: 0 opens AccountWizard, 1 ChooseSchool, 4 the
        // e-mail dialog, 5 a confirm for clearing data, 6 the environment list.
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        shadowOf(rows).performItemClick(0);
        assertEquals(AccountWizard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(rows).performItemClick(1);
        assertEquals(ChooseSchool.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(rows).performItemClick(5);
        // Row 5 asks for confirmation in an appcompat AlertDialog; the positive button clears
        // saved data, and idling lets the toast appear.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved data cleared.", ShadowToast.getTextOfLatestToast());

        EditTextPreference email = (EditTextPreference) fragment.findPreference("emailSettingsKey");
        // An address without an @ is refused with a toast and nothing is stored; the valid address
        // is then saved.
        enterEmail(rows, email, "anna.example.com");
        assertEquals("That e-mail address is not valid.", ShadowToast.getTextOfLatestToast());
        assertNull(settings().getEmail());
        enterEmail(rows, email, "anna@example.com");
        assertEquals("anna@example.com", settings().getEmail());
    }

    @Test
    public void settingsSwitchTheServerEnvironmentAfterLoggingOut() {
        // Logging in first means that switching the environment has to log out through the account
        // server.
        StartTest.logIn();
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        Preference env = fragment.findPreference("envSettingsKey");

        // The account server does not answer: the log-out fails and the env stays.
        AppSettings.WP_ENV = AppSettings.ENV.STAGE;
        // With WP_ENV set to STAGE the log-out gets no answer, so the error toast shows, API_ENV
        // stays LOCAL and the preference gets no summary.
        chooseEnv(rows, "Stage");
        waitFor("the error", () -> screen.getString(R.string.MessageAnErrorOccurred).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppSettings.ENV.LOCAL, AppSettings.API_ENV);
        assertNull(env.getSummary());

        // Back on LOCAL the log-out succeeds: the user is cleared and the API, wiki and WP
        // environments all move to STAGE.
        AppSettings.WP_ENV = AppSettings.ENV.LOCAL;
        chooseEnv(rows, "Stage");
        waitFor("the switch", () -> "Switched to Stage".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Stage", env.getSummary());
        assertNull(Injecter.account(screen).getUser());
        assertEquals(Arrays.asList(AppSettings.ENV.STAGE, AppSettings.ENV.STAGE, AppSettings.ENV.STAGE),
                Arrays.asList(AppSettings.API_ENV, AppSettings.WIKI_ENV, AppSettings.WP_ENV));

        // The next start applies the stored choice.
        AppSettings.API_ENV = AppSettings.ENV.LOCAL;
        // onStartApp reads the stored choice and overwrites the LOCAL value set just before.
        settings().onStartApp(RuntimeEnvironment.getApplication());
        assertEquals(AppSettings.ENV.STAGE, AppSettings.API_ENV);
    }

    /**
     * Opens the environment ListPreference at row 6 and clicks the entry whose position in
     * setting_env_names_array matches the name, so the test follows the array's order rather than
     * a fixed index.
     */
    private static void chooseEnv(ListView rows, String name) {
        shadowOf(rows).performItemClick(6);
        android.app.AlertDialog choices = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        int index = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.setting_env_names_array)).indexOf(name);
        choices.getListView().performItemClick(null, index, index);
        // ListPreference closes its dialog in a post to the window, which Robolectric's dialog never runs.
        choices.dismiss();
        // Idling runs the work the choice posted to the main looper, such as the log-out and its
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsUseThePreferenceKeys() {
        // The settings service reads and writes the default SharedPreferences under the same keys
        // the preference screen uses.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("emailSettingsKey", "eva@example.com").putString("language", "sv").commit();
        assertEquals("eva@example.com", settings().getEmail());
        // The alias is taken from the e-mail's part before the @.
        assertEquals("eva", settings().getAlias());
        // Country is stored lower-cased, and together with language sv it forms the sv_SE locale.
        settings().setCountry("SE");
        assertEquals("se", prefs.getString("country", null));
        assertEquals(new Locale("sv", "SE"), settings().getLocale());

        // A course built with a wiki id keeps that id through storage.
        settings().setCourse(new Course(1, 100));
        assertEquals(100, settings().getCourse().getWikiId());
        // Integer.MAX_VALUE marks the unknown school; it is still stored under the school key, and
        // resetSchool then clears the choice.
        settings().setSchool(new School(Integer.MAX_VALUE, "My school is not listed"));
        assertTrue(settings().getSchool().isUnknownSchool());
        assertTrue(prefs.contains("currentSchoolIdSettingsKey"));
        settings().resetSchool();
        assertFalse(settings().isSchoolChosen());
    }

    @Test
    public void setBookKeepsBookAndTrackApart() {
        // A plain Book and a WikiCourseTrack are stored apart: setting the track keeps the book,
        // and the full name puts the track first, then an ampersand and the book, with underscores
        // shown as spaces.
        assertFalse(settings().isAnyBookChosen());
        assertTrue(settings().setBook(new Book(11, "Origo 1c")));
        assertNull(settings().getBookWiki());
        assertEquals("Origo 1c", settings().getBookNameFull());

        assertTrue(settings().setBook(new WikiCourseTrack(202, "Matematik_1c_Matematik_5000")));
        assertEquals(202, settings().getBookWiki().getId());
        assertEquals(11, settings().getBook().getId());
        assertEquals("Matematik 1c Matematik 5000 & Origo 1c", settings().getBookNameFull());

        // Resetting one leaves the other's name; with both reset no book counts as chosen and the
        // full name is null.
        settings().resetBook();
        assertEquals("Matematik 1c Matematik 5000", settings().getBookNameFull());
        settings().resetBookWiki();
        assertFalse(settings().isAnyBookChosen());
        assertNull(settings().getBookNameFull());
    }

    @Test
    public void schoolFilterKeepsTheUnknownSchool() {
        // The unknown school comes first; matching ignores case, looks for the text anywhere in
        // the name, and keeps that row in each case below, so a miss leaves a count of 1.
        SchoolListAdapter adapter = new SchoolListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new School(Integer.MAX_VALUE, "My school is not listed"), new School(101, "Katedralskolan"),
                new School(102, "Polhemskolan"), new School(201, "Västerskolan")));
        adapter.getFilter().filter("HEM");
        waitFor("one school", () -> adapter.getCount() == 2);
        assertEquals("Polhemskolan", ((School) adapter.getItem(1)).getName());
        adapter.getFilter().filter("lincoln");
        waitFor("no school", () -> adapter.getCount() == 1);
        assertTrue(((School) adapter.getItem(0)).isUnknownSchool());
        adapter.getFilter().filter("skolan");
        waitFor("all schools", () -> adapter.getCount() == 4);
        // The text is matched as typed, not as a pattern.
        adapter.getFilter().filter("skolan(");
        waitFor("no school", () -> adapter.getCount() == 1);
        adapter.getFilter().filter("skolan");
        waitFor("all schools", () -> adapter.getCount() == 4);
        // A dot is taken literally as well, so it matches no school name.
        adapter.getFilter().filter("p.lhem");
        waitFor("no school", () -> adapter.getCount() == 1);
    }

    /**
     * Row 4 opens the EditTextPreference dialog; the text goes into its EditText, and the positive
     * button of the framework AlertDialog submits it before idling runs the follow-up work.
     */
    private static void enterEmail(ListView rows, EditTextPreference email, String text) {
        shadowOf(rows).performItemClick(4);
        email.getEditText().setText(text);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
