/*
 * Reaches the wiki: articles by title or id, including test forms, courses and their tracks,
 * search suggestions, choosing a book by its legacy id, and session handling through logout,
 * checkPremiumSession and refreshSession. The browse getters supply a URL, secret and username,
 * and getDefaultCookies returns OkHttp Cookie objects for a domain.
 */
package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiCourse;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.model.wiki.WikiSearchSuggestion;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Interface for wiki services.
 */
public interface IWikiService extends IMLService
{
    IWikiService getArticle(String name, @NonNull Callback<WikiArticle> cb);

    IWikiService getArticle(int id, @NonNull Callback<WikiArticle> cb);

    IWikiService getArticleForTestByTitle(String name, @NonNull Callback<WikiArticle> cb);

    IWikiService getArticleForTest(int id, @NonNull Callback<WikiArticle> cb);

    IWikiService getCourses(@NonNull Callback<List<WikiCourse>> cb);

    IWikiService getCourseTracks(int courseId, @NonNull Callback<List<WikiCourseTrack>> cb);

    IWikiService getCourseTracks(@NonNull Callback<List<WikiCourseTrack>> cb);

    IWikiService searchSuggestion(String term, @NonNull Callback<List<WikiSearchSuggestion>> cb);

    IWikiService searchSuggestion(Map<String, String> params, @NonNull Callback<List<WikiSearchSuggestion>> cb);

    /**
     * The form without a callback gives no signal when the choice is done.
     */
    IWikiService chooseBookByLegacyId(int bookLegacyId);

    IWikiService chooseBookByLegacyId(int bookLegacyId, ISimpleCallback cb);

    String getBrowseUrl();

    String getBrowseSecret();

    String getBrowseUn();

    /**
     * These getBrowseUrl variants take a url and, optionally, a property map.
     */
    String getBrowseUrl(String url);

    String getBrowseUrl(String url, Map<String, String> props);

    IWikiService logout(@NonNull Callback<Void> cb);

    List<Cookie> getDefaultCookies(String domain);

    IWikiService checkPremiumSession(@NonNull Callback<Void> cb);

    IWikiService refreshSession(@NonNull Callback<Void> cb);
}
