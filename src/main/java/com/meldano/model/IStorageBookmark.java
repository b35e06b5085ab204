/*
 * Stored model shown as a bookmark: texts, a color and an Intent that opens it.
 */
package com.meldano.model;

import android.content.Context;
import android.content.Intent;

public interface IStorageBookmark extends IStorageModel {
    String getBookmarkName();
    String getBookmarkSubtitle();
    String getBookmarkText();
    Intent getBookmarkIntent(Context context);
    int getBookmarkFlavorColor();
}
