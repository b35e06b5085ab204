/*
 * Shows the user's bookmarks in a list, reloading them from the bookmark service each time the
 * fragment resumes and switching between loading, empty and content views by the result. Tapping a
 * row navigates to that bookmark's intent. Long-pressing a row offers a remove entry, which
 * deletes the bookmark through the service and, once that succeeds, redraws from the local list.
 * The items field holds the list on screen, and populateList is the only method that attaches an
 * adapter. clearList asks for confirmation before clearing all bookmarks.
 */
package com.meldano;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldano.listadapter.BookmarkListAdapter;
import com.meldano.model.IStorageBookmark;
import com.meldano.service.IBookmarkService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLFragment;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.List;

public class LandingBookmark extends MLFragment {

    protected static final String TAG = LandingBookmark.class.getName();
    /**
     * Item id of the context menu's remove entry; onContextItemSelected acts on this id alone.
     */
    public static final int CONTEXT_MENU_DELETE_ITEM = 0;

    /**
     * Replaced by populateList on each load, so it refers to the list the service last passed
     * back.
     */
    private List<IStorageBookmark> items = new ArrayList<IStorageBookmark>();
    private ListView listView;
    private TextView mText;
    private View contentView;
    private View emptyView;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout named by getLayoutResourceId; lookups and listeners
        // are set up only when it returns a view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            listView = (ListView) v.findViewById(R.id.bookmarks_list);
            listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the adapter at the tapped position, so it matches
                        // what populateList last attached.
                        IStorageBookmark item = (IStorageBookmark) parent.getAdapter().getItem(position);
                        getNav().navigateTo(item.getBookmarkIntent(getContext()));
                    }
                }
            );
            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The entry is added for any long-pressed row; the row's position reaches
                    // onContextItemSelected through AdapterContextMenuInfo.
                    menu.add(Menu.NONE, CONTEXT_MENU_DELETE_ITEM, Menu.NONE, R.string.ContextMenuRemove);
                }
            });

            mText = (TextView) v.findViewById(R.id.bookmarks_heading);
            contentView = v.findViewById(R.id.bookmarks_view_content);
            emptyView = v.findViewById(R.id.bookmarks_view_empty);
            loadingView = v.findViewById(R.id.bookmarks_view_loading);
        }
        return v;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.landing_bookmarks;
    }

    @Override
    protected boolean isOptionsMenuEnabled() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so bookmarks changed elsewhere show up on return.
        update();
    }

    @Override
    protected void setLoadingState(boolean isLoading) {
        super.setLoadingState(isLoading);
        // INVISIBLE hides the view but keeps its layout space, unlike GONE.
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void update() {
        // The loading view stays up until one of the three callbacks below clears it.
        setLoadingState(true);
        Injecter.bookmarks(getContext()).getBookmarks(
            new IBookmarkService.GetBookmarks() {
                @Override
                public void noBookChosen() {
                    setLoadingState(false);
                    populateList(new ArrayList<IStorageBookmark>());
                }
                @Override
                public void fail(Throwable t) {
                    setLoadingState(false);
                    // On failure the list and the view visibilities are left as they were.
                    MLUtil.showToast(getContext(), t);
                }
                @Override
                public void done(List<IStorageBookmark> result) {
                    setLoadingState(false);
                    populateList(result);
                }
            }
        );
    }

    private void populateList(List<IStorageBookmark> source) {
        // The field takes this list itself, and remove later edits it in place.
        items = source;

        // For an empty list the heading and content are hidden and the empty view shown; for one
        // or more items it is the reverse.
        boolean isEmpty = items.isEmpty();
        mText.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        contentView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);

        BookmarkListAdapter adapter = new BookmarkListAdapter(getContext(), items);
        listView.setAdapter(adapter);
    }

    private void clearList() {
        // Cancel does nothing. Confirm clears all bookmarks through the service and, on success,
        // redraws with an empty list.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.LabelConfirmClearBookmarks)
                .setPositiveButton(
                    R.string.ButtonLabelConfirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Injecter.bookmarks(getContext()).clearBookmarks(new IMLService.Callback<Void>() {
                                @Override
                                public void done(Void result) {
                                    populateList(new ArrayList<IStorageBookmark>());
                                    MLUtil.showToast(getContext(), R.string.MessageBookmarksCleared);
                                }
                                @Override
                                public void fail(Throwable t) {
                                    MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
                                }
                            });
                        }
                    })
                .setNegativeButton(
                    R.string.ButtonLabelCancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                .show();
    }

    private void remove(final IStorageBookmark item) {
        Injecter.bookmarks(getContext()).removeBookmark(item, new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                // The local list changes only after the service reports success; removing the last
                // item makes populateList switch to the empty view.
                items.remove(item);
                populateList(items);
                MLUtil.showToast(getContext(), R.string.MessageBookmarkWasRemoved);
            }
            @Override
            public void fail(Throwable t) {
                MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false for other ids lets the menu event go on to other handlers.
        if (item.getItemId() != CONTEXT_MENU_DELETE_ITEM) {
            return false;
        }
        // The position indexes the adapter; for example, a long-press on the third row gives 2.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Object selected = listView.getAdapter().getItem(info.position);
        // A selected item that is not a bookmark is ignored, and the method falls through to
        // return false.
        if (selected instanceof IStorageBookmark) {
            IStorageBookmark bookmark = (IStorageBookmark) selected;
            switch (item.getItemId()) {
                case CONTEXT_MENU_DELETE_ITEM:
                    remove(bookmark);
                    return true;
            }
        }
        return false;
    }
}
