package com.meldano.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldano.Preferences;
import com.meldano.R;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.IConfigService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLNavigationHandler;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Baseclass for Fragments
 */
public class MLFragment extends Fragment implements IMLFragment {
    /**
     * Request codes for the two close-confirmation dialogs. They must differ from each other and
     * from RC_SETTINGS (15), because onActivityResultFragment tells the results apart only by
     * these codes.
     */
    private static final int RC_DIALOG_CONFIRM_CLOSE_NAV_UP = 1000;
    private static final int RC_DIALOG_CONFIRM_CLOSE_NAV_BACK = 1001;
    protected static final int RC_SETTINGS = 15;
    /** Associated view */
    private View mViewRoot;
    /** Activity the fragment is attached to */
    private FragmentActivity mActivity;
    /** Progressbar shown in top bar */
    private ProgressBar mProgressDialogTopBar;
    /** Menu associated with the view */
    private Menu mMenu;
    /** Progressdialog shown while the fragments content is loading */
    private ProgressDialog mProgressDialog;

    /** If closing the view has to be confirmed by the user */
    private boolean mShouldConfirmCloseView;


    /** Settings service */
    private ISettingsService mSettingsService;
    /** Navigation service */
    private MLNavigationHandler mNavigation;
    /** Analytics service */
    private IAnalyticsService mAnalyticsService;
    /** Config service */
    private IConfigService mConfigService;

    /** List of services the fragment handles */
    private final List<IMLService> mServices = new ArrayList<>();

    /**
     * Returns the arguments this Fragment
     * was created with
     * @return Arguments of the fragment
     */
    public Bundle getExtras() {
        return getArguments();
    }

    /**
     * Called when the fragment is inflated
     *
     * @param inflater
     *            LayoutInflater to inflate xml's
     * @param container
     *            Container to provide views
     * @param savedInstanceState
     *            Bundle from previous instance
     * @return Root view to be displayed or null
     */
    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mActivity = getActivity();

        // Enable menu
        setHasOptionsMenu(isOptionsMenuEnabled());

        // inflate layout
        if (getLayoutResourceId() != Integer.MAX_VALUE)  {
            // Integer.MAX_VALUE means "no layout". In that case mViewRoot stays null and the
            // fragment has no view. attachToRoot is false because the fragment manager adds the
            // returned view itself.
            mViewRoot = inflater.inflate(getLayoutResourceId(), container, false);
            if (mViewRoot != null) {
                MLUtil.setupHelpButton(mViewRoot, mActivity);
            }
        }

        // register services of the fragment, anew for each view
        getServices().clear();
        onRegisterServices();

        // Services are registered before the view is returned, so the onStart/onResume loops
        // already include them.
        return mViewRoot;
    }

    /**
     * Searches the fragment's own view first, then the activity's hierarchy. Returns null when
     * neither exists.
     */
    protected View findViewById(int resId) {
        if (mViewRoot != null) {
            return mViewRoot.findViewById(resId);
        } else if (mActivity != null) {
            return mActivity.findViewById(resId);
        } else {
            return null;
        }
    }

    protected void finish() {
        // getContext() is overridden to return a FragmentActivity, so no cast is needed here.
        FragmentActivity activity = getContext();

        if (activity != null) {
            activity.supportFinishAfterTransition();
        }
    }

    /**
     * A null runnable is ignored. While detached, the runnable is posted to the main looper, so it
     * still runs and must tolerate having no activity.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        Activity activity = getContext();

        if (isAdded() && activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            // If the fragment isn't currently attached, have the
            // main thread run the Runnable.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /* MARK: Lifecycle */

    /**
     * Called when the fragment is attached to an activity
     * @param activity Activity associated
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity) {
        // The deprecated overload is kept for platforms that still call it. Both overloads record
        // the activity only when it is a FragmentActivity.
        super.onAttach(activity);
        if (activity instanceof FragmentActivity) {
            mActivity = (FragmentActivity) activity;
        }
    }

    /**
     * Called when the fragment is attached to an activity
     * @param context Activity or context associated
     */
    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    /**
     * Called when the fragment should be seen
     */
    @Override
    public void onStart() {
        super.onStart();

        // Services are notified after super, in registration order. Analytics is therefore last
        // when enabled.
        for (IMLService service: getServices()) {
            service.onStart(getContext());
        }
    }

    /**
     * Called when the fragment should no longer be seen
     */
    @Override
    public void onStop() {
        super.onStop();

        for (IMLService service: getServices()) {
            service.onStop(getContext());
        }
    }

    /**
     * Called when the fragment should be seen and interacted with
     */
    @Override
    public void onResume() {
        super.onResume();

        for (IMLService service: getServices()) {
            service.onResume(getContext());
        }
    }

    /**
     * Called when the fragment should no longer be seen and interacted with
     */
    @Override
    public void onPause() {
        super.onPause();

        for (IMLService service: getServices()) {
            service.onPause(getContext());
        }
    }

    /**
     * Called before the fragment should be destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        for (IMLService service: getServices()) {
            service.onDestroy(getContext());
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Adds ondemand services to this scope
     * @param services Services to be appended
     */
    protected void onRegisterServices(IMLService... services) {
        // Called without arguments from onCreateView. Subclasses pass their own services here.
        // Analytics is appended after them.
        for (IMLService service: services) {
            getServices().add(service);
        }

        // add analytics automatically
        if (isAnalyticsEnabled()) {
            getServices().add(getAnalytics());
        }
    }

    /**
     * Called when the fragment inflates options menu
     * @param menu        Menu to inflate
     * @param inflater    Inflater to inflate menu
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is stored even when the options menu is disabled, so getMenu() can still return
        // it.
        mMenu = menu;

        if (!isOptionsMenuEnabled()) {
            return;
        }

        int menuResourceID = getMenuResourceId();
        // Removes items already present in the menu, so only this fragment's custom and default
        // items remain.
        menu.clear();
        if (menuResourceID != Integer.MAX_VALUE) {
            // inflate individual menu
            inflater.inflate(menuResourceID, menu);
        }

        if (allowDefaultMenuItems()) {
            // inflate default menu
            inflater.inflate(R.menu.default_menu_fragment, menu);
        }

        if (allowTopBarProgressBar()) {
            // inflate progressbar for top bar
            MenuItem loadingIndicator = menu.findItem(R.id.default_menu_loading);
            // The loading item exists only if an inflated menu defines R.id.default_menu_loading.
            // Otherwise mProgressDialogTopBar stays null and showLoadingIndicator skips it.
            if (loadingIndicator != null) {
                View v = loadingIndicator.getActionView();
                mProgressDialogTopBar = v.findViewById(R.id.topbar_loading_indicator);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the menu disabled, handling is left entirely to the base Fragment.
        if (!isOptionsMenuEnabled()) {
            return super.onOptionsItemSelected(item);
        }

        int menuItemId = item.getItemId();

        // The subclass hook gets the first chance. Returning true there bypasses the default
        // options and home handling below.
        if (onOptionsItemSelected(menuItemId)) {
            return true;
        }

        if (menuItemId == R.id.default_menu_options) {
            return getNav().navigateToOptions();
        } else if (menuItemId == android.R.id.home) {
            // home activated
            return getNav().navigateUp(mActivity);
        }

        // Unhandled items return false so the activity can still process them.
        return false;
    }

    /**
     * Returns a localized String for the provided resource id. If the
     * fragment is not attached, an empty String is returned.
     *
     * @param stringId ID of the String that should be returned
     * @return String for the provided resource id
     */
    public final String getStr(int stringId) {
        // Fragment.getString throws when the fragment is not attached, so an empty string is
        // returned instead of crashing.
        Context context = getContext();
        if (context != null && isAdded()) {
            return context.getString(stringId);
        }

        return "";
    }

    /**
     * Returns the current menu
     * @return Current menu
     */
    protected Menu getMenu() {
        return mMenu;
    }

    /* MARK: Updating title of action bar */

    private ActionBar getAB () {
        FragmentActivity activity = getActivity();
        // Only an MLActivity supplies an action bar here. Any other host yields null.
        if (activity instanceof MLActivity) {
            return ((MLActivity) activity).getAB();
        }

        return null;
    }

    /**
     * Configures the current actionbar with title and subtitle
     * @param toolbar Action bar used in the activity
     * @return Fragment for chaining
     */
    public MLFragment setup (Toolbar toolbar) {
        // A null title or subtitle leaves the toolbar's current text unchanged.
        String title = getCurrentTitle();
        String subTitle = getCurrentSubtitle();

        // title is forced
        if (title != null) {
            toolbar.setTitle(title);
        }

        // subtitle is forced
        if (subTitle != null) {
            toolbar.setSubtitle(subTitle);
        }

        return this;
    }


    /**
     * Configures the current actionbar with title and subtitle
     * @param ab Action bar used in the activity
     * @return Fragment for chaining
     */
    public MLFragment setup (ActionBar ab) {
        String title = getCurrentTitle();
        String subTitle = getCurrentSubtitle();

        // title is forced
        if (title != null) {
            ab.setTitle(title);
        }

        // subtitle is forced
        if (subTitle != null) {
            ab.setSubtitle(subTitle);
        }

        return this;
    }

    /**
     * Forces the fragment to update its title
     */
    protected void updateTitle () {
        updateTitle(null, null);
    }

    /**
     * Forces the fragment to update its title to the given text
     * The given title will not be remembered
     */
    protected void updateTitle (String title, String subTitle) {
        Context context = getContext();
        if (context instanceof MLActivity) {
            MLActivity activity = (MLActivity) context;
            // Both set means both are passed on, and title alone means title only. Otherwise the
            // activity's default is used, so a subtitle given without a title is ignored.
            if (title != null && subTitle != null) {
                activity.updateTitle(title, subTitle);
            } else if (title != null) {
                activity.updateTitle(title);
            } else {
                activity.updateTitle();
            }
        }
    }

    /**
     * Returns the title associated with the resource id
     * @return Title associated with the resource id or null if
     *         resource id is not provided
     */
    private String getCurrentTitle() {
        // A custom title wins over the resource id, and Integer.MAX_VALUE means "no resource".
        // getString throws if called while detached.
        final String title = getCustomTitle();
        final int resourceID = getTitleResourceId();

        // check if there is a custom title provided
        if (title != null) {
            return title;
        } else if (resourceID != Integer.MAX_VALUE) {
            // resource is forced
            return getString(resourceID);
        }

        return null;
    }


    /**
     * Returns the subtitle associated with the resource id
     * @return Subtitle associated with the resource id or null if
     *         resource id is not provided
     */
    private String getCurrentSubtitle () {
        final String subtitle = getCustomSubtitle();
        final int resourceID = getSubtitleResourceId();

        // check if there is a custom subtitle provided
        if (subtitle != null) {
            return subtitle;
        } else if (resourceID != Integer.MAX_VALUE) {
            // resource is forced
            return getString(resourceID);
        }

        return null;
    }

    /* MARK: Getters */

    protected ISettingsService getSettings () {
        // Created lazily and cached once non-null. A call before attach passes a null context to
        // Injecter.
        if (mSettingsService == null) {
            mSettingsService = Injecter.settings(getContext());
        }

        return mSettingsService;
    }

    protected MLNavigationHandler getNav () {
        if (mNavigation == null) {
            mNavigation = new MLNavigationHandler(getContext());
        }

        return mNavigation;
    }

    protected IAnalyticsService getAnalytics () {
        if (mAnalyticsService == null) {
            mAnalyticsService = Injecter.analytics(getContext());
        }

        return mAnalyticsService;
    }

    protected IConfigService getConfigService () {
        if (mConfigService == null) {
            mConfigService = Injecter.config(getContext());
        }

        return mConfigService;
    }

    /**
     * Returns activity or underlying context this fragment is attached to
     */
    @Override
    public FragmentActivity getContext() {
        // Prefers the activity recorded in onAttach or onCreateView, and falls back to
        // getActivity(). It can be null before attach.
        return mActivity == null ? getActivity() : mActivity;
    }

    /**
     * Returns the current services the fragment provides
     * @return List of current service
     */
    private List<IMLService> getServices () {
        return mServices;
    }

    /* MARK: Loading Indicator */

    /**
     * Returns the only instance of the progress dialog
     * Creates the progress dialog if necessary
     * @return Progress dialog associated with the fragment
     */
    private ProgressDialog getProgressDialog() {
        // The dialog is created once and reused. Its message is set only at creation.
        if (mProgressDialog == null) {
            // create progress dialog
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(getString(R.string.MessageLoading));
        }

        return mProgressDialog;
    }

    /**
     * Hides the loading indicator
     * @return Fragment for chaining
     */
    public MLFragment hideLoadingIndicator () {
        return showLoadingIndicator(false);
    }

    /**
     * Shows the loading indicator
     * @return Fragment for chaining
     */
    public MLFragment showLoadingIndicator () {
        return showLoadingIndicator(true);
    }

    /**
     * Shows or hides the loading indicator
     * @param show State indicating if indicator shows loading or done
     * @return Fragment for chaining
     */
    public MLFragment showLoadingIndicator (final boolean show) {
        // Returns without effect when no activity has been recorded.
        if (mActivity == null) {
            return this;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // use progress dialog
                if (allowProgressDialog()) {
                    // showProgressDialog posts its own runnable through runOnUiThread. On the UI
                    // thread Activity.runOnUiThread runs it immediately.
                    showProgressDialog(show);
                }

                // use top bar indicator
                if (mProgressDialogTopBar != null) {
                    // GONE rather than INVISIBLE, so the hidden indicator takes no space in the
                    // top bar.
                    mProgressDialogTopBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        });

        return this;
    }

    /**
     * Shows the progress dialog
     * @return Fragment for chaining
     */
    public MLFragment showProgressDialog() {
        return showProgressDialog(true);
    }

    /**
     * Hides the progress dialog
     * @return Fragment for chaining
     */
    public MLFragment hideProgressDialog() {
        return showProgressDialog(false);
    }

    /**
     * Shows or hides the progress dialog
     * @param show Indicates if it should be hidden or shown
     * @return Fragment for chaining
     */
    public MLFragment showProgressDialog(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog progress = getProgressDialog();
                if (progress != null) {
                    if (show) {
                        // The isShowing check avoids calling show() twice. hide() keeps the
                        // instance so it can be shown again later.
                        if (!progress.isShowing()) {
                            progress.show();
                        }
                    } else {
                        progress.hide();
                    }
                }
            }
        });

        return this;
    }


    /**
     * Indicates if the fragment is executing background tasks
     *
     * @param isLoading
     *            State that indicates if the fragment is loading
     */
    protected void setLoadingState(boolean isLoading) {
        showLoadingIndicator(isLoading);
    }


    protected void setShouldConfirmCloseView() {
        setShouldConfirmCloseView(true);
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    protected void setShouldConfirmCloseView(Boolean shouldConfirm) {
        mShouldConfirmCloseView = shouldConfirm;
    }

    protected boolean getShouldConfirmCloseView() {
        return mShouldConfirmCloseView;
    }

    /* MARK: MLActivity interaction */

    /**
     * Called when system back navigation is pressed
     */
    @Override
    public boolean onBackPressed() {
        // By default the fragment does not consume the back press.
        return false;
    }

    @Override
    public boolean onSystemBack() {
        if (getShouldConfirmCloseView()) {
            // When closing needs confirmation, back navigation is held and the dialog is shown
            // instead. The result is inverted from show(), which is the opposite of
            // onNavigateUpSelected. The actual close happens later in onActivityResultFragment
            // under RC_DIALOG_CONFIRM_CLOSE_NAV_BACK.
            return !new MLDialogHelper(getContext()).setBinaryChoice()
                    .setMessage(R.string.LabelConfirmCloseView)
                    .setTitle(R.string.LabelTitleConfirm)
                    .setButtonText(R.string.ButtonLabelCancel, 0)
                    .setButtonText(R.string.ButtonLabelClose, 1)
                    .setRequestCode(RC_DIALOG_CONFIRM_CLOSE_NAV_BACK)
                    .show();
        }

        // No confirmation required, so true lets the back navigation go ahead.
        return true;
    }

    /**
     * Called when item in the actionbar was selected
     * @param id Id of the item
     * @return    True if it was handled
     */
    protected boolean onOptionsItemSelected(int id) {
        return false;
    }

    /**
     * Called when up navigation (to the left of the
     * action-bar) is pressed
     */
    @Override
    public boolean onNavigateUpSelected() {
        if (getShouldConfirmCloseView()) {
            // Returns show()'s result directly, unlike onSystemBack. Navigating up on "Close" is
            // done in onActivityResultFragment under RC_DIALOG_CONFIRM_CLOSE_NAV_UP.
            return new MLDialogHelper(getContext()).setBinaryChoice()
                    .setMessage(R.string.LabelConfirmCloseView)
                    .setTitle(R.string.LabelTitleConfirm)
                    .setButtonText(R.string.ButtonLabelCancel, 0)
                    .setButtonText(R.string.ButtonLabelClose, 1)
                    .setRequestCode(RC_DIALOG_CONFIRM_CLOSE_NAV_UP)
                    .show();
        }
        return false;
    }

    /**
     * Called when a started activity or dialog
     * returns a result
     *
     * @param requestCode
     *            Identifier to identify the request
     * @param resultCode
     *            Result from the activity
     * @param data
     *            Intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment hook runs before super, and its boolean result is ignored here.
        onActivityResultFragment(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when result indicate a fragment should
     * handle it
     *
     * @param requestCode
     *            Identifier to identify the request
     * @param resultCode
     *            Result from the activity
     * @param data
     *            Intent data
     * @return Indicates if fragment handled the result
     */
    public boolean onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SETTINGS) {
            // Result code 1 is the button registered with index 1 ("Close" in the confirm
            // dialogs). Any other code, such as Cancel (0), falls through and returns false.
            if (resultCode == 1) {
                getNav().navigateTo(Preferences.class);
                return true;
            }
        } else if (requestCode == RC_DIALOG_CONFIRM_CLOSE_NAV_UP) {
            if (resultCode == 1) {
                // The flag is cleared before navigating, so the navigation this triggers does not
                // ask for confirmation a second time.
                setShouldConfirmCloseView(false);
                getNav().navigateUp(getContext());
                return true;
            }
        } else if (requestCode == RC_DIALOG_CONFIRM_CLOSE_NAV_BACK) {
            if (resultCode == 1) {
                FragmentActivity context = getContext();
                if (context != null) {
                    // The flag is cleared only when there is an activity to finish. The result
                    // still counts as handled when there is none.
                    setShouldConfirmCloseView(false);
                    context.supportFinishAfterTransition();
                }
                return true;
            }
        }

        return false;
    }

    /* MARK: Override */

    /**
     * Provides fragment's layout resource id
     * @return Layout resource id
     */
    protected int getLayoutResourceId() {
        // Integer.MAX_VALUE is the "not provided" sentinel for all resource-id hooks in this
        // class.
        return Integer.MAX_VALUE;
    }

    /**
     * Provides resource id of the title's string
     * that should be forced to be displayed in the
     * title bar. This has no effect if there is a
     * custom title provided.
     * @return Id of the resource that should be displayed as
     *         title
     */
    protected int getTitleResourceId() {
        return Integer.MAX_VALUE;
    }

    /**
     * Provides resource id of the subtitle's string
     * that should be forced to be displayed in the
     * title bar. This has no effect if there is a
     * custom subtitle provided.
     * @return Id of the resource that should be displayed as
     *         subtitle
     */
    protected int getSubtitleResourceId() {
        return Integer.MAX_VALUE;
    }

    /**
     * Custom title that should always be forced to
     * display in the title bar independent from title
     * resource id.
     * @return String that should be shown or null to show
     *         title resource id
     */
    protected String getCustomTitle() {
        return null;
    }

    /**
     * Custom subtitle that should always be forced to
     * display in the title bar independent from subtitle
     * resource id.
     * @return String that should be shown or null to show
     *         subtitle resource id
     */
    protected String getCustomSubtitle() {
        return null;
    }

    /**
     * Provides fragment's xml menu resource id
     * @return Menu resource id
     */
    protected int getMenuResourceId() {
        return Integer.MAX_VALUE;
    }

    /**
     * Provides if fragment should register to default menu
     * @return Enabled state
     */
    protected boolean allowDefaultMenuItems() {
        return false;
    }

    /**
     * Provides if fragment should register menu item
     * @return Enabled state
     */
    protected boolean isOptionsMenuEnabled() {
        return true;
    }

    /**
     * Provides if loading should be shown in progress dialog
     * @return Boolean that indicates if the progress dialog
     *         should be shown
     */
    protected boolean allowProgressDialog() {
        return false;
    }

    /**
     * Provides if loading should be shown in top bar
     * @return Boolean that indicates if the top bar shows
     *         loading state
     */
    protected boolean allowTopBarProgressBar() {
        // This has effect only when an inflated menu contains the loading item.
        return true;
    }

    /**
     * Provides if analytics are enabled
     * @return Enabled state
     */
    protected boolean isAnalyticsEnabled() { return true; }
}
