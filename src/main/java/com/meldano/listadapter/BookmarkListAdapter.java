/*
 * Renders storage bookmarks as rows of list_item_bookmark, with three text lines and an indicator
 * tinted with the bookmark's color. The List constructor copies into a new ArrayList before
 * reaching the base class. The base then holds that list as both the shown items and the source
 * for filtering. No filter test is overridden, so the base isItemFiltered returns false for every
 * item, and any filter text yields an empty list.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.IStorageBookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListAdapter extends MLBaseListAdapter<IStorageBookmark> {

    /**
     * The given ArrayList is not copied: the base stores this same object as both current and
     * original items, so later changes the caller makes to it show up in the adapter.
     */
    public BookmarkListAdapter(Context context, ArrayList<IStorageBookmark> list) {
        super(context, list);
    }

    public BookmarkListAdapter(Context context, List<IStorageBookmark> list) {
        // Passing a new ArrayList selects the ArrayList constructor, and the copy keeps the
        // caller's later changes out of the adapter.
        this(context, new ArrayList<>(list));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, IStorageBookmark item) {
        if (item != null) {
            TextView nameView = (TextView) view.findViewById(R.id.bookmark_list_item_name);
            TextView bookView = (TextView) view.findViewById(R.id.bookmark_list_item_book);
            TextView chapterView = (TextView) view.findViewById(R.id.bookmark_list_item_chapter);
            View indicatorView = view.findViewById(R.id.bookmark_list_item_indicator);

            // Each view is checked for null, so a layout that lacks one of the text views still
            // fills the others.
            if (nameView != null) {
                nameView.setText(item.getBookmarkName());
            }
            if (bookView != null) {
                bookView.setText(item.getBookmarkSubtitle());
            }
            if (chapterView != null) {
                chapterView.setText(item.getBookmarkText());
            }

            // Only a GradientDrawable background is tinted with the bookmark color; setColor
            // changes the fill and keeps its shape. Other backgrounds keep their own look.
            // mutate() gives the row its own copy, as drawables from one resource share their
            // state.
            Drawable background = indicatorView.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background.mutate()).setColor(item.getBookmarkFlavorColor());
            }
        }

        return view;
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_bookmark;
    }
}
