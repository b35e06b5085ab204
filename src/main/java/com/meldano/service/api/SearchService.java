/*
 * Runs a debounced search suggestion across the wiki and solution services and merges their
 * answers into one list. Each call cancels the pending timer and schedules a new task 750 ms
 * later. That task queries both services and counts the search in shared preferences. The timer,
 * result list and both completion flags are static, so all instances share one search in flight.
 * The callback receives the growing list each time a service answers, with true once both have
 * answered.
 */
package com.meldano.service.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldano.model.ISearchResult;
import com.meldano.model.Solution;
import com.meldano.model.wiki.WikiSearchSuggestion;
import com.meldano.service.IMLService;
import com.meldano.service.ISearchService;
import com.meldano.service.ISolutionService;
import com.meldano.service.IWikiService;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SearchService extends NetworkService implements ISearchService {
    private static Timer timer;
    /**
     * Each flag is set when its service has answered, whether by success or failure, and both are
     * reset for every new query.
     */
    private static boolean wikiDone, solutionDone;
    private static List<ISearchResult> results;
    
    private IWikiService mWikiService;
    private ISolutionService mSolutionService;

    public SearchService(Context context) {
        super(context);
    }

    /***************************************
     * Public Interface
     ***************************************/

    public ISearchService searchSuggestion(String term, final IMLService.Callback2<List<ISearchResult>, Boolean> callback) {
        // Wraps a single term as the "name" parameter.
        return searchSuggestion(new HashMap<String, String>() {{ put("name", term); }}, callback);
    }

    public ISearchService searchSuggestion(final Map<String, String> params, final IMLService.Callback2<List<ISearchResult>, Boolean> callback) {
        // Cleared for the new query before scheduling. Answers that come once a newer query has
        // replaced this list are dropped.
        final List<ISearchResult> queryResults = results = new ArrayList<>();
        wikiDone = false;
        solutionDone = false;
        // Debounce window in milliseconds. Typing "a" and then "ab" within 750 ms cancels the
        // first task, so only "ab" is sent and counted once.
        int delay = 750;

        if (timer != null) {
            // Timer.cancel drops a task that has not run yet; a task already running keeps going,
            // and its answers are then dropped by the identity check on results.
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getWikiService().searchSuggestion(params, new IMLService.Callback<List<WikiSearchSuggestion>>() {
                    @Override
                    public void done(List<WikiSearchSuggestion> newResults) {
                        if (results != queryResults) {
                            return;
                        }
                        wikiDone = true;
                        results.addAll(newResults);
                        // Example: the wiki answers first with 3 items, so the callback gets 3
                        // items and false. The solutions then add 2, and the callback gets the
                        // same list with 5 items and true.
                        callback.done(results, wikiDone && solutionDone);
                    }

                    @Override
                    public void fail(Throwable t) {
                        if (results != queryResults) {
                            return;
                        }
                        wikiDone = true;
                        // A failure still marks this side as finished, so a later success from the
                        // other service reports true.
                        callback.fail(t);
                    }
                });

                getSolutionService().searchSuggestion(params, new IMLService.Callback<List<Solution>>() {
                    @Override
                    public void done(List<Solution> newResults) {
                        if (results != queryResults) {
                            return;
                        }
                        solutionDone = true;
                        results.addAll(newResults);
                        callback.done(results, wikiDone && solutionDone);
                    }

                    @Override
                    public void fail(Throwable t) {
                        if (results != queryResults) {
                            return;
                        }
                        solutionDone = true;
                        callback.fail(t);
                    }
                });

                // Runs once per task that fires, right after both requests are started, so
                // cancelled queries are not counted.
                incrementNumberOfSearches();
            }
        }, delay);

        return this;
    }

    /**
     * Only the pending timer is cancelled; requests already started still deliver, since results
     * still points at their list.
     */
    public ISearchService cancelSearchSuggestion() {
        if (timer != null) {
            timer.cancel();
        }

        return this;
    }

    /***************************************
     * Search History
     ***************************************/

    public int getNumberOfSearches() {
        // Defaults to 0 when nothing has been stored yet.
        return getPreferences().getInt(Keys.STORAGE_NUMBER_OF_SEARCHES, 0);
    }

    private void incrementNumberOfSearches() {
        int count = getNumberOfSearches() + 1;
        // Reads the count, adds one and writes it back with apply.
        getPreferences().edit().putInt(Keys.STORAGE_NUMBER_OF_SEARCHES, count).apply();
    }

    public List<ISearchResult> getSearchHistory() {
        return new ArrayList<>();
    }

    public void addSearchHistory(final ISearchResult result) {
    }

    /***************************************
     * Other
     ***************************************/

    private IWikiService getWikiService() {
        if (mWikiService == null) {
            mWikiService = Injecter.wiki();
        }

        return mWikiService;
    }

    private ISolutionService getSolutionService() {
        if (mSolutionService == null) {
            mSolutionService = Injecter.solutions(getContext());
        }

        return mSolutionService;
    }

    private SharedPreferences getPreferences() {
        // Looked up on each call rather than kept in a field.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /***************************************
     * Inner Classes
     ***************************************/

    private class Keys {
        private static final String STORAGE_SEARCH_HISTORY = "search-historyLocal";
        private static final String STORAGE_NUMBER_OF_SEARCHES = "number-of-searches";
    }
}
