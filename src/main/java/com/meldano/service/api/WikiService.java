/*
 * Acts as the client for the wiki backend's HTTP API. Most public methods get the Retrofit IApi
 * proxy from getService, enqueue one call through the NetworkService base, and pass the unwrapped
 * result or the error to the caller's Callback. The selected course and book are read from the
 * settings service. chooseBookByLegacyId can write a new book back to it, and the
 * search-suggestion filter uses it to pick among duplicate results. Session work is chained:
 * refreshSession asks the account service for the user and then logs in with that user's token,
 * and addHistory uses it to retry once after a failure. Host, path, browse URL, basic-auth values,
 * default query parameters and cookies all depend on AppSettings' environment switches and the
 * country code.
 */
package com.meldano.service.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldano.R;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.model.HistoryItem;
import com.meldano.model.Model;
import com.meldano.model.Result;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiArticleSubject;
import com.meldano.model.wiki.WikiCourse;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.model.wiki.WikiPremiumResult;
import com.meldano.model.wiki.WikiResponse;
import com.meldano.model.wiki.WikiResponseArray;
import com.meldano.model.wiki.WikiResult;
import com.meldano.model.wiki.WikiSearchSuggestion;
import com.meldano.model.wordpress.WP_User;
import com.meldano.service.IAccountService;
import com.meldano.service.IHistoryService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.service.IWikiService;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Wiki API service.
 */
public class WikiService extends NetworkService implements IWikiService, IHistoryService {
    protected static final String TAG = WikiService.class.getName();

    /**
     * Set lazily by getSettings() on first use, so read it through that getter rather than
     * directly.
     */
    private ISettingsService mSettings;
    /**
     * Set lazily by getAccountService(); it is used only by refreshSession.
     */
    private IAccountService mAccountService;

    public WikiService() {
        super();
    }

    /**
     * The Context given here is what getSettings() and getAccountService() later pass to Injecter
     * through getContext().
     */
    public WikiService(Context context) {
        super(context);
    }

    /**
     * Get a list of all available courses.
     */
    @Override
    public IWikiService getCourses(final Callback<List<WikiCourse>> callback) {
        // The course pages are handed on unchanged; an empty list from the server reaches the
        // caller as an empty list.
        enqueue(getService(IApi.class).getCourses(), new IDefaultCallback<WikiResponse<WikiCourse>>() {
            @Override
            public void done(WikiResponse<WikiCourse> wikiResponse) {
                callback.done(wikiResponse.getPages());
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    @Override
    public IWikiService searchSuggestion(final String searchTerm, final Callback<List<WikiSearchSuggestion>> callback) {
        // Wraps the term in a one-entry map under "name", the only key the map overload reads, so
        // both overloads share the same checks and filtering.
        return searchSuggestion(new HashMap<String, String>(){{ put("name", searchTerm); }}, callback);
    }

    /**
     * Search suggestions for the term stored under the "name" key, filtered by the selected book.
     */
    @Override
    public IWikiService searchSuggestion(Map<String, String> requestParams, final Callback<List<WikiSearchSuggestion>> callback) {
        // With no parameters no request is made, and the caller gets an empty list right away
        // instead of a failure.
        if (requestParams == null) {
            callback.done(new ArrayList<WikiSearchSuggestion>());
            return this;
        }

        String searchTerm = null;
        if (requestParams.containsKey("name"))
            searchTerm = requestParams.get("name");

        // TextUtils.isEmpty is true for both null and "", so a missing "name" key and a blank term
        // also end with an empty list and no network call.
        if (TextUtils.isEmpty(searchTerm)) {
            callback.done(new ArrayList<WikiSearchSuggestion>());
            return this;
        }

        // The namespace is stripped before sending, so the term goes to the server as mlquery
        // without it.
        searchTerm = WikiArticle.stripNamespace(searchTerm);

        enqueue(getService(IApi.class).searchSuggestion(searchTerm), new IDefaultCallback<WikiResponseArray<WikiSearchSuggestion>>() {
            @Override
            public void done(WikiResponseArray<WikiSearchSuggestion> wikiResponse) {
                // The raw suggestions pass through the duplicate filter, which edits the
                // response's list in place and returns that same list.
                List<WikiSearchSuggestion> filtered = filterSearchResultByCourse(wikiResponse.getPages());
                callback.done(filtered);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });

        return this;
    }

    /**
     * Load the article by provided title.
     */
    @Override
    public IWikiService getArticle(final String title, final Callback<WikiArticle> callback) {
        // Sends the title as mltitle. An empty page list fails with a WIKI_MISSING_ARTICLE
        // MLException, and otherwise only the first page is delivered, so any further pages are
        // ignored.
        enqueue(getService(IApi.class).getArticle(title), new IDefaultCallback<WikiResponse<WikiArticle>>() {
            @Override
            public void done(WikiResponse<WikiArticle> wikiResponse) {
                if (wikiResponse.getPages().size() < 1)
                    callback.fail(new MLException("No article in response data", ErrorCode.WIKI_MISSING_ARTICLE).setResId(R.string.MessageAnErrorOccurred));
                else
                    callback.done(wikiResponse.getPages().get(0));
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Load the article by provided page id.
     */
    @Override
    public IWikiService getArticle(int pageId, final Callback<WikiArticle> callback) {
        // Same flow as the title overload, except the id is sent as mlpageid.
        enqueue(getService(IApi.class).getArticle(pageId), new IDefaultCallback<WikiResponse<WikiArticle>>() {
            @Override
            public void done(WikiResponse<WikiArticle> wikiResponse) {
                if (wikiResponse.getPages().size() < 1)
                    callback.fail(new MLException("No article in response data", ErrorCode.WIKI_MISSING_ARTICLE).setResId(R.string.MessageAnErrorOccurred));
                else
                    callback.done(wikiResponse.getPages().get(0));
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Load the article by provided page id, but starting test nav with its first exercise.
     */
    @Override
    public IWikiService getArticleForTest(int pageId, final Callback<WikiArticle> callback) {
        // The endpoint adds mlnavorder=test-first. The empty-response check and first-page rule
        // are the same as in getArticle.
        enqueue(getService(IApi.class).getArticleForTest(pageId), new IDefaultCallback<WikiResponse<WikiArticle>>() {
            @Override
            public void done(WikiResponse<WikiArticle> wikiResponse) {
                if (wikiResponse.getPages().size() < 1)
                    callback.fail(new MLException("No article in response data", ErrorCode.WIKI_MISSING_ARTICLE).setResId(R.string.MessageAnErrorOccurred));
                else
                    callback.done(wikiResponse.getPages().get(0));
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Load the article by provided title, but starting test nav with its first exercise.
     */
    @Override
    public IWikiService getArticleForTestByTitle(String title, final Callback<WikiArticle> callback) {
        // Title-based counterpart of getArticleForTest, with the title sent as mltitle and the
        // same empty-response failure.
        enqueue(getService(IApi.class).getArticleForTestByTitle(title), new IDefaultCallback<WikiResponse<WikiArticle>>() {
            @Override
            public void done(WikiResponse<WikiArticle> wikiResponse) {
                if (wikiResponse.getPages().size() < 1)
                    callback.fail(new MLException("No article in response data", ErrorCode.WIKI_MISSING_ARTICLE).setResId(R.string.MessageAnErrorOccurred));
                else
                    callback.done(wikiResponse.getPages().get(0));
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Get the list of tracks of the currently selected course.
     */
    @Override
    public IWikiService getCourseTracks(final Callback<List<WikiCourseTrack>> callback) {
        Course course = getSettings().getCourse();
        // The course's wiki page id is sent. When no course is selected, -1 is still sent, and
        // the server's answer for it is passed through unchanged.
        int courseId = course != null ? course.getWikiId() : -1;
        enqueue(getService(IApi.class).getCourseTracks(courseId), new IDefaultCallback<WikiResponse<WikiCourseTrack>>() {
            @Override
            public void done(WikiResponse<WikiCourseTrack> wikiResponse) {
                callback.done(wikiResponse.getPages());
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Load the course track for a course by id.
     */
    @Override
    public IWikiService getCourseTracks(int courseId, final Callback<List<WikiCourseTrack>> callback) {
        // Unlike the no-argument overload, this does not read the selected course; the given id is
        // sent as trpageid exactly as passed.
        enqueue(getService(IApi.class).getCourseTracks(courseId), new IDefaultCallback<WikiResponse<WikiCourseTrack>>() {
            @Override
            public void done(WikiResponse<WikiCourseTrack> wikiResponse) {
                callback.done(wikiResponse.getPages());
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Authenticates the current user, to get a new logged-in Session.
     */
    @Override
    public IWikiService refreshSession(final Callback<Void> callback) {
        // Two steps, in order: fetch the stored user from the account service, then log in with
        // that user's id, login and token. A null user fails with SESSION_REFRESH_MISSING_USER,
        // and any error from either step is passed to the caller unchanged.
        getAccountService().getUser(new Callback<WP_User>() {
            @Override
            public void done(WP_User wpUser) {
                if (wpUser == null) {
                    callback.fail(new MLException("No user found", ErrorCode.SESSION_REFRESH_MISSING_USER).setResId(R.string.MessageAnErrorOccurred));
                } else {
                    loginByWPUser(wpUser, new Callback<Void>() {
                        @Override
                        public void done(Void aVoid) {
                            callback.done(aVoid);
                        }

                        @Override
                        public void fail(Throwable error) {
                            callback.fail(error);
                        }
                    });
                }
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });

        return this;
    }

    /**
     * Logout from the backend - clear session locally and in the backend.
     */
    @Override
    public IWikiService logout(final Callback<Void> callback) {
        // Never reports failure: on success and on error alike, the cache and cookies are cleared
        // locally and done(null) is called, so callers can't tell whether the server-side logout
        // worked.
        enqueue(getService(IApi.class).logout(), new IDefaultCallback<WikiResult>() {
            @Override
            public void done(WikiResult data) {
                clearLocalSession();
                callback.done(null);
            }

            @Override
            public void fail(Throwable error) {
                clearLocalSession();
                callback.done(null);
            }
        });

        return this;
    }

    /**
     * Check if the premium session is still valid and holds a token.
     */
    @Override
    public IWikiService checkPremiumSession(final Callback<Void> callback) {
        // The success flag is checked before the token, so a failed result with no token still
        // reports 4200, not 4210. Only a successful result holding a token calls done(null).
        enqueue(getService(IApi.class).premiumCheck(), new IDefaultCallback<WikiPremiumResult>() {
            @Override
            public void done(WikiPremiumResult wikiPremiumResult) {
                if (! wikiPremiumResult.getSuccess()) {
                    callback.fail(new MLException(4200));
                } else if (! wikiPremiumResult.hasToken()) {
                    callback.fail(new MLException(4210));
                } else {
                    callback.done(null);
                }
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });

        return this;
    }

    /**
     * Sends id, login and token as mluserid, mlusername and mltoken. The returned user is
     * discarded, and the caller only learns whether the call succeeded.
     */
    private void loginByWPUser(WP_User wpUser, final Callback<Void> callback) {
        enqueue(getService(IApi.class).loginWithToken(wpUser.getId(), wpUser.getLogin(), wpUser.getToken()), new IDefaultCallback<WikiResponse<WP_User>>() {
            @Override
            public void done(WikiResponse<WP_User> userWikiResponse) {
                callback.done(null);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
    }

    @Override
    public IWikiService chooseBookByLegacyId(int legacyBookId) {
        // Fire-and-forget form: the no-op callback means the caller gets no signal when the
        // selection finishes or is skipped.
        return chooseBookByLegacyId(legacyBookId, new ISimpleCallback() {
            @Override
            public void done() {}
        });
    }

    /**
     * Choose a book by legacy id.
     */
    @Override
    public IWikiService chooseBookByLegacyId(int legacyBookId, final ISimpleCallback callback) {
        // Every path of this method ends in exactly one callback.done(), and fail is never called;
        // errors from the book lookup or the track request are swallowed. An invalid legacy id
        // ends at once, with no lookup.
        if (Model.isNotValidId(legacyBookId)) {
            callback.done();
            return this;
        }

        // The legacy id is first mapped to a Book through the course service, since only the Book
        // carries the wiki id that is matched against the tracks.
        Injecter.course().getBook(legacyBookId, new IMLService.Callback<Book>() {
            @Override
            public void done(Book book) {
                if (book == null) {
                    // the legacy id is unknown, so nothing is selected
                    callback.done();
                    return;
                }

                // A known book without a valid wiki id clears the stored wiki book, so an earlier
                // selection doesn't linger.
                if (Model.isNotValidId(book.getWikiId())) {
                    getSettings().resetBookWiki();
                    callback.done();
                    return;
                }

                Course course = getSettings().getCourse();

                // Tracks can only be fetched for a selected course whose wiki id is at least 1;
                // otherwise the stored book stays as it was and done() is called below.
                if(course != null && course.getWikiId() >= 1) {
                    enqueue(getService(IApi.class).getCourseTracks(course.getWikiId()), new IDefaultCallback<WikiResponse<WikiCourseTrack>>() {
                        @Override
                        public void done(WikiResponse<WikiCourseTrack> wikiResponse) {
                            // The first track whose id equals the book's wiki id is stored as the
                            // selected book. If no track matches, settings are left untouched and
                            // done() is still called.
                            for (WikiCourseTrack track : wikiResponse.getPages()) {
                                if (track.getId() == book.getWikiId()) {
                                    getSettings().setBook(track);
                                    break;
                                }
                            }
                            callback.done();
                        }

                        @Override
                        public void fail(Throwable error) {
                            // A failed track request is treated like "no match": nothing changes
                            // and the caller still gets done().
                            callback.done();
                        }
                    });

                    return;
                }

                callback.done();
            }

            @Override
            public void fail(Throwable error) {
                callback.done();
            }
        });

        return this;
    }

    /**
     * Add an article to history.
     * @param item  the history item to add to history
     * @return IHistoryService
     */
    @Override
    public IHistoryService addHistory(HistoryItem item) {
        // EmptyCallback ignores the outcome, so a failed history entry goes unnoticed by this
        // overload's caller.
        return addHistory(item, new EmptyCallback());
    }

    /**
     * Add an article to history.
     * @param item     the history item to add to history
     * @param callback notified when the history entry was added or failed
     * @return IHistoryService
     */
    @Override
    public IHistoryService addHistory(final HistoryItem item, final Callback<Void> callback) {
        return addHistory(item, false, callback);
    }

    /**
     * The isRetry flag limits recovery to one attempt. A first failure triggers a session refresh
     * and a second call with isRetry true; a failure on that second call goes straight to the
     * caller.
     */
    private IHistoryService addHistory(final HistoryItem item, final boolean isRetry, final Callback<Void> callback) {
        // The item's primary key value is the identifier sent to the server, along with a fixed
        // mltype value.
        String identifier = item.getPrimaryKeyValue();

        enqueue(getService(IApi.class).addHistory(identifier, "nav-printsol"), new IDefaultCallback<Result>() {
            @Override
            public void done(Result data) {
                callback.done(null);
            }

            @Override
            public void fail(final Throwable error) {
                if (isRetry) {
                    callback.fail(error);
                    return;
                }

                // Any failure, not just an expired session, leads to one refreshSession before the
                // retry.
                refreshSession(new Callback<Void>() {
                    @Override
                    public void done(Void data) {
                        addHistory(item, true, callback);
                    }

                    @Override
                    public void fail(Throwable refreshError) {
                        // If the refresh itself fails, the caller gets the original history error,
                        // and refreshError is dropped.
                        callback.fail(error);
                    }
                });
            }
        });
        return this;
    }

    // ----------------------------------------- Helper

    @Override
    protected String getBaseUrlDomain() {
        // The host is chosen first by WIKI_ENV and, for STAGE, by STAGE_ENV_WIKI. The LOCAL, DEMO,
        // ALPHA, STAGE_0, STAGE and live hosts differ by country: a "us" country code picks the us
        // host, and any other code picks the other one. For example, STAGE with STAGE_1 through
        // STAGE_10 returns one fixed host per number, whatever the country.
        switch (AppSettings.WIKI_ENV) {
            case LOCAL:
                if ("us".equals(getCountryCode()))
                    return "local.wiki-us.example";

                return "local.wiki-se.example";

            case STAGE:
                switch (AppSettings.STAGE_ENV_WIKI) {
                    case DEMO:
                        if ("us".equals(getCountryCode()))
                            return "demo.wiki-us.example";

                        return "demo.wiki-se.example";

                    case ALPHA:
                        if ("us".equals(getCountryCode()))
                            return "alpha.wiki-us.example";

                        return "alpha.wiki-se.example";

                    case STAGE_0:
                        if ("us".equals(getCountryCode()))
                            return "book-us.wiki-org.example";

                        return "book.wiki-org.example";

                    case STAGE_1:
                        return "stage1.wiki-org.example";

                    case STAGE_2:
                        return "stage2.wiki-org.example";

                    case STAGE_3:
                        return "stage3.wiki-org.example";

                    case STAGE_4:
                        return "stage4.wiki-org.example";

                    case STAGE_5:
                        return "stage5.wiki-org.example";

                    case STAGE_6:
                        return "stage6.wiki-org.example";

                    case STAGE_7:
                        return "stage7.wiki-org.example";

                    case STAGE_8:
                        return "stage8.wiki-org.example";

                    case STAGE_9:
                        return "stage9.wiki-org.example";

                    case STAGE_10:
                        return "stage10.wiki-org.example";

                    // The STAGE value and any stage value without its own case fall through to the
                    // default stage hosts.
                    case STAGE:
                    default:
                        if ("us".equals(getCountryCode()))
                            return "stage.wiki-us.example";

                        return "stage.wiki-se.example";
                }

            default:
                if ("us".equals(getCountryCode()))
                    return "wiki-us.example";

                return "wiki-se.example";
        }
    }

    @Override
    protected String getBaseUrlPath() {
        // The path must match the host from getBaseUrlDomain. For LOCAL, ALPHA, STAGE and live it
        // is the longer api.php path; STAGE_0 through STAGE_10, DEMO and any unlisted stage value
        // use the short "/api.php/" path.
        switch (AppSettings.WIKI_ENV) {
            case LOCAL:
                return "/mediawiki/api.php/";

            case STAGE:
                switch (AppSettings.STAGE_ENV_WIKI) {
                    case ALPHA:
                    case STAGE:
                        return "/mediawiki/api.php/";

                    case STAGE_0:
                    case STAGE_1:
                    case STAGE_2:
                    case STAGE_3:
                    case STAGE_4:
                    case STAGE_5:
                    case STAGE_6:
                    case STAGE_7:
                    case STAGE_8:
                    case STAGE_9:
                    case STAGE_10:
                    default:
                        return "/api.php/";
                }

            default:
                if ("us".equals(getCountryCode()))
                    return "/mediawiki/api.php/";

                return "/mediawiki/api.php/";
        }
    }

    @Override
    public String getBrowseUrl() {
        // With a null uri and null params, the result is scheme, host and section segment only.
        return getBrowseUrl(null, null);
    }

    @Override
    public String getBrowseUrl(String uri) {
        // An empty map takes the same route as null, since the size check below skips adding a
        // query string.
        return getBrowseUrl(uri, new HashMap<String, String>());
    }

    @Override
    public String getBrowseUrl(String uri, Map<String, String> requestParams) {
        // The browse URL is built from scheme plus host, then a section segment, then the optional
        // uri, then optional query parameters, appended in that order.
        String url = getUrlScheme() + getBaseUrlDomain();

        // The section segment follows the same environment split as the host. Country "us" selects
        // "/study/" and other codes select "/utbildning/", except on the numbered and DEMO stage
        // hosts, which always get "/w/".
        switch(AppSettings.WIKI_ENV) {
            case LOCAL:
                if ("us".equals(getCountryCode()))
                    url += "/study/";
                else
                    url += "/utbildning/";
                break;

            case STAGE:
                switch (AppSettings.STAGE_ENV_WIKI) {
                    case ALPHA:
                    case STAGE:
                        if ("us".equals(getCountryCode()))
                            url += "/study/";
                        else
                            url += "/utbildning/";
                        break;

                    default:
                        url += "/w/";
                }
                break;

            default:
                if ("us".equals(getCountryCode()))
                    url += "/study/";
                else
                    url += "/utbildning/";
                break;
        }

        // The section segment already ends in "/", so one leading slash is dropped from the uri.
        // For example, "/Algebra" and "Algebra" both give ".../w/Algebra" on a numbered stage
        // host.
        if (! TextUtils.isEmpty(uri)) {
            if (uri.startsWith("/"))
                url += uri.substring(1);
            else
                url += uri;
        }

        // Query parameters are added only when there is at least one, through
        // MLUtil.addQueryParametersToUrl, after the path is complete.
        if (requestParams != null && requestParams.size() > 0)
            url = MLUtil.addQueryParametersToUrl(url, requestParams);

        return url;
    }

    /**
     * Browsing uses the same basic-auth user name as the API requests, so both change together.
     */
    @Override
    public String getBrowseUn() {
        return getBasicAuthUn();
    }

    @Override
    public String getBrowseSecret() {
        return getBasicAuthSecret();
    }

    @Override
    protected String getBasicAuthUn() {
        // LOCAL gets an empty user name, and every other environment gets the same name.
        switch (AppSettings.WIKI_ENV) {
            case LOCAL:
                return "";

            default:
                return "app";
        }
    }

    @Override
    protected String getBasicAuthSecret() {
        // The secret is chosen per environment: empty for LOCAL, one value for STAGE, and another
        // for everything else.
        switch (AppSettings.WIKI_ENV) {
            case LOCAL:
                return "";

            case STAGE:
                return "<STAGE_BASIC_AUTH_SECRET>";

            default:
                return "<LIVE_BASIC_AUTH_SECRET>";
        }
    }

    @Override
    protected Map<String, String> getDefaultQueryParams() {
        // A new map is built on each call, so the language code from getLanguageCode is current
        // each time and callers may change the returned map.
        Map<String, String> params = new HashMap<>();
        params.put("format", "json");
        params.put("formatversion", "latest");
        params.put("uselang", getLanguageCode());

        return params;
    }

    /**
     * Extend the common default cookie list with the app-specific one.
     */
    @Override
    public List<Cookie> getDefaultCookies(String url) {
        // A new list is built on each call: the app marker cookie is added first, followed by
        // whatever the cookie jar holds for this url.
        List<Cookie> cookies = new ArrayList<>();

        // add the app cookie to distinguish app-usage in Wiki
        cookies.add(createCookie("mlApp", "true"));

        // add the cookies from cookie jar
        cookies.addAll(getCookieJar().getCookies(url));

        return cookies;
    }

    /**
     * Used only by logout, on both its success and failure paths. It clears both the cache and
     * every cookie.
     */
    private void clearLocalSession() {
        clearCache();
        removeAllCookies();
    }

    /**
     * Some content appears as duplicates in the search result.
     * Filter them by comparing the subject course against the currently selected book.
     */
    private List<WikiSearchSuggestion> filterSearchResultByCourse(List<WikiSearchSuggestion> searchResult) {
        // Maps each display title to the positions where it appears. For example, titles [A, B, A]
        // give A→[0, 2] and B→[1].
        Map<String, List<Integer>> indexMap = new HashMap<>();

        // Collect duplicate titles
        int index = 0;
        for (WikiSearchSuggestion suggestion : searchResult ) {
            if (indexMap.containsKey(suggestion.getDisplayTitle())) {
                List<Integer> indices = indexMap.get(suggestion.getDisplayTitle());
                if (indices != null)
                    indices.add(index);
            } else {
                List<Integer> indices = new ArrayList<>();
                indices.add(index);
                indexMap.put(suggestion.getDisplayTitle(), indices);
            }
            index++;
        }

        // handle duplicates: remove all except the one matching the selected book
        List<Integer> indicesToRemove = new ArrayList<>();
        // Only titles seen at least twice are processed; single entries are always kept.
        for (String key : indexMap.keySet()) {
            List<Integer> indices = indexMap.get(key);

            if (indices == null || indices.size() < 2)
                continue;

            // The selected book is read again for each duplicate group. With no book selected, no
            // index is kept, so every duplicate survives.
            WikiCourseTrack selectedBook = getSettings().getBookWiki();
            int indexToKeep = -1;
            // The loop overwrites indexToKeep on each match, so when several entries match the
            // book, the last one in result order is kept.
            for (int i = 0; i < indices.size(); i++) {
                String suggestionCourseName = null;
                WikiArticleSubject subject = searchResult.get(indices.get(i)).getSubjectCourse();
                if (subject != null)
                    suggestionCourseName = subject.getTitle();

                if (suggestionCourseName == null || TextUtils.isEmpty(suggestionCourseName))
                    continue;

                // get last title item of course path name
                List<String> path = Arrays.asList(suggestionCourseName.split("_"));
                String name = "";
                if (path.size() > 0)
                    name = path.get(path.size() - 1);

                // The check is a substring test on the book title. For example, the book
                // "Mechanics B" contains "Mechanics", so that suggestion's index is kept.
                if (selectedBook != null && selectedBook.getTitle().contains(name))
                    indexToKeep = indices.get(i);
            }

            // If no entry in a group matches, nothing is removed and all duplicates stay in the
            // result.
            if (indexToKeep > -1) {
                for (int i = 0; i < indices.size(); i++) {
                    int suggestionIndex = indices.get(i);
                    if (suggestionIndex != indexToKeep)
                        indicesToRemove.add(suggestionIndex);
                }
            }
        }

        // remove from the highest index down so earlier removals don't shift later ones
        Collections.sort(indicesToRemove, Collections.reverseOrder());
        for (Integer i : indicesToRemove) {
            if (i < searchResult.size()) {
                searchResult.remove((int) i);
            }
        }

        // The returned list is the argument itself, with the losing duplicates removed in place.
        return searchResult;
    }

    // ----------------------------------------- Getter

    @Override
    protected ISettingsService getSettings() {
        // Resolved through Injecter once and then cached, so it needs getContext() to be usable on
        // first call.
        if (this.mSettings == null)
            this.mSettings = Injecter.settings(getContext());

        return this.mSettings;
    }

    /**
     * Same lazy pattern as getSettings(): resolved on first use and reused after that.
     */
    private IAccountService getAccountService() {
        if (this.mAccountService == null)
            this.mAccountService = Injecter.account(getContext());

        return this.mAccountService;
    }

    /**
     * Retrofit endpoint definitions resolved against the base URL. Each call sets an action query
     * value that picks the server operation, and the parameters are sent as query values, even for
     * the POST.
     */
    interface IApi {
        // ----------- Authentication

        @GET("?action=mlpremium")
        Call<WikiPremiumResult> premium(@Query("mlcode") String purchaseToken, @Query("mlwho") String purchaseIdentifier);

        /**
         * Takes no parameters; the response's success flag and token are interpreted by
         * checkPremiumSession.
         */
        @GET("?action=mlpremiumcheck")
        Call<WikiPremiumResult> premiumCheck();

        @GET("?action=mllogin")
        Call<WikiResponse<WP_User>> login(@Query("mluserid") int wpId,
                                          @Query("mlusername") String un,
                                          @Query("mlpassword") String pwd);

        /**
         * Used by loginByWPUser. It is the same action as login, but with a token sent as mltoken
         * in place of a password.
         */
        @GET("?action=mllogin")
        Call<WikiResponse<WP_User>> loginWithToken(@Query("mluserid") int wpId,
                                                   @Query("mlusername") String un,
                                                   @Query("mltoken") String token);

        @GET("?action=mllogout")
        Call<WikiResult> logout();

        // ----------- Search Suggestion

        @GET("?action=mlsearchsuggestions")
        Call<WikiResponseArray<WikiSearchSuggestion>> searchSuggestion(@Query("mlquery") String searchTerm);

        // ----------- Article

        @GET("?action=mlarticle")
        Call<WikiResponse<WikiArticle>> getArticle(@Query("mlpageid") int pageId);

        /**
         * Overload of the page-id variant. The parameter type decides whether mltitle or mlpageid
         * is sent.
         */
        @GET("?action=mlarticle")
        Call<WikiResponse<WikiArticle>> getArticle(@Query("mltitle") String title);

        /**
         * The fixed mlnavorder=test-first value in the path is what sets this apart from
         * getArticle.
         */
        @GET("?action=mlarticle&mlnavorder=test-first")
        Call<WikiResponse<WikiArticle>> getArticleForTest(@Query("mlpageid") int pageId);

        @GET("?action=mlarticle&mlnavorder=test-first")
        Call<WikiResponse<WikiArticle>> getArticleForTestByTitle(@Query("mltitle") String title);

        // ----------- Curriculum

        @GET("?action=query&list=courses")
        Call<WikiResponse<WikiCourse>> getCourses();

        /**
         * The course id is sent as trpageid. Both getCourseTracks overloads and
         * chooseBookByLegacyId use this endpoint.
         */
        @GET("?action=query&list=tracks")
        Call<WikiResponse<WikiCourseTrack>> getCourseTracks(@Query("trpageid") int courseId);

        // ----------- History

        @POST("?action=mlhistory")
        Call<Result> addHistory(@Query("mlidentifier") String identifier, @Query("mltype") String type);
    }
}
