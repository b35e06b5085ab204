/*
 * Presents a wiki article as an entry in a search suggestion list. It maps the ISearchResult calls
 * to article data: the title is the display title, and the subject is the article's subject. It
 * always shows the search emblem seal and never has a second subject.
 */
package com.meldano.model.wiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldano.R;
import com.meldano.WikiFragment;
import com.meldano.model.ISearchResult;
import com.meldano.model.ISearchSubject;
import com.meldano.ui.activity.WikiActivity;

/**
 * represents a wiki article shown in a list of search suggestions.
 */
public class WikiSearchSuggestion extends WikiArticle implements ISearchResult {

    // ISearchResult interface

    @Override
    public String getSearchTitle() {
        return getDisplayTitle();
    }

    @Override
    public ISearchSubject getSearchSubject() {
        return getSubject();
    }

    @Override
    public boolean hasSearchSubject() {
        return hasSubject();
    }

    @Override
    public boolean showSeal() {
        return true;
    }

    @Override
    public int getSealDrawableResourceId() {
        return R.drawable.ic_search_emblem;
    }

    @Override
    public ISearchSubject getSearchSecondSubject() {
        return null;
    }

    @Override
    public boolean hasSearchSecondSubject() {
        return false;
    }

    /**
     * Unlike getNavigationBundle, this passes the title and display title but no pageid or url, so
     * the wiki screen receives the article by title only.
     */
    @Override
    public Intent getNavigationIntent(Context ctx) {
        Bundle bundle = new Bundle();
        bundle.putString("name", WikiFragment.class.getName());
        bundle.putString("title", getTitle());
        bundle.putString("displayTitle", getDisplayTitle());
        return new Intent(ctx, WikiActivity.class).putExtras(bundle);
    }


}
