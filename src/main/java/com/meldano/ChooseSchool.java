/*
 * Lets the user pick a school in two steps on one ListView: first a list of school types, then the
 * schools of the chosen type, after which the choice is saved in the settings and the screen
 * closes. chosenSchoolType holds the state that decides which step is shown. A tap on a type sets
 * it, back or up clears it, and onResume, onCreateOptionsMenu and both back handlers read it. Both
 * lists load through school service callbacks, which switch the loading view and replace the list
 * adapter, showing the no-result view when the list is empty or the call fails. A consumer who
 * already has a school gets a toast, and the screen closes at once.
 */
package com.meldano;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.listadapter.SchoolListAdapter;
import com.meldano.listadapter.SchoolTypeListAdapter;
import com.meldano.model.Consumer;
import com.meldano.model.Model;
import com.meldano.model.School;
import com.meldano.model.SchoolType;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseSchool extends MLActivity {

    protected static final String TAG = "com.meldano.ChooseSchool";

    /**
     * Type list from the last successful load, kept so back or up can return from the school step
     * without loading again; it starts empty.
     */
    private List<SchoolType> items = new ArrayList<SchoolType>();

    /**
     * Null while the type list is shown and set while a type's schools are shown; this decides
     * whether onResume reloads, whether search is shown and what back does.
     */
    private SchoolType chosenSchoolType;

    private ListView mList;

    private View mViewContent;
    private View mViewNoResult;
    private View mViewLoading;
    /**
     * Assigned only in onCreateOptionsMenu, when the search item has an action view.
     */
    private EditText mViewEditTextSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs alongside the layout setup below; only a consumer with a school finishes the
        // activity, and a failed lookup leaves the screen open.
        Injecter.license(getContext()).getConsumer(new IMLService.Callback<Consumer>() {
            @Override
            public void done(Consumer consumer) {
                if (consumer.hasSchool()) {
                    MLUtil.showToast(getActivity(), R.string.MessageChooseSchoolHasLicense);
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void fail(Throwable e) {

            }
        });

        mList = (ListView) findViewById(R.id.choose_school_list);
        if (mList != null) {
            // Lets setFilterText from the search watcher narrow whatever adapter is currently on
            // the list.
            mList.setTextFilterEnabled(true);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // One listener serves both steps, and the item's type chooses the path: a
                    // SchoolType loads its schools, a School completes the choice, and any other
                    // item is ignored.
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof SchoolType) {
                        chosenSchoolType = (SchoolType) item;
                        onSchoolTypeChosen(chosenSchoolType);
                    } else if (item instanceof School) {
                        onSchoolChosen((School) item);
                    }
                }
            });
            mList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false after hiding the keyboard lets the list still scroll and
                    // receive item clicks.
                    hideKeyboard();
                    return false;
                }
            });
        }

        mViewNoResult = findViewById(R.id.choose_school_infoview);
        mViewContent = findViewById(R.id.choose_school_content);
        mViewLoading = findViewById(R.id.choose_school_loadingview);

        View button = findViewById(R.id.choose_school_button_retry);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry hides the no-result view and reloads the school type list.
                    mViewNoResult.setVisibility(View.INVISIBLE);
                    update();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume at the type level, so the type list is reloaded. At the school
        // level the schools and their search stay as they are.
        if (!hasChosenSchoolType()) {
            update();
        }
    }

    @Override
    protected void setLoadingState(boolean loadingState) {
        super.setLoadingState(loadingState);
        // Mirrors the base loading state on this screen's own loading view.
        mViewLoading.setVisibility(loadingState ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean hasChosenSchoolType() {
        return chosenSchoolType != null;
    }

    private void update() {
        setLoadingState(true);
        // On success items is replaced, so back navigation later reuses it. On failure items keeps
        // its previous content while an empty list is shown, which brings up the no-result view
        // and its retry button.
        Injecter.school(getContext()).getSchools(new IMLService.Callback<List<SchoolType>>() {
            @Override
            public void done(List<SchoolType> result) {
                items = result;
                updateVisualStateSchoolType(items);
                setLoadingState(false);
            }

            @Override
            public void fail(Throwable e) {
                updateVisualStateSchoolType(new ArrayList<SchoolType>());
                setLoadingState(false);
            }
        });
    }

    private void updateVisualStateSchoolType(List<SchoolType> items) {
        // An empty list shows only the no-result view, but the adapter is still replaced so the
        // old step's rows are not left behind.
        setListVisualState(items.isEmpty());
        populateListSchoolType(items);
    }

    private void updateVisualStateSchool(List<School> items) {
        setListVisualState(items.isEmpty());
        populateListSchool(items);
    }

    private void setListVisualState(boolean isEmptyList) {
        // Exactly one of content and no-result is visible; the loading view is switched separately
        // in setLoadingState.
        mViewContent.setVisibility(isEmptyList ? View.INVISIBLE : View.VISIBLE);
        mViewNoResult.setVisibility(isEmptyList ? View.VISIBLE : View.INVISIBLE);
    }

    private void populateListSchoolType(List<SchoolType> items) {
        // A new adapter replaces whichever step's list was shown before.
        mList.setAdapter(new SchoolTypeListAdapter(getContext(), items));
    }

    private void populateListSchool(List<School> items) {
        mList.setAdapter(new SchoolListAdapter(getContext(), items));
    }

    @Override
    public void onBackPressed() {
        // From the school step, back returns to the cached type list without a reload and rebuilds
        // the menu so search is hidden; only from the type step does the activity handle back
        // normally.
        if (hasChosenSchoolType()) {
            chosenSchoolType = null;
            supportInvalidateOptionsMenu();
            updateVisualStateSchoolType(items);
        } else {
            chosenSchoolType = null;
            super.onBackPressed();
        }
    }

    @Override
    protected boolean onNavigateUpSelected() {
        // Does the same step back as onBackPressed. Returns true only when it moved from schools
        // to types and false when already on the type step.
        boolean handled = false;

        if (hasChosenSchoolType()) {
            chosenSchoolType = null;
            supportInvalidateOptionsMenu();
            updateVisualStateSchoolType(items);
            handled = true;
        } else {
            chosenSchoolType = null;
        }

        return handled;
    }

    private void hideKeyboard() {
        MLUtil.hideKeyboard(getContext(), mViewEditTextSearch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is set up only when the base call created the menu. On the school step
        // it is expanded and shown; on the type step it is hidden. Each
        // supportInvalidateOptionsMenu call runs this again after the step changes.
        boolean retval = super.onCreateOptionsMenu(menu);

        if (retval) {
            MenuItem searchMenuItem = menu.findItem(R.id.choose_school_menu_search);
            View searchActionView = searchMenuItem.getActionView();
            if (searchActionView != null) {
                mViewEditTextSearch = (EditText) searchActionView.findViewById(R.id.actionbar_input_search_edit_text);

                if (hasChosenSchoolType()) {
                    searchMenuItem.expandActionView();
                    searchMenuItem.setVisible(true);
                    // A watcher is attached each time the menu is built on the school step, and it
                    // filters the current school adapter as the user types.
                    mViewEditTextSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Empty text clears the filter, so every school of the chosen type is
                            // listed again.
                            if (TextUtils.isEmpty(s) || s.length() < 1) {
                                mList.clearTextFilter();
                            } else {
                                mList.setFilterText(s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    });
                } else {
                    searchMenuItem.setVisible(false);
                }
            }
            retval = true;
        } else {
            retval = false;
        }

        return retval;
    }

    private void onSchoolTypeChosen(SchoolType schoolType) {
        setLoadingState(true);
        // chosenSchoolType is already set before this call, so a menu rebuilt in done shows
        // search. On failure an empty school list with the no-result view appears,
        // chosenSchoolType stays set, and back still returns to the types.
        Injecter.school(getContext()).getSchools(schoolType.getId(), new IMLService.Callback<List<School>>() {
            @Override
            public void done(List<School> result) {
                // Rebuilding the menu only after the schools arrive makes onCreateOptionsMenu see
                // the chosen type and show the search field.
                supportInvalidateOptionsMenu();
                updateVisualStateSchool(result);
                setLoadingState(false);
            }

            @Override
            public void fail(Throwable e) {
                updateVisualStateSchool(new ArrayList<School>());
                setLoadingState(false);
            }
        });
    }

    private void onSchoolChosen(School school) {
        // An invalid school shows an error toast and leaves the screen open so another can be
        // picked.
        if (Model.isNotValid(school)) {
            MLUtil.showToast(getActivity(), new MLException(ErrorCode.CHOOSE_SCHOOL_INVALID_CHOICE));
            return;
        }

        // When a school with a positive id was stored before, analytics records it as unchosen
        // before the new choice is recorded.
        School chosenSchool = getSettings().getSchool();
        if (chosenSchool != null && chosenSchool.getId() > 0) {
            getAnalytics().schoolUnchosen();
        }

        getSettings().setSchool(school);
        getAnalytics().schoolChosen();
        // The unknown-school entry is saved like any other but gets no toast; others show the
        // success text, a space and the school name.
        if (!school.isUnknownSchool()) {
            MLUtil.showToast(this, getString(R.string.MessageSuccessSetCurrentSchool) + " " + school.getName());
        }
        supportFinishAfterTransition();
    }

    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleChooseSchool;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return true;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.choose_school;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.choose_school_menu;
    }
}
