/*
 * Shows the user's visit history in a list, loaded from the local history service each time the
 * fragment resumes. The loading view is shown while the request runs; populateList then picks
 * between the content and empty views and binds a new VisitListAdapter. Tapping a row opens
 * ShowSolution for that item, and a long press offers a remove entry. Removal deletes through the
 * service first and then drops the item from the list bound in `items`, which populateList and
 * remove share.
 */
package com.meldano;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldano.listadapter.VisitListAdapter;
import com.meldano.model.HistoryItem;
import com.meldano.service.ILocalHistoryService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLFragment;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.List;

public class LandingHistory extends MLFragment {
    protected static final String       TAG                     = LandingHistory.class.getName();

    /**
     * Differs from LandingBookmark's item id: a chosen context item goes to every page of the
     * landing pager until one handles it.
     */
    public static final int             CONTEXTMENU_DELETEITEM = 1;

    private ListView                    mListView;
    private View                        mLoadingView;
    private View                        mContentView;
    private View                        mEmptyView;
    /**
     * Holds the list last bound to the adapter. populateList stores the very list it is given, so
     * remove changes the same list the adapter shows and then rebinds it.
     */
    private List<HistoryItem>           items                   = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout named by getLayoutResourceId; the views below are
        // only looked up when it returns a view, otherwise these fields stay null.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            mListView = (ListView) view.findViewById(R.id.history_list);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    Adapter listAdapter = adapterView.getAdapter();
                    // The cast relies on VisitListAdapter returning HistoryItem rows; the item id
                    // is the only extra ShowSolution receives.
                    HistoryItem item = (HistoryItem) listAdapter.getItem(position);

                    getNav().navigateTo(
                            new Intent(getContext(), ShowSolution.class)
                                    .putExtra("id", item.getId())
                    );
                }
            });

            mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The chosen entry comes back through onContextItemSelected, which finds the
                    // row from the menu info position.
                    menu.add(0, CONTEXTMENU_DELETEITEM, 0, R.string.ContextMenuRemove);
                }
            });

            mContentView = view.findViewById(R.id.history_view_content);
            mEmptyView = view.findViewById(R.id.history_view_empty);
            mLoadingView = view.findViewById(R.id.history_view_loading);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up visits recorded while another screen was in front.
        update();
    }

    @Override
    protected void setLoadingState(boolean isLoading) {
        super.setLoadingState(isLoading);
        // INVISIBLE rather than GONE keeps the loading view's space in the layout, so the other
        // views do not shift when it toggles.
        mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void update() {
        setLoadingState(true);
        // Each outcome clears the loading state first; a failure only shows a toast and leaves the
        // list that was bound before.
        Injecter.historyLocal(getContext()).getHistory(new ILocalHistoryService.GetHistory() {
            @Override
            public void done(List<HistoryItem> fullHistory) {
                setLoadingState(false);
                populateList(fullHistory);
            }

            @Override
            public void noBookChosen() {
                setLoadingState(false);
                // With no book chosen the list is emptied, so the empty view is shown instead of
                // the content.
                populateList(new ArrayList<HistoryItem>());
            }

            @Override
            public void fail(Throwable ex) {
                setLoadingState(false);
                MLUtil.showToast(getContext(), ex);
            }
        });
    }

    /**
     * A new adapter is built on every call rather than updating the old one. For an empty list the
     * content view becomes INVISIBLE and the empty view VISIBLE; for a list of, say, three items
     * it is the other way round.
     */
    private void populateList(List<HistoryItem> results) {
        boolean isEmpty = results.isEmpty();
        items = results;
        mContentView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        mListView.setAdapter(new VisitListAdapter(getContext(), items));
    }

    private void clearList() {
        // The service is only called after the user confirms; the cancel listener does nothing, so
        // the dialog just closes. On success the list is rebuilt empty rather than reloaded from
        // the service.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.LabelConfirmClearHistory)
                .setPositiveButton(R.string.ButtonLabelConfirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear history
                        Injecter.historyLocal(getContext()).clearHistory(new IMLService.Callback<Void>() {
                            @Override
                            public void fail(Throwable ex) {
                                MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
                            }

                            @Override
                            public void done(Void response) {
                                populateList(new ArrayList<HistoryItem>());
                                MLUtil.showToast(getContext(), R.string.MessageHistoryCleared);
                            }
                        });
                    }
                }).setNegativeButton(R.string.ButtonLabelCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    private void remove(final HistoryItem item){
        // The local list only changes after the service reports success; on failure the row stays
        // and a generic error toast is shown.
        Injecter.historyLocal(getContext()).removeHistory(item, new IMLService.Callback<Void>() {
            @Override
            public void fail(Throwable ex) {
                MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
            }

            @Override
            public void done(Void response) {
                // Rebuilding through populateList also switches to the empty view when the last
                // row is removed.
                items.remove(item);
                populateList(items);
                MLUtil.showToast(getContext(), R.string.MessageHistoryCleared);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != CONTEXTMENU_DELETEITEM) {
            return false;
        }
        // The menu info is an AdapterContextMenuInfo because the menu was created for the
        // ListView; its position indexes the adapter currently bound.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Object obj = mListView.getAdapter().getItem(menuInfo.position);

        // Anything that is not a HistoryItem falls through and returns false.
        if (obj instanceof HistoryItem) {
            HistoryItem historyItem = (HistoryItem) obj;

            switch (item.getItemId()) {
                case CONTEXTMENU_DELETEITEM:
                    remove(historyItem);
                    return true;
            }
        }

        return false;
    }

    @Override
    protected int getLayoutResourceId() {
        // Layout that supplies history_list and the three state views looked up in onCreateView.
        return R.layout.landing_history;
    }

    @Override
    protected boolean isOptionsMenuEnabled() {
        return false;
    }
}
