/*
 * Renders school types as rows of list_item_schooltype, each with a name and a description line
 * built from the type's number of schools. Filtering keeps types whose lowercased name starts with
 * the filter text.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.SchoolType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SchoolTypeListAdapter extends MLBaseListAdapter<SchoolType> {

    /**
     * The given ArrayList becomes the base's current and original items without a copy; the List
     * constructor below copies instead.
     */
    public SchoolTypeListAdapter(Context context, ArrayList<SchoolType> items) {
        super(context, items);
    }

    public SchoolTypeListAdapter(Context context, List<SchoolType> items) {
        this(context, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, SchoolType item) {
        if (item != null) {
            TextView name = (TextView) view.findViewById(R.id.item_schooltype_name);
            name.setText(item.getName());

            String descriptionText = getContext().getString(R.string.LabelItemSchoolTypeDescription);
            // The resource string is used as a format pattern whose only argument is the school
            // count, formatted in the default locale; with a pattern such as "%d schools" and a
            // count of 12 the line reads "12 schools".
            descriptionText = String.format(descriptionText, item.getNumberOfSchools());
            TextView description = (TextView) view.findViewById(R.id.item_schooltype_description);
            description.setText(descriptionText);
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, SchoolType item, Pattern pattern) {
        // Only the name is compared, so the school count in the description line plays no part in
        // filtering.
        return item.getName().toLowerCase(Locale.getDefault()).startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_schooltype;
    }
}
