/*
 * Renders courses as rows of list_item_course that show only the course name, and filters them by
 * name prefix. The public constructor copies the given list and hands the copy to the private
 * ArrayList constructor, so the adapter never shares the caller's list.
 */
package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.Course;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CourseListAdapter extends MLBaseListAdapter<Course> {

    /**
     * Private, so every instance is built through the copying List constructor.
     */
    private CourseListAdapter(Context context, ArrayList<Course> items) {
        super(context, items);
    }

    public CourseListAdapter(Context context, List<Course> items) {
        this(context, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, Course item) {
        if (item != null) {
            TextView name = (TextView) view.findViewById(R.id.item_course_name);
            name.setText(item.getName());
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, Course item, Pattern pattern) {
        // Both sides are lowercased in the default locale, so typing "Bio" keeps "biology" and
        // "Biology".
        return item.getName().toLowerCase(Locale.getDefault())
                              .startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_course;
    }
}
