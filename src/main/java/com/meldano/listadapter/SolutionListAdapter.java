/*
 * Renders solutions as rows of list_item_solution with a name line, a book line and a chapter
 * line, and filters them by name prefix. The public constructor copies the given list into the
 * private ArrayList constructor, so the adapter keeps its own list.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.Solution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SolutionListAdapter extends MLBaseListAdapter<Solution> {

    /**
     * Private, so every instance goes through the copying List constructor.
     */
    private SolutionListAdapter(Context context, ArrayList<Solution> items) {
        super(context, items);
    }

    public SolutionListAdapter(Context context, List<Solution> items) {
        this(context, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, Solution item) {
        if (item != null) {
            TextView name = (TextView) view.findViewById(R.id.list_item_solution_name);
            TextView book = (TextView) view.findViewById(R.id.list_item_solution_book);
            TextView chapter = (TextView) view.findViewById(R.id.list_item_solution_chapter);

            name.setText(item.getName());
            // A solution may have no book or no chapter (as Bookmark allows); that line stays
            // empty.
            book.setText(item.hasBook() ? item.getBook().getName() : "");
            // An empty string is set instead of skipping the call, which clears chapter text that
            // a reused row kept from an earlier solution.
            chapter.setText(item.hasChapter() ? item.getChapter().getName() : "");
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, Solution item, Pattern pattern) {
        // Book and chapter names are not compared; "frac" keeps a solution named "Fractions 3"
        // whatever its book is.
        return item.getName().toLowerCase(Locale.getDefault()).startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_solution;
    }
}
