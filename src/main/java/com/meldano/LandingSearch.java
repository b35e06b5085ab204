/*
 * Live search page: the host hands in its SearchView, and every text change or submit either
 * starts a suggestion search or hides the results and cancels the search. The search service can
 * answer several times for one term, and an isLastUpdate flag keeps the progress bar shown until
 * the final answer arrives. Results fill a list whose rows supply their own navigation Intent. All
 * view changes go through runOnUiThread, and the three services are created lazily, cached and
 * registered with the base class.
 */
package com.meldano;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.meldano.listadapter.SearchListAdapter;
import com.meldano.model.ISearchResult;
import com.meldano.service.IAccountService;
import com.meldano.service.ILicenseService;
import com.meldano.service.IMLService;
import com.meldano.service.ISearchService;
import com.meldano.ui.base.MLFragment;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.util.List;

public class LandingSearch extends MLFragment {
    protected static final String  TAG                            = LandingSearch.class.getName();

	private static final int       RC_DIALOG_SEARCH_PREREQUISITE_BOOK = 1100;
    private static final int       ANIMATE_DURATION = 1500;

	private SearchView       mSearchView;
    private ListView 		 mListView;
    private View             mSearchProgress;
    private View        	 mSearchContainer;
    private View         	 mSearchPlaceholder;

    private IAccountService  mAccountService;
    private ISearchService   mSearchService;
    private ILicenseService  mLicenseService;

    @Override
    protected void onRegisterServices(IMLService... services) {
        // The varargs passed in are ignored; the base class gets the three services from their
        // lazy getters instead.
        super.onRegisterServices(
                getAccountService(),
                getLicenseService(),
                getSearchService()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {

            mSearchContainer = view.findViewById(R.id.search_list_container);
            mSearchPlaceholder = view.findViewById(R.id.search_placeholder);
            mSearchProgress = view.findViewById(R.id.search_progressbar);
            mListView  = (ListView) view.findViewById(R.id.search_list);


            // Listeners are only attached when the layout has the list; the other methods check
            // mListView for null for the same reason.
            if (mListView != null) {
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                        ListAdapter listAdapter = (ListAdapter) adapterView.getAdapter();
                        Object         obj         = listAdapter.getItem(position);

                        // Rows that are not ISearchResult are ignored; each result builds its own
                        // Intent from the context.
                        if (obj instanceof ISearchResult) {
                            ISearchResult searchItem = (ISearchResult) obj;
                            getNav().navigateTo(searchItem.getNavigationIntent(getContext()));
                        }
                    }
                });

                mListView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideKeyboard();
                        // Returning false does not consume the touch, so the list still scrolls
                        // and takes clicks after the keyboard is hidden.
                        return false;
                    }
                });

            }

        }

        return view;
    }

    /**
     * Searching only works after the host calls this; it also gives hideKeyboard a view to act on.
     * The inner text view is found through the SearchView's search_src_text id and set to 13sp.
     */
    public void setSearchView(SearchView searchView) {
        mSearchView = searchView;

        // Small text size
        final TextView searchTextView = (TextView) searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        // Typing and submitting are handled the same way: empty text hides results and cancels the
        // search, any other text starts a new one. Returning false leaves the SearchView's default
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (TextUtils.isEmpty(query)) {
                    setSearchResultVisible(false);
                } else {
                    search(query);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (TextUtils.isEmpty(query)) {
                    setSearchResultVisible(false);
                } else {
                    search(query);
                }

                return false;
            }
        });
    }

    private void search(String term) {
        setLoadingSearch();

        // done can run more than once per term. For example, a first update with four results and
        // isLastUpdate false shows the list and keeps the spinner on. A final update with the same
        // four hides the spinner, and a final empty update also shows the no-result toast.
        getSearchService().searchSuggestion(term, new IMLService.Callback2<List<ISearchResult>, Boolean>() {
            @Override
            public void done(List<ISearchResult> results, Boolean isLastUpdate) {
                populateList(results);
                setLoadingSearch(!isLastUpdate);

                if (isLastUpdate && results.isEmpty()) {
                    MLUtil.showToast(getContext(), R.string.MessageNoSearchResult);
                }
            }

            @Override
            public void fail(Throwable ex) {
                MLUtil.showToast(getContext(), ex);
                setLoadingSearch(false);
            }
        });
    }

    /**
     * An empty list goes through setSearchResultVisible(false), which also cancels the suggestion
     * search and hides the spinner; the old adapter stays bound, but its container is hidden.
     */
    private void populateList(final List<ISearchResult> results) {
        final boolean isEmpty = results.isEmpty();
        setSearchResultVisible(!isEmpty);

        // Posting to the UI thread keeps adapter changes on that thread whatever thread the
        // callback ran on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListView != null && !isEmpty) {
                    mListView.setAdapter(new SearchListAdapter(getContext(), results));
                }
            }
        });
    }

    private void setSearchResultVisible(final boolean visible) {
        if (!visible) {
            // Hiding the results also asks the service to cancel the running suggestion search and
            // turns the spinner off.
            getSearchService().cancelSearchSuggestion();
            setLoadingSearch(false);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSearchContainer != null) {
                    // Container and placeholder are always set opposite to each other here; GONE
                    // frees the container's space for the placeholder.
                    mSearchContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                if (mSearchPlaceholder != null) {
                    mSearchPlaceholder.setVisibility(visible ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    private void hideKeyboard() {
        if (mSearchView != null) {
            MLUtil.hideKeyboard(getContext(), mSearchView);
        }
    }

    private void setLoadingSearch() {
        setLoadingSearch(true);
    }

    /**
     * Starting to load hides the placeholder, but stopping does not bring it back; only
     * setSearchResultVisible(false) shows it again.
     */
    private void setLoadingSearch(final boolean isLoading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSearchProgress != null) {
                    mSearchProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                }

                if (mSearchPlaceholder != null && isLoading) {
                    mSearchPlaceholder.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each service getter creates its instance through Injecter on the first call and returns the
     * cached one after that.
     */
    protected IAccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = Injecter.account(getContext());
        }

        return mAccountService;
    }

    protected ISearchService getSearchService() {
        if (mSearchService == null) {
            mSearchService = Injecter.search(getContext());
        }

        return mSearchService;
    }

    protected ILicenseService getLicenseService() {
        if (mLicenseService == null) {
            mLicenseService = Injecter.license(getContext());
        }

        return mLicenseService;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.landing_search;
    }

    @Override
    protected boolean isOptionsMenuEnabled() {
        return false;
    }
}
