/*
 * Fetches solutions, search results and search suggestions from the backend through a Retrofit
 * interface and delivers them to callbacks asynchronously. A solution request first checks a small
 * in-memory cache, which it reuses only for solutions that already have a PDF. On a miss it
 * downloads the solution and lets the asset service prepare it. It then records the solution in
 * local history, bumps a persisted load counter, fills the session course track and book if they
 * are still unset, and attaches the next ad before caching and returning it. Searches strip
 * newlines, fall back to the book in settings and report empty versus non-empty results to
 * analytics.
 */
package com.meldano.service.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.meldano.R;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Asset;
import com.meldano.model.Book;
import com.meldano.model.CourseTrack;
import com.meldano.model.HistoryItem;
import com.meldano.model.Solution;
import com.meldano.model.ad.Ad;
import com.meldano.service.IAdService;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.ILocalHistoryService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.service.ISolutionService;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class SolutionService extends NetworkService implements ISolutionService {

    protected static final String TAG = SolutionService.class.getName();
    /**
     * Upper bound on cached solutions; once this many are held, cache() removes one entry before
     * appending.
     */
    private static final int CACHE_MAX_ITEMS = 5;

    /**
     * Keyed by solution id and static, so every instance shares it, yet each constructor replaces
     * it with an empty array and clearCache() sets it to null; getSolutionCache() recreates it on
     * demand.
     */
    private static SparseArray<Solution> mCacheSolution;
    private ILocalHistoryService mHistoryService;
    private ISettingsService mSettings;
    private IAnalyticsService mAnalytics;
    private IAdService mAdService;

    public SolutionService(Context context) {
        super(context);
        mCacheSolution = new SparseArray<>();
    }

    /**
     * Clears the base class cache and drops the solution cache, so the next lookup through
     * getSolutionCache() starts from a new empty array.
     */
    @Override
    public void clearCache() {
        super.clearCache();
        if (mCacheSolution != null) {
            mCacheSolution.clear();
            mCacheSolution = null;
        }
    }

    /**
     * Uses the license key stored in settings and requests the solution with the premium-skip flag
     * off.
     */
    @Override
    public ISolutionService getSolution(int solutionId, IMLService.Callback<Solution> callback) {
        return getSolution(solutionId, getSettings().getLicenseKey(), callback);
    }

    /**
     * Uses the caller's license key with the premium-skip flag off.
     */
    @Override
    public ISolutionService getSolution(int solutionId, final String licenseKey, final IMLService.Callback<Solution> callback) {
        return getSolution(solutionId, licenseKey, false, callback);
    }

    /**
     * Takes the license key from settings and forwards isRealSolution, which reaches the server as
     * the skip-asset-premium query value.
     */
    @Override
    public ISolutionService getSolution(int solutionId, boolean isRealSolution, final IMLService.Callback<Solution> callback) {
        return getSolution(solutionId, getSettings().getLicenseKey(), isRealSolution, callback);
    }

    /**
     * Shared core of all getSolution overloads. It returns at once and reports through callback,
     * either synchronously from the cache or later from the network chain.
     */
    private ISolutionService getSolution(int solutionId, final String licenseKey, boolean isRealSolution, final IMLService.Callback<Solution> callback) {

        Solution cachedSolution = getCache(solutionId);
        // A cached entry is reused only when it carries an asset whose PDF is non-null; otherwise
        // the solution is fetched again even though it is cached.
        if ((cachedSolution != null) && (cachedSolution.getAsset() != null ? cachedSolution.getAsset().getPdf() : null) != null) {
            callback.done(cachedSolution);
            return this;
        }

        // The device id is sent as the who query parameter.
        String who = getSettings().getUniqueDeviceId();
        Call<Solution> get = getService(IApi.class).getSolution(solutionId, licenseKey, isRealSolution, who);
        enqueue(get, new IDefaultCallback<Solution>() {
            @Override
            public void done(Solution fetched) {
                // A solution without an asset is not returned; it is reported as a failure with
                // the no-assets error code and the could-not-fetch message.
                if (fetched.hasAsset()) {
                    // The asset service prepares the fetched solution and passes back the object
                    // used from here on; its failure is forwarded unchanged.
                    Injecter.assets(getContext()).prepare(fetched, new IMLService.Callback<Solution>() {
                        @Override
                        public void done(final Solution solution) {
                            // History is written with an empty callback, so a failure there does
                            // not stop delivery.
                            getHistoryService().addHistory(new HistoryItem(solution), new IMLService.EmptyCallback<>());
                            incrementNumberOfSolutionsLoaded();

                            Asset asset = solution.getAsset();
                            // Only PDF assets seed the session: course track and book are copied
                            // from the solution when settings have none, and an existing choice is
                            // never overwritten.
                            if (asset != null && asset.isTypePdf()) {
                                CourseTrack sessionCourse = getSettings().getCourseTrack(),
                                            solutionCourse = solution.getCourseTrack();

                                if (sessionCourse == null && solutionCourse != null) {
                                    getSettings().setCourseTrack(solutionCourse);
                                }

                                Book sessionBook = getSettings().getBook(),
                                     solutionBook = solution.getBook();

                                if (sessionBook == null && solutionBook != null) {
                                    getSettings().setBook(solutionBook);
                                }
                            }

                            // Blocked solutions and ones already carrying an ad skip the ad
                            // request. For the rest, all three ad outcomes (ad, skip, failure)
                            // still cache and deliver the solution, so an ad problem never fails
                            // the request.
                            if (solution.isBlocked() == false && solution.hasAd() == false) {
                                getAdService().getNextAd(new IAdService.GetNextAd() {
                                    @Override
                                    public void done(Ad ad) {
                                        solution.setAd(ad);
                                        SolutionService.this.cache(solution);
                                        callback.done(solution);
                                    }

                                    @Override
                                    public void skip() {
                                        SolutionService.this.cache(solution);
                                        callback.done(solution);
                                    }

                                    @Override
                                    public void fail(Throwable e) {
                                        SolutionService.this.cache(solution);
                                        callback.done(solution);
                                    }
                                });
                            } else {
                                // cache() ignores blocked solutions, so a blocked one is delivered
                                // but not cached.
                                SolutionService.this.cache(solution);
                                callback.done(solution);
                            }
                        }

                        @Override
                        public void fail(Throwable e) {
                            callback.fail(e);
                        }
                    });
                } else {
                    callback.fail(new MLException(ErrorCode.SHOW_SOLUTION_NO_ASSETS).setResId(R.string.MessageCouldNotFetchTask));
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });

        return this;
    }

    /**
     * Scopes the search to the book chosen in settings, or to -1 when none is set.
     */
    @Override
    public ISolutionService search(final String searchTerm, final IMLService.Callback<List<Solution>> callback) {

        Book book = getSettings().getBook();
        int bookId = book != null ? book.getId() : -1;

        return search(searchTerm, bookId, callback);
    }

    @Override
    public ISolutionService search(final String searchTerm, int bookId, final IMLService.Callback<List<Solution>> callback) {

        // A null term throws at once instead of reaching the callback.
        if (searchTerm == null)
            throw new NullPointerException(TAG + " searchTerm cannot be null");

        // Newlines are removed before trimming, e.g. " 3.14" followed by a newline becomes "3.14";
        // this cleaned term is also what analytics records.
        String term = searchTerm.replaceAll("\\n", "").trim();

        Call<List<Solution>> search = getService(IApi.class)
                .search(bookId, term);

        enqueue(search, new IDefaultCallback<List<Solution>>() {
            @Override
            public void done(List<Solution> list) {
                // An empty result list is reported as a mistaken search, and any hit as a
                // completed one.
                if (list.isEmpty()) {
                    getAnalytics().searchMistaken(term);
                } else {
                    getAnalytics().searchDone(term);
                }

                callback.done(list);
            }

            @Override
            public void fail(Throwable e) {
                // Network errors are wrapped with the failed-search-result message.
                callback.fail(new MLException(e).setResId(R.string.MessageFailedToFetchSearchResult));
            }
        });

        return this;
    }

    @Override
    public ISolutionService searchSuggestion(final String term, final IMLService.Callback<List<Solution>> callback) {
        // Without a selected book the callback gets an empty list and no request is made.
        Book book = getSettings().getBook();
        if (book == null) {
            callback.done(new ArrayList<Solution>());
            return this;
        }

        return searchSuggestion(term, book.getId(), callback);
    }

    @Override
    public ISolutionService searchSuggestion(final String term, final int bookId, final IMLService.Callback<List<Solution>> callback) {
        // Packs term and book id into a filter map (an anonymous HashMap subclass), so the
        // map-based overload does the cleaning and the country handling.
        return searchSuggestion(new HashMap<String, String>() {{
            put("name", term);
            put("bookId", bookId + "");
        }}, callback);
    }

    @Override
    public ISolutionService searchSuggestion(Map<String, String> filter, final IMLService.Callback<List<Solution>> callback) {

        // A null filter yields an empty list without a request.
        if (filter == null) {
            callback.done(new ArrayList<Solution>());
            return this;
        }

        String term = "";
        String page = "";

        if (filter.containsKey("name")) {
            term = filter.get("name");
            if (TextUtils.isEmpty(term) == false) {
                term = term.replaceAll("\\n", "").trim();
                // For the US the term is sent as the page instead of the name.
                if ("us".equals(getSettings().getCountry())) {
                    page = term;
                    term = "";
                }
            }
        }

        // An explicit page entry overrides any page derived from the name. For example, with
        // country us, name 12 and page 4, the request sends page 4 and an empty name.
        if (filter.containsKey("page")) {
            page = filter.get("page");
            if (TextUtils.isEmpty(page) == false) {
                page = page.replaceAll("\\n", "").trim();
            }
        }

        String bookId = "";

        if (filter.containsKey("bookId")) {
            bookId = filter.get("bookId");
            if (TextUtils.isEmpty(bookId) == false) {
                bookId = bookId.replaceAll("\\n", "").trim();
            }
        }

        // When the filter has no usable book id, the book from settings is used; if there is none,
        // the request goes out with an empty bookId.
        if (TextUtils.isEmpty(bookId)) {
            Book book = getSettings().getBook();
            if (book != null) {
                bookId = "" + book.getId();
            }
        }

        // Captured for the callback. It is empty for US searches or when no name was given, and in
        // that case no analytics event is sent.
        final String name = term;

        IApi api = getService(IApi.class);
        Call<List<Solution>> call = api.searchSuggestion(bookId, term, page);
        enqueue(call, new IDefaultCallback<List<Solution>>() {
            @Override
            public void done(List<Solution> result) {
                if (TextUtils.isEmpty(name) == false) {
                    if (result.isEmpty()) {
                        getAnalytics().searchMistaken(name);
                    } else {
                        getAnalytics().searchDone(name);
                    }
                }

                callback.done(result);
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(new MLException(e).setResId(R.string.MessageFailedToFetchSearchResult));
            }
        });

        return this;
    }

    /**
     * Persisted across launches in the default shared preferences; it reads 0 until the first
     * solution is loaded.
     */
    @Override
    public int getNumberOfSolutionsLoaded() {
        return getPreferences().getInt(Keys.STORAGE_NUMBER_OF_SOLUTIONS_LOADED, 0);
    }

    /**
     * Read-then-write with asynchronous apply. Each successful network fetch adds one; a cache hit
     * adds nothing.
     */
    private void incrementNumberOfSolutionsLoaded() {
        int n = getNumberOfSolutionsLoaded();
        n++;

        getPreferences()
                .edit()
                .putInt(Keys.STORAGE_NUMBER_OF_SOLUTIONS_LOADED, n)
                .apply();
    }

    /**
     * Caches only non-null, non-blocked solutions. When five are held, the last index is removed
     * first; SparseArray keeps keys sorted, so that is the largest id, e.g. holding 3, 8, 9, 12,
     * 20 and caching 5 drops 20.
     */
    private void cache(Solution solution) {
        if (solution != null && solution.isBlocked() == false) {
            SparseArray<Solution> array = getSolutionCache();
            if (array.size() >= CACHE_MAX_ITEMS) {
                array.delete(array.keyAt(array.size() - 1));
            }
            getSolutionCache().append(solution.getId(), solution);
        }
    }

    /**
     * Returns null on a miss.
     */
    private Solution getCache(int id) {
        return getSolutionCache().get(id, null);
    }

    private SparseArray<Solution> getSolutionCache() {
        if (mCacheSolution == null) {
            mCacheSolution = new SparseArray<>();
        }
        return mCacheSolution;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Resolved from Injecter on first use and then reused; the analytics, ad and history accessors
     * below follow the same lazy pattern.
     */
    @Override
    protected ISettingsService getSettings() {
        if (mSettings == null) {
            mSettings = Injecter.settings(getContext());
        }
        return mSettings;
    }

    protected IAnalyticsService getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = Injecter.analytics(getContext());
        }
        return mAnalytics;
    }

    private IAdService getAdService() {
        if (mAdService == null) {
            mAdService = Injecter.ad(getContext());
        }
        return mAdService;
    }

    private ILocalHistoryService getHistoryService() {
        if (mHistoryService == null) {
            mHistoryService = Injecter.historyLocal(getContext());
        }
        return mHistoryService;
    }

    private class Keys {
        private static final String STORAGE_NUMBER_OF_SOLUTIONS_LOADED = "number-of-solutions-loaded";
    }

    /**
     * Retrofit endpoint declarations. getSolution's skipAssetPremium is fed from isRealSolution,
     * and search sends the book id under the id query name.
     */
    interface IApi {
        @GET("/solution/{id}")
        Call<Solution> getSolution(@Path("id") int id, @Query("key") String key,
                                   @Query("skip-asset-premium") boolean skipAssetPremium,
                                   @Query("who") String who);

        @GET("/solution/search")
        Call<List<Solution>> search(@Query("id") int id, @Query("name") String name);

        @GET("/solution/search/suggestion")
        Call<List<Solution>> searchSuggestion(@Query("bookId") String bookId, @Query("name") String name,
                                              @Query("page") String page);
    }

}
