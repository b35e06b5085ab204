/*
 * Checks under Robolectric that SharedPreferenceService keeps values put under different group
 * names apart. It covers existence checks, removing one key, removing a whole group, and the
 * integer entries stored beside them. The getAll helper turns the callback-style group read into a
 * plain list that the assertions can compare.
 */
package com.meldano.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldano.service.IMLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedPreferenceServiceTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own service
     * over the Robolectric application context.
     */
    private final SharedPreferenceService store = new SharedPreferenceService(RuntimeEnvironment.getApplication());

    @Test
    public void groupedStoreKeepsGroupsApart() {
        store.put("solution-1", "{\"id\":1}", "bookmarks-7");
        store.put("solution-2", "{\"id\":2}", "bookmarks-7");
        store.put("solution-3", "{\"id\":3}", "bookmarks-8");
        assertTrue(store.exist("solution-1"));
        assertFalse(store.exist("solution-4"));
        // The values are compared as sets, so the test does not depend on getAll returning values
        // in the order they were put.
        assertEquals(new HashSet<>(Arrays.asList("{\"id\":1}", "{\"id\":2}")), new HashSet<>(getAll("bookmarks-7")));
        assertEquals(Collections.singletonList("{\"id\":3}"), getAll("bookmarks-8"));

        // EmptyCallback ignores the outcome, so the next assertion needs the removal to have taken
        // effect by the time remove returns.
        store.remove("solution-1", new IMLService.EmptyCallback<>());
        assertFalse(store.exist("solution-1"));
        assertEquals(Collections.singletonList("{\"id\":2}"), getAll("bookmarks-7"));

        // Only solution-2 is left in bookmarks-7 at this point, and the assertion below checks
        // that bookmarks-8 keeps solution-3.
        store.removeAll("bookmarks-7", new IMLService.EmptyCallback<>());
        assertTrue(getAll("bookmarks-7").isEmpty());
        assertEquals(Collections.singletonList("{\"id\":3}"), getAll("bookmarks-8"));

        // An unset integer key only has to read as zero or below, so the test does not fix which
        // default getInt returns.
        assertTrue(store.getInt("lastPostTime") <= 0);
        store.put("lastPostTime", 42);
        assertEquals(42, store.getInt("lastPostTime"));
    }

    /**
     * The list is returned right after getAll, so this helper relies on the callback running
     * before getAll returns. Any fail turns into a test failure instead of an empty list.
     */
    private List<String> getAll(String group) {
        final List<String> values = new ArrayList<>();
        store.getAll(group, new IMLService.Callback<List<String>>() {
            @Override
            public void done(List<String> result) {
                values.addAll(result);
            }

            @Override
            public void fail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        return values;
    }
}
