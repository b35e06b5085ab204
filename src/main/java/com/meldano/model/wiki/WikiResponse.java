package com.meldano.model.wiki;

import com.meldano.model.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * reflects a JSON response of a wiki api call, e.g. returning a list of results
 * ModelType should be from type {@link com.meldano.model.Model } or derivates thereof
 */
public class WikiResponse<ModelType extends Model> {

    public WikiQuery<ModelType> query;

    public List<ModelType> getPages() {
        // Returns a new list on each call, in the map's iteration order, and empty when query or
        // pages is absent.
        return query != null && query.pages != null ? new ArrayList<>(query.pages.values()) : new ArrayList<>();
    }
}
