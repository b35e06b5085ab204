/*
 * Renders schools as rows of list_item_school and highlights the school stored in the settings
 * service. The active color is decided by comparing ids with getSettings().getSchool(), read again
 * on every row bind, and not by the base selected id. The filter keeps any school whose lowercased
 * name contains the filter text, using the base's literal pattern, and it always keeps the
 * unknown-school entry.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldano.R;
import com.meldano.model.School;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SchoolListAdapter extends MLBaseListAdapter<School> implements Filterable {

    private SchoolListAdapter(Context context, ArrayList<School> items) {
        super(context, items);
    }

    public SchoolListAdapter(Context context, List<School> items) {
        this(context, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, School item) {
        if (item != null) {
            TextView name = (TextView) view.findViewById(R.id.school_list_item_name);

            name.setText(item.getName());

            School selectedSchool = getSettings().getSchool();
            // When no school is stored, -1 stands in as the id to compare against, so no row is
            // active unless a school's id is -1.
            int selectedSchoolId = (selectedSchool == null ? -1 : selectedSchool.getId());

            final int color =
                    (item.getId() == selectedSchoolId ? R.color.list_text_active : R.color.list_text);
            name.setTextColor(ContextCompat.getColor(getContext(), color));
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, School item, Pattern pattern) {
        // The unknown-school entry passes every filter, so it stays listed whatever text is typed.
        if (item.isUnknownSchool()) return true;
        // Unlike the other adapters, this matches anywhere in the name, taking the filter text
        // literally: "high" keeps "North High School".
        return pattern.matcher(item.getName().toLowerCase(Locale.getDefault())).find();
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_school;
    }
}
