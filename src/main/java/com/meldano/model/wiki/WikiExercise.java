/*
 * Wiki exercise that opens in the solution screen instead of the wiki screen. Its URL gets a
 * section query parameter when it has none, its bookmark uses a shortened title and the collection
 * title, and its intent and bundle target WikiSolution.
 */
package com.meldano.model.wiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldano.ui.activity.WikiSolution;
import com.meldano.util.MLUtil;

import java.util.HashMap;

/**
 * represents an exercise declared in Wiki
 */
public class WikiExercise extends WikiArticle {

    private int sectionId; // the section to open, 4 by default
    private String collectionTitle;

    @Override
    public String getUrl() {
        String url = super.getUrl();
        // This is a plain substring test on the whole URL, so "section" anywhere in it skips the
        // parameter. Otherwise a sectionId below 1 is set to 4, which is stored and reused.
        if (!url.contains("section")) {
            if (sectionId < 1) {
                sectionId = 4;
            }
            url = MLUtil.addQueryParametersToUrl(url,
                    new HashMap<String, String>() {{ put("section", sectionId + ""); }});
        }
        return url;
    }

    public void setCollectionTitle(String title) {
        this.collectionTitle = title;
    }

    @Override
    public String getBookmarkName() {
        String displayTitle = getDisplayTitle();
        // Keeps the text before the first comma: "Limits, Exercise 3" gives "Limits".
        return displayTitle.contains(",") ? displayTitle.split(",")[0] : displayTitle;
    }

    @Override
    public String getBookmarkText() {
        return collectionTitle;
    }

    @Override
    public Intent getBookmarkIntent(Context ctx) {
        return new Intent(ctx, WikiSolution.class).putExtra("pageid", getId());
    }

    @Override
    public Bundle getNavigationBundle() {
        Bundle bundle = super.getNavigationBundle();
        // overwrite the name with that one of the solution fragment
        bundle.putString("name", WikiSolution.WikiSolutionFragment.class.getName());
        return bundle;
    }

    @Override
    public String getDefaultType() {
        return "exercise";
    }
}
