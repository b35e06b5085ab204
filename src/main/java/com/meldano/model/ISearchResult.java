/*
 * Search-result contract: a title, two optional subjects each guarded by a has-check, a seal icon
 * and an Intent to open the item.
 */
package com.meldano.model;

import android.content.Context;
import android.content.Intent;

public interface ISearchResult {
    String getSearchTitle();

    boolean hasSearchSubject();
    boolean hasSearchSecondSubject();

    ISearchSubject getSearchSubject();
    ISearchSubject getSearchSecondSubject();

    Intent getNavigationIntent(Context context);

    int getSealDrawableResourceId();
    boolean showSeal();
}
