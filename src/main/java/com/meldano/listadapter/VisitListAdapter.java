/*
 * Renders history items as rows of list_item_history by splitting each item's name at commas into
 * a name line, a book line and a chapter line. Filtering compares the whole unsplit name, commas
 * included, by lowercased prefix.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class VisitListAdapter extends MLBaseListAdapter<HistoryItem> {

    public VisitListAdapter(Context context, ArrayList<HistoryItem> items) {
        super(context, items);
    }

    public VisitListAdapter(Context context, List<HistoryItem> items) {
        this(context, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, HistoryItem item) {
        if (item != null) {
            TextView name = (TextView) view.findViewById(R.id.visit_list_item_name);
            TextView book = (TextView) view.findViewById(R.id.visit_list_item_book);
            TextView chapter = (TextView) view.findViewById(R.id.visit_list_item_chapter);

            // String.split drops trailing empty parts: "Fractions,," gives one part, and ",,"
            // gives none at all. That is why even the first part is guarded.
            String[] fullName = item.getName().split(",");
            String nameStr = "";
            String bookStr = "";
            String chapterStr = "";

            boolean hasName = fullName.length > 0;
            boolean hasBook = fullName.length > 1;
            boolean hasChapter = fullName.length > 2;

            // "Fractions,Math 5,Chapter 2" fills all three lines, "Fractions" fills only the name,
            // and any fourth part is ignored. Lines without a part get an empty string, which
            // clears text left on a reused row.
            if (hasName) nameStr = fullName[0];
            if (hasBook) bookStr = fullName[1];
            if (hasChapter) chapterStr = fullName[2];

            name.setText(nameStr);
            book.setText(bookStr);
            chapter.setText(chapterStr);
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, HistoryItem item, Pattern pattern) {
        // The prefix test runs on the full comma-joined name, so "math" does not keep
        // "Fractions,Math 5,Chapter 2", even though that book is shown on its own line.
        return item.getName().toLowerCase(Locale.getDefault())
                             .startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_history;
    }
}
