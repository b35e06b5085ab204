package com.meldano.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.meldano.model.Model;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Base class for adapters that takes a <code>List</code> and handles rendering each item.
 */
public class MLBaseListAdapter<ModelType> extends BaseAdapter implements Filterable {

    /**
     * Used for filtering the adapter items.
     */
    private Filter mFilter;

    /**
     * Id of the selected item.
     */
    private int mSelectedId;

    /**
     * The settings service used by the list.
     */
    private ISettingsService mSettings;

    /**
     * Context used to inflate each item.
     */
    private final Context mContext;

    /**
     * All of the items to be rendered.
     */
    private ArrayList<ModelType> mItems;

    /**
     * Store the unfiltered items
     */
    private ArrayList<ModelType> mOriginalItems;

    /**
     * List applies all items.
     *
     * @param context Current context
     * @param items   Items to be listed
     */
    public MLBaseListAdapter(Context context, ArrayList<ModelType> items) {
        // Both fields point at the same list until the first filter result replaces mItems.
        // Filtering never changes the unfiltered list.
        this.mContext = context;
        this.mItems = items;
        this.mOriginalItems = items;
    }

    /**
     * List applies all items.
     *
     * @param context Current context
     * @param items   Items to be listed
     */
    public MLBaseListAdapter(Context context, List<ModelType> items) {
        this(context, new ArrayList<>(items));
    }

    /**
     * Get the {@link ISettingsService} for the {@link android.widget.ListAdapter}
     *
     * @return The {@code ISettingsService} for this {@code ListAdapter}
     */
    protected ISettingsService getSettings() {
        // Looked up once, then cached for the adapter's lifetime.
        if (mSettings == null) {
            mSettings = Injecter.settings(getContext());
        }

        return mSettings;
    }

    /**
     * Get all of the items of the list.
     *
     * @return All of the items in the list
     */
    public List<ModelType> getItems() {
        // Never returns null; a missing list is replaced by an empty one.
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        return mItems;
    }

    public List<ModelType> getOriginalItems() {
        if (mOriginalItems == null) {
            mOriginalItems = new ArrayList<>();
        }
        return mOriginalItems;
    }

    /**
     * Get the current {@link Context} of the list.
     *
     * @return The current context of the list
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Get the number of rendered items.
     *
     * @return The number of rendered items in the list
     */
    @Override
    public int getCount() {
        return getItems().size();
    }

    /**
     * Get the item at the specific position.
     *
     * @param position Position of the wanted item
     * @return The item in the specified position
     */
    @Override
    public Object getItem(int position) {
        // Positions index the filtered list, not the original one.
        return getItems().get(position);
    }

    /**
     * Id of the item; for items that are not models the id is equivalent to the hashcode.
     *
     * @param position Position to get id from
     * @return Id of the current selection
     */
    @Override
    public long getItemId(int position) {
        Object object = getItem(position);

        // For non-model items the id is the hash code widened to long, so two unequal objects can
        // share an id.
        return (object instanceof Model ? ((Model) object).getId() : object.hashCode());
    }

    /**
     * Get an instance of the specified view in the specified position.
     *
     * @param position    Position of the view
     * @param convertView View to use
     * @param parent      Parent of the view
     * @return Instance of the view at the index of position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when no view is offered for reuse. Recycled rows keep values from
        // their last item, so subclasses must set every field.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                                        .inflate(getViewResourceId(), parent, false);
        }

        ModelType item = null;
        // An out-of-range position makes getItem throw. The item then stays null, and subclass
        // getView overrides must handle that.
        try {
            item = (ModelType) getItem(position);
        } catch (Exception ignored) { }

        return getView(position, convertView, parent, item);
    }

    /**
     * Id of the selected item.
     *
     * @param selectedId ID of the selected item
     * @return This instance for chaining
     */
    public MLBaseListAdapter setSelectedId(int selectedId) {
        this.mSelectedId = selectedId;
        return this;
    }

    /**
     * ID of the selected item
     *
     * @return Id of the selected item
     */
    private int getSelectedId() {
        return mSelectedId;
    }

    /**
     * Checks if the specified {@code item} is selected.
     *
     * @param item Item to check
     * @return True if the specified {@code item} is selected
     */
    boolean isItemSelected(ModelType item) {
        // Only Model items can be selected. Because mSelectedId starts at 0, an item with id 0
        // counts as selected until setSelectedId is called.
        return item instanceof Model && ((Model) item).getId() == getSelectedId();
    }

    /**
     * {@link Filterable} filter of the adapter.
     *
     * @return The filter for the {@link android.widget.ListAdapter}
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. mItems is swapped for the new list, and the original
                    // list stays intact for the next filter.
                    if (results.values instanceof ArrayList) {
                        mItems = (ArrayList<ModelType>) results.values;
                    }
                    notifyDataSetChanged();
                }

                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs off the UI thread; it only reads the original list and builds a new
                    // one.
                    FilterResults filterResults = new FilterResults();
                    ArrayList<ModelType> filteredItems = new ArrayList<>();

                    // Lowercased once here so subclasses compare against lowercase text. The same
                    // text is compiled as a literal pattern for subclasses that match by pattern.
                    String filter = constraint.toString().toLowerCase(Locale.getDefault());
                    Pattern pattern = Pattern.compile(filter, Pattern.LITERAL);

                    // Filtering always starts from the unfiltered items, so widening the filter
                    // brings back items dropped earlier.
                    for (ModelType item : getOriginalItems()) { // use the backed up copy
                        if (isItemFiltered(filter, item, pattern)) {
                            filteredItems.add(item);
                        }
                    }
                    filterResults.count = filteredItems.size();
                    filterResults.values = filteredItems;
                    return filterResults;

                }
            };
        }
        return mFilter;
    }

    /**
     * Get an instance of the specified view in the specified position.
     *
     * @param position    Position of the view
     * @param convertView View already instantiated to use
     * @param parent      Parent view for this adapter
     * @param item        Current item of the list or null if position is invalid
     * @return Instance of the specified view in the specified position
     */
    public View getView(int position, View convertView, ViewGroup parent, ModelType item) {
        return convertView;
    }

    /**
     * Id of the resource to inflate.
     *
     * @return 0 for default or the id of the view to inflate
     */
    protected int getViewResourceId() {
        // Subclasses override this with the row layout to inflate.
        return 0;
    }

    /**
     * Returns true to keep an item. The default keeps nothing, so a subclass without an override
     * filters everything out.
     */
    protected boolean isItemFiltered(CharSequence filter, ModelType item, Pattern pattern) {
        return false;
    }
}
