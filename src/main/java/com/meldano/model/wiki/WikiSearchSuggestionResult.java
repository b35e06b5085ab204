/*
 * Simple XML model for a SearchSuggestion root, where Section elements are read as suggestions.
 * getItems stores and returns an empty list when none were read.
 */
package com.meldano.model.wiki;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SearchSuggestion")
public class WikiSearchSuggestionResult {

    @ElementList(name = "Section")
    private List<WikiSearchSuggestion> items;

    public List<WikiSearchSuggestion> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
}
