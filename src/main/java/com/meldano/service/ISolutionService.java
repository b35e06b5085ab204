/*
 * Searches solutions with or without a book id, and offers search suggestions from terms or a
 * parameter map. It fetches one solution by id, optionally with a mode or a preventLog flag, and
 * as an ICacheDataProvider it can clear its cache.
 */
package com.meldano.service;

import com.meldano.model.Solution;

import java.util.List;
import java.util.Map;

/**
 * A solution service.
 */
public interface ISolutionService extends ICacheDataProvider
{
    ISolutionService search(String terms, int bookId, Callback<List<Solution>> cb);

    /**
     * Overload without a book id.
     */
    ISolutionService search(String terms, Callback<List<Solution>> cb);

    ISolutionService searchSuggestion(String terms, int bookId, Callback<List<Solution>> cb);

    ISolutionService searchSuggestion(String terms, Callback<List<Solution>> cb);

    ISolutionService searchSuggestion(Map<String, String> params, Callback<List<Solution>> cb);

    ISolutionService getSolution(int id, Callback<Solution> cb);

    ISolutionService getSolution(int id, boolean preventLog, Callback<Solution> cb);

    ISolutionService getSolution(int id, String mode, Callback<Solution> cb);

    int getNumberOfSolutionsLoaded();
}
