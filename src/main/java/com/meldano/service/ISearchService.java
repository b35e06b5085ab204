/*
 * Offers search suggestions from a term or a parameter map, a way to cancel a pending suggestion,
 * and a search history with a count of searches made.
 */
package com.meldano.service;

import com.meldano.model.ISearchResult;

import java.util.List;
import java.util.Map;

/**
 * Interface for a search service
 */
public interface ISearchService extends IMLService
{
    ISearchService searchSuggestion(String term, Callback2<List<ISearchResult>, Boolean> cb);

    ISearchService searchSuggestion(Map<String, String> params, Callback2<List<ISearchResult>, Boolean> cb);

    ISearchService cancelSearchSuggestion();

    List<ISearchResult> getSearchHistory();

    void addSearchHistory(ISearchResult result);

    int getNumberOfSearches();
}
