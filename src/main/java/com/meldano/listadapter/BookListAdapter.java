/*
 * Renders books as rows of the list_item_book layout. MLBaseListAdapter inflates the layout when
 * no row is recycled and passes each book to the four-argument getView. Each row shows the book's
 * name, in the active color when isItemSelected matches the book's model id to the adapter's
 * selected id, and shows or hides an emblem. The base filter keeps books whose lowercased name
 * starts with the filter text, which the base has already lowercased.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldano.R;
import com.meldano.model.IBook;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BookListAdapter extends MLBaseListAdapter<IBook> {

    public BookListAdapter(Context context, List<IBook> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, IBook item) {
        if (item != null) {
            TextView name = (TextView) view.findViewById(R.id.list_item_book_name);
            View emblem = view.findViewById(R.id.list_item_book_emblem);

            if (name != null) {
                name.setText(item.getName());

                // The color is chosen and set on every bind, so a recycled row that showed the
                // selected book goes back to the normal color.
                final int color =
                        isItemSelected(item) ? R.color.list_text_active : R.color.list_text;
                name.setTextColor(ContextCompat.getColor(getContext(), color));
            }
            if (emblem != null) {
                // GONE makes a hidden emblem take no space, and both outcomes are set because rows
                // are reused.
                emblem.setVisibility(item.showEmblem() ? View.VISIBLE : View.GONE);
            }
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, IBook item, Pattern pattern) {
        // "alg" keeps "Algebra 1" but not "Linear algebra", because only the start of the name is
        // compared.
        return item.getName().toLowerCase(Locale.getDefault()).startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_book;
    }
}
