/*
 * Renders search results as rows of list_item_search: a title, an optional colored subject tag, an
 * optional second subject line and an optional seal image. Each optional view gets its visibility
 * set in both branches, because the base getView reuses rows and a row can still carry the state
 * of an earlier result. The filter keeps results whose lowercased title starts with the filter
 * text.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.ISearchResult;
import com.meldano.model.ISearchSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SearchListAdapter extends MLBaseListAdapter<ISearchResult> {

    private SearchListAdapter(Context context, ArrayList<ISearchResult> items) {
        super(context, items);
    }

    public SearchListAdapter(Context context, List<ISearchResult> items) {
        this(context, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, ISearchResult item) {
        if (item != null) {
            TextView title = (TextView) view.findViewById(R.id.search_list_item_title);
            title.setText(item.getSearchTitle());

            TextView subject = (TextView) view.findViewById(R.id.search_list_item_subject);
            // Only the first subject carries a color; the second subject further down shows its
            // title alone.
            if (item.hasSearchSubject()) {
                subject.setVisibility(View.VISIBLE);

                ISearchSubject itemSubject = item.getSearchSubject();

                subject.setText(itemSubject.getSearchSubjectTitle());

                final Drawable background = subject.getBackground();

                // A GradientDrawable is recolored in place and keeps its shape; any other
                // background is replaced by a plain color. mutate() gives the row its own copy, as
                // drawables from one resource share their state.
                if (background instanceof GradientDrawable) {
                    final GradientDrawable drawable = (GradientDrawable) background.mutate();
                    drawable.setColor(itemSubject.getSearchSubjectColor());
                } else {
                    // setBackgroundColor swaps the background for a plain color drawable, so once
                    // a row's background has been replaced it keeps taking this branch on later
                    // binds.
                    subject.setBackgroundColor(itemSubject.getSearchSubjectColor());
                }

            } else {
                // INVISIBLE keeps the tag's space in the row, while the second subject and the
                // seal use GONE and collapse.
                subject.setVisibility(View.INVISIBLE);
            }

            TextView subjectSecond = (TextView) view.findViewById(R.id.search_list_item_subject_second);
            if (item.hasSearchSecondSubject()) {
                subjectSecond.setVisibility(View.VISIBLE);
                // The text is set only in the visible branch; when hidden, a reused row keeps its
                // old text, but it is not shown.
                subjectSecond.setText(item.getSearchSecondSubject().getSearchSubjectTitle());
            } else {
                subjectSecond.setVisibility(View.GONE);
            }

            ImageView seal = (ImageView) view.findViewById(R.id.search_list_item_emblem);
            if (item.showSeal()) {
                // The image is set before the seal is shown, so a reused row never briefly shows
                // the previous result's seal.
                seal.setImageResource(item.getSealDrawableResourceId());
                seal.setVisibility(View.VISIBLE);
            } else {
                seal.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, ISearchResult item, Pattern pattern) {
        // Only the title is compared, so subject titles and seals never affect which results
        // remain.
        return item.getSearchTitle().toLowerCase(Locale.getDefault())
                                     .startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_search;
    }
}
