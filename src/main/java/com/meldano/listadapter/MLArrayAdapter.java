package com.meldano.listadapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.meldano.model.IModel;

import java.util.List;

/**
 * Spinner adapter showing each item's toString().
 */
public class MLArrayAdapter<T> extends ArrayAdapter<T> {

    public MLArrayAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }

    /**
     * The position of the first model with that id, or 0 (the first item) when none has it, so a
     * spinner always shows a selection.
     */
    public int getPositionOfItemWithId(int id) {
        for (int i = 0; i < getCount(); i++) {
            T item = getItem(i);
            if (item instanceof IModel && ((IModel) item).getId() == id) {
                return i;
            }
        }
        return 0;
    }
}
