/*
 * Base activity that applies an optional window background and layout, then drives toolbar titles,
 * the options menu, progress indicators and back/up navigation through overridable hook methods
 * that return defaults or RESOURCE_INVALID_ID. During onCreate it reads two navigation flags from
 * the saved state or the intent extras, then sets up fragments, the top bar and the registered
 * services, in that order. Each lifecycle callback is forwarded to the registered IMLService
 * instances in registration order. Activity results that this class does not handle itself go to
 * the first service that accepts them. Back and up presses are first offered to attached fragments
 * implementing IMLFragment, which can handle or veto them before the default behavior runs.
 */
package com.meldano.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.meldano.R;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.ui.util.LocaleHelper;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLNavigationHandler;
import com.meldano.util.MLUtil;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: Parent activity; should be used in all activities.
 * Child activities can easily configure the option menus and top bars.
 * Fragments in this activity can easily handle the back behavior using the {@link IMLFragment} interface
*/
public class MLActivity extends AppCompatActivity
{
    /**
     * Sentinel returned by the resource-id hooks to mean "no resource"; when a hook returns it, no
     * layout, background, menu, title or subtitle resource is applied.
     */
    public static final int RESOURCE_INVALID_ID = Integer.MAX_VALUE;
    /**
     * Boolean keys read in onCreate from the saved state, or from the intent extras on first
     * creation, and written back in onSaveInstanceState.
     */
    public static final String KEY_PARAM_USE_BACK_NAVIGATION_ON_UP = "useBackNavigationOnUp";
    public static final String KEY_PARAM_USE_UP_NAVIGATION_ON_BACK = "useUpNavigationOnBack";

    /**
     * Request code that makes onActivityResult finish this activity whatever the result code.
     */
    public static final int RC_FINISH = 100;
    /**
     * Request code for the exit confirmation dialog; a result code of 1 ends the process.
     */
    public static final int RC_DIALOG_EXIT_APP = 666;

    /**
     * Services added in onRegisterServices; every lifecycle callback and any unmatched activity
     * result is passed to them in this order.
     */
    private final List<IMLService> mServices = new ArrayList<>();
    /**
     * Bitmaps decoded by generateBitmapDrawable, recycled and forgotten in onDestroy.
     */
    private final List<Bitmap> mBitmaps = new ArrayList<>();

    private Toolbar mToolbar;
    /**
     * Set to this in onCreate; getContext falls back while it is still null.
     */
    private MLActivity mContext;
    /**
     * Base context as passed to attachBaseContext, before LocaleHelper wraps it.
     */
    private Context mOriginalContext;
    private ISettingsService mSettings;
    private IAnalyticsService mAnalytics;
    private ProgressDialog mProgressDialog;
    /**
     * Spinner inside the default menu's loading action view; null until onCreateOptionsMenu finds
     * it, and showLoadingIndicator skips it while null.
     */
    private ProgressBar mProgressDialogTopBar;
    private MLNavigationHandler mNavigation;
    /**
     * Last menu passed to onCreateOptionsMenu, kept even when no items were inflated.
     */
    private Menu mMenu;
    /**
     * A non-null custom title or subtitle takes priority over the matching resource hook in
     * getCurrentTitle and getCurrentSubtitle.
     */
    private String mCustomTitle;
    private String mCustomSubtitle;
    private boolean mUseBackNavigationOnUp;
    private boolean mUseUpNavigationOnBack;

    /**
     * Returns the sentinel unless a subclass supplies a container view id.
     */
    public int getFragmentContainerResourceId() {
        return RESOURCE_INVALID_ID;
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Background and layout are applied before super.onCreate; the layout has to be in place
        // before setupTopBar so findViewById can find the toolbar.
        this.setWindowBackground();
        int layoutResourceId = this.getLayoutResourceId();

        if (layoutResourceId != RESOURCE_INVALID_ID)
        {
            this.setContentView(layoutResourceId);
        }

        super.onCreate(savedInstance);

        // With no saved state (first creation) the intent extras supply the flags; if both are
        // null the flags keep their false defaults.
        if (savedInstance == null)
        {
            savedInstance = this.getIntent().getExtras();
        }

        if (savedInstance != null)
        {
            mUseBackNavigationOnUp = savedInstance.getBoolean(KEY_PARAM_USE_BACK_NAVIGATION_ON_UP, false);
            mUseUpNavigationOnBack = savedInstance.getBoolean(KEY_PARAM_USE_UP_NAVIGATION_ON_BACK, false);
        }

        this.mContext = this;

        if (!this.allowScreenshots()) {
            this.disableScreenshots();
        }

        MLUtil.setupHelpButton(this);
        // Fragments are set up before the top bar so that fragments added here can receive the bar
        // when setupTopBar passes it to MLFragment instances; services are registered last.
        this.setupFragments(savedInstance);
        this.setupTopBar();
        // Called with no arguments; a subclass overriding onRegisterServices can pass its own
        // services to super.
        this.onRegisterServices();
    }

    /**
     * Appends the given services, then the analytics and settings services only when analytics is
     * enabled. Example: one service gives the list [service, analytics, settings]; with analytics
     * disabled, settings is not registered either.
     */
    protected void onRegisterServices(IMLService... services)
    {
        for (IMLService service: services)
        {
            this.getServices().add(service);
        }

        if (this.isAnalyticsEnabled())
        {
            this.getServices().add(this.getAnalytics());
            this.getServices().add(this.getSettings());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        for (IMLService service : this.getServices())
        {
            service.onStart(this.getContext());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The progress dialog is dismissed before services are stopped, so it is not left showing
        // while the activity is off screen.
        this.dismissProgressDialog();

        for (IMLService service : this.getServices())
        {
            service.onStop(this.getContext());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        for (IMLService service : this.getServices())
        {
            service.onResume(this.getContext());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (IMLService service : this.getServices())
        {
            service.onPause(this.getContext());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Bitmaps are recycled before the services receive onDestroy.
        this.recycleResources();

        for (IMLService service : this.getServices())
        {
            service.onDestroy(this.getContext());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads them back from the saved state.
        outState.putBoolean(KEY_PARAM_USE_BACK_NAVIGATION_ON_UP, mUseBackNavigationOnUp);
        outState.putBoolean(KEY_PARAM_USE_UP_NAVIGATION_ON_BACK, mUseUpNavigationOnBack);
    }

    /**
     * Public entry that forwards to the protected onActivityResult, so code holding this activity
     * can deliver a result to it.
     */
    public void onActivityResults(int requestCode, int resultCode, Intent data) {
        this.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The two fixed request codes are checked first and never reach the services or super.
        if (requestCode == RC_FINISH)
        {
            this.supportFinishAfterTransition();
        }
        else if (requestCode == RC_DIALOG_EXIT_APP)
        {
            // 1 is the value given to the Quit button in showExitAppConfirmDialog; any other
            // result, such as 0 for Back, leaves the app running.
            if (resultCode == 1)
            {
                System.exit(0);
            }
        }
        else
        {
            boolean success = false;

            // Once a service has handled the result, the remaining ones are skipped
            for (IMLService service : this.getServices())
            {
                if (success || service.onActivityResult(requestCode, resultCode, intent))
                {
                    success = true;
                }
            }

            // The framework's handling runs only when no service accepted the result.
            if (!success)
            {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    // OPTIONS MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Stored before the early return so getMenu also works for activities without options.
        mMenu = menu;

        if (this.hasNoOptionsMenu())
        {
            return false;
        }
        else
        {
            MenuInflater inflater = this.getMenuInflater();
            int resource = this.getMenuResourceId();
            // Cleared before inflating so that repeated calls do not stack duplicate items.
            menu.clear();

            // Subclass items are inflated first, so the default items follow them.
            if (resource != RESOURCE_INVALID_ID)
            {
                inflater.inflate(resource, menu);
            }

            if (this.allowDefaultMenuItems()) {
                inflater.inflate(R.menu.default_menu, menu);
                
                // The spinner is looked up only in the default menu's loading item; with default
                // items or this flag disabled, the field stays null or keeps an earlier value.
                if (this.allowTopBarProgressBar())
                {
                    MenuItem item = menu.findItem(R.id.default_menu_loading);
                    if (item != null) {
                        mProgressDialogTopBar = item.getActionView().findViewById(R.id.topbar_loading_indicator);
                    }
                }
            }

            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (this.hasNoOptionsMenu())
        {
            // Activities without options defer entirely to the framework.
            return super.onOptionsItemSelected(item);
        }
        else
        {
            final int EVENT = item.getItemId();
            // The subclass hook sees the id first, so it can override the built-in options and
            // home handling.
            final boolean CONSUMED = this.onOptionsItemSelected(EVENT);

            if (CONSUMED)
            {
                return true;
            }
            else if (EVENT == R.id.default_menu_options)
            {
                return this.getNav().navigateToOptions();
            }
            else if (EVENT == android.R.id.home)
            {
                // With back-on-up, the up arrow acts like a consumed back press: fragments can
                // only veto it through onSystemBack, and their onBackPressed and the up-on-back
                // path are skipped.
                if (this.useBackNavigationOnUp())
                {
                    this.onBackPressed(true);
                    return true;
                }
                else
                {
                    // A fragment's onNavigateUpSelected is tried first; the navigation handler
                    // runs only if none returns true.
                    return this.onNavigateUpSelected() || this.getNav().navigateUp(this.getActivity());
                }
            }
            else
            {
                // Unknown ids return false without calling super.
                return false;
            }
        }
    }

    // TOPBAR / ACTION BAR / TITLE / LOCALE

    @Override
    protected void attachBaseContext(Context newBase)
    {
        this.mOriginalContext = newBase;
        // Settings are read here, before onCreate, to wrap the base context in the stored locale;
        // getSettings creates the settings service on first use.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, this.getSettings().getLocale()));
    }

    public ActionBar getAB() {
        return getSupportActionBar();
    }

    protected Menu getMenu() {
        return mMenu;
    }

    private void setupTopBar()
    {
        Toolbar TB = this.getToolbar();
        if (TB != null)
        {
            // Making the toolbar the support action bar means getAB, and so the second setup call,
            // work on the bar backed by this toolbar.
            this.setSupportActionBar(TB);
            this.setup(TB);
        }

        this.setup(this.getAB());
    }

    protected Toolbar getToolbar() {
        // Cached after the first successful lookup; in layouts without R.id.toolbar it stays null
        // and the lookup repeats on later calls.
        if (mToolbar == null) {
            mToolbar = this.findViewById(R.id.toolbar);
        }

        return mToolbar;
    }

    protected void updateTitle(String title, String subtitle)
    {
        mCustomTitle = title;
        mCustomSubtitle = subtitle;
        this.updateTitle();
    }

    /**
     * Any custom subtitle set earlier is kept.
     */
    protected void updateTitle(String title)
    {
        mCustomTitle = title;
        this.updateTitle();
    }

    protected void updateTitle()
    {
        // Uses the cached field, so the toolbar is only updated once getToolbar has found it.
        if (mToolbar != null)
        {
            this.updateTitle(mToolbar);
        }

        this.updateTitle(this.getAB());
    }

    protected void updateTitle(ActionBar AB)
    {
        this.setTitle(this.getCurrentTitle(), AB);
        this.setSubtitle(this.getCurrentSubtitle(), AB);
    }

    protected void updateTitle(Toolbar TB)
    {
        this.setTitle(this.getCurrentTitle(), TB);
        this.setSubtitle(this.getCurrentSubtitle(), TB);
    }

    protected void setTitle(final String title, final Toolbar TB)
    {
        // Posted through runOnUiThread so callers may update titles from any thread; a null title
        // or bar leaves the current title in place.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (title != null && TB != null)
                {
                    TB.setTitle(title);
                }
            }
        });
    }

    protected void setSubtitle(final String subtitle, final Toolbar TB)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (subtitle != null && TB != null)
                {
                    TB.setSubtitle(subtitle);
                }
            }
        });
    }


    /**
     * Same as the toolbar variant, applied to the action bar; null values change nothing.
     */
    protected void setTitle(final String title, final ActionBar AB)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (title != null && AB != null)
                {
                    AB.setTitle(title);
                }
            }
        });
    }

    protected void setSubtitle(final String subtitle, final ActionBar AB)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (subtitle != null && AB != null)
                {
                    AB.setSubtitle(subtitle);
                }
            }
        });
    }

    /**
     * Resolves in priority order: custom title, then title resource, then the activity's own
     * title. Because the default title resource is app_name, the last branch is reached only when
     * a subclass returns RESOURCE_INVALID_ID.
     */
    public String getCurrentTitle()
    {
        final String CUSTOM_TITLE = this.getCustomTitle();
        final int RESOURCE_ID = this.getTitleResourceId();

        if (CUSTOM_TITLE != null)
        {
            return CUSTOM_TITLE;
        }
        else if (RESOURCE_ID != RESOURCE_INVALID_ID)
        {
            return this.getString(RESOURCE_ID);
        }
        else
        {
            return this.getTitle().toString();
        }
    }

    /**
     * Same priority without a final fallback: returns null when neither is set, and the subtitle
     * setters then leave the existing subtitle untouched.
     */
    private String getCurrentSubtitle()
    {
        final String CUSTOM_SUBTITLE = this.getCustomSubtitle();
        final int RESOURCE_ID = this.getSubtitleResourceId();

        if (CUSTOM_SUBTITLE != null)
        {
            return CUSTOM_SUBTITLE;
        }
        else if (RESOURCE_ID != RESOURCE_INVALID_ID)
        {
            return this.getString(RESOURCE_ID);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns this for chaining and ignores a null bar. Only fragments currently in the support
     * fragment manager that are MLFragment instances receive the bar.
     */
    protected MLActivity setup(Toolbar topBar)
    {
        if (topBar == null)
        {
            return this;
        }

        this.updateTitle(topBar);

        if (this.allowFragmentsTopBarControl())
        {
            for (Fragment F : this.getFragments())
            {
                if (F instanceof MLFragment)
                {
                    ((MLFragment) F).setup(topBar);
                }
            }
        }

        return this;
    }

    protected MLActivity setup(ActionBar AB)
    {
        if (AB == null)
        {
            return this;
        }

        this.updateTitle(AB);

        // Up display is only switched on here, never off, so returning false keeps whatever the
        // bar already had.
        if (this.enableTitleBarBackNavigation())
        {
            AB.setDisplayHomeAsUpEnabled(true);
            AB.setDisplayShowHomeEnabled(true);
            AB.setHomeButtonEnabled(true);
        }

        if (this.allowFragmentsTopBarControl())
        {
            for (Fragment F : this.getFragments())
            {
                if (F instanceof MLFragment)
                {
                    ((MLFragment) F).setup(AB);
                }
            }
        }

        return this;
    }

    /**
     * Empty hook, called in onCreate before the top bar is set up, with the saved state or the
     * intent extras.
     */
    protected void setupFragments(Bundle savedInstance) {}

    // DRAWING

    private void setWindowBackground()
    {
        // Example: on a 1080x1920 display the resource is decoded with a requested size of 1080 by
        // 1920 and set as the window background; nothing happens when the hook returns the
        // sentinel.
        final int RESOURCE_ID = this.getBackgroundResourceId();
        Point size = new Point();

        if (RESOURCE_ID != RESOURCE_INVALID_ID)
        {
            this.getWindowManager().getDefaultDisplay().getSize(size);
            BitmapDrawable backgroundDrawable = this.generateBitmapDrawable(RESOURCE_ID, size.x, size.y);
            this.getWindow().setBackgroundDrawable(backgroundDrawable);
        }
    }

    protected BitmapDrawable generateBitmapDrawable(int resourceId, int reqWidth, int reqHeight)
    {
        // A drawable returned here is valid until onDestroy, which recycles its bitmap.
        final Bitmap BITMAP = MLUtil.decodeBitmapFromResource(this.getResources(), resourceId, reqWidth, reqHeight);
        final BitmapDrawable BACKGROUND = new BitmapDrawable(this.getResources(), BITMAP);
        this.mBitmaps.add(BITMAP);
        return BACKGROUND;
    }

    /**
     * Same as the sized overload but without requested dimensions; the bitmap is likewise tracked
     * for recycling in onDestroy.
     */
    protected BitmapDrawable generateBitmapDrawable(int resourceId)
    {
        final Bitmap BITMAP = MLUtil.decodeBitmapFromResource(this.getResources(), resourceId);
        final BitmapDrawable BACKGROUND = new BitmapDrawable(this.getResources(), BITMAP);
        this.mBitmaps.add(BITMAP);
        return BACKGROUND;
    }

    private void recycleResources()
    {
        // Null entries are skipped, and the list is cleared afterwards so no bitmap is recycled
        // twice.
        for (Bitmap B : this.mBitmaps)
        {
            if (B != null)
            {
                B.recycle();
            }
        }

        this.mBitmaps.clear();
    }

    // GETTERS

    protected ISettingsService getSettings() {
        // Created on first use, because attachBaseContext needs it before onCreate runs.
        if (mSettings == null) {
            mSettings = Injecter.settings(this);
        }

        return mSettings;
    }

    protected MLNavigationHandler getNav() {
        if (mNavigation == null) {
            mNavigation = new MLNavigationHandler(this);
        }

        return mNavigation;
    }

    protected IAnalyticsService getAnalytics()
    {
        if (mAnalytics == null)
        {
            mAnalytics = Injecter.analytics(this);
        }

        return mAnalytics;
    }

    protected Branch getBranchInstance() {
        return Branch.getInstance(this.getApplicationContext());
    }

    protected Context getContext()
    {
        // Normally returns this activity, set in onCreate. If it is still null and getActivity
        // also returns null while there is no base context, the application context is returned
        // without being cached.
        if (this.mContext == null)
        {
            this.mContext = this.getActivity();

            if (this.mContext == null && this.getBaseContext() == null)
            {
                return this.getApplicationContext();
            }
        }

        return this.mContext;
    }

    public Context getOriginalContext() {
        return this.mOriginalContext;
    }

    private List<IMLService> getServices() {
        return this.mServices;
    }

    private ProgressDialog getProgressDialog()
    {
        // Created on first use with the loading message and then reused; showProgressModal hides
        // rather than dismisses it, and onStop dismisses it.
        if (this.mProgressDialog == null)
        {
            this.mProgressDialog = new ProgressDialog(this.getContext());
            this.mProgressDialog.setMessage(this.getString(R.string.MessageLoading));
        }

        return this.mProgressDialog;
    }

    private void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    // FLAGS

    protected void showLoadingIndicator() {
        this.showLoadingIndicator(true);
    }

    protected void showLoadingIndicator(final boolean show)
    {
        // Posted to the UI thread. The modal dialog is shown only when allowProgressDialog is true
        // (false by default); the top-bar spinner is toggled independently whenever it was found,
        // and set to GONE when hidden.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (MLActivity.this.allowProgressDialog())
                {
                    MLActivity.this.showProgressModal(show);
                }

                if (mProgressDialogTopBar != null)
                {
                    mProgressDialogTopBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    protected void showProgressModal() {
        this.showProgressModal(true);
    }

    protected void showProgressModal(final boolean show)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressDialog dialog = MLActivity.this.getProgressDialog();

                if (dialog != null)
                {
                    if (show)
                    {
                        dialog.show();
                    }
                    else
                    {
                        dialog.hide();
                    }
                }
            }
        });
    }

    protected void showExitAppConfirmDialog()
    {
        // Button 1 is Quit and 0 is Back; the request code and the value 1 match the
        // RC_DIALOG_EXIT_APP branch of onActivityResult, where 1 ends the process.
        new MLDialogHelper(this.getActivity())
                .setCancelable(true)
                .setBinaryChoice()
                .setMessage(R.string.MessageConfirmExitApp)
                .setTitle(R.string.LabelTitleConfirm)
                .setButtonText(R.string.ButtonLabelQuit, 1)
                .setButtonText(R.string.ButtonLabelBack, 0)
                .setRequestCode(RC_DIALOG_EXIT_APP)
                .show();
    }

    protected void setLoadingState(boolean isLoading) {
        this.showLoadingIndicator(isLoading);
    }

    protected void setBackNavigationOnUp(boolean useBackNavigationOnUp) {
        // Unlike the up-on-back flag, this one can be changed at runtime; the new value is saved
        // in onSaveInstanceState.
        this.mUseBackNavigationOnUp = useBackNavigationOnUp;
    }

    // BACK & TOP BAR BACK NAVIGATION

    public void onBackPressed(boolean consumeBackPress)
    {
        // True skips the fragments' onBackPressed and the up-on-back path, so only the
        // onSystemBack veto applies before the default back; false runs the full onBackPressed
        // chain.
        if (consumeBackPress)
        {
            if (this.onSystemBack())
            {
                super.onBackPressed();
            }
        }
        else
        {
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        boolean handled = false;

        // Stops at the first IMLFragment whose onBackPressed returns true.
        for (Fragment F : this.getFragments())
        {
            if (F instanceof IMLFragment)
            {
                if (((IMLFragment) F).onBackPressed()) {
                    handled = true;
                    break;
                }
            }
        }

        if (!handled && this.onSystemBack())
        {
            // Example: with no handling fragment, no veto and useUpNavigationOnBack false, the
            // default back runs; with it true, the default back runs only if neither a fragment's
            // onNavigateUpSelected nor the handler's navigateUp returns true.
            if (!this.useUpNavigationOnBack() || (!this.onNavigateUpSelected() && !this.getNav().navigateUp(this.getActivity())))
            {
                super.onBackPressed();
            }
        }
    }

    protected boolean onSystemBack()
    {
        // Every IMLFragment must return true; the first false vetoes system back. With no such
        // fragments the result is true.
        for (Fragment F : this.getFragments())
        {
            if (F instanceof IMLFragment)
            {
                if (!((IMLFragment) F).onSystemBack()) {
                    return false;
                }
            }
        }

        return true;
    }

    protected boolean onNavigateUpSelected()
    {
        // Returns true as soon as one IMLFragment handles up; later fragments are not asked.
        for (Fragment F : this.getFragments())
        {
            if (F instanceof IMLFragment)
            {
                if (((IMLFragment) F).onNavigateUpSelected()) {
                    return true;
                }
            }
        }

        return false;
    }

    // CRITERION (OVERRIDES)

    public MLActivity getActivity() {
        return this;
    }

    protected int getBackgroundResourceId() {
        return RESOURCE_INVALID_ID;
    }

    protected int getLayoutResourceId() {
        return RESOURCE_INVALID_ID;
    }

    protected int getTitleResourceId() {
        // Defaults to the app name, so getCurrentTitle uses it unless a custom title is set.
        return R.string.app_name;
    }

    protected String getCustomTitle() {
        return this.mCustomTitle;
    }

    protected int getSubtitleResourceId() {
        return RESOURCE_INVALID_ID;
    }

    protected String getCustomSubtitle() {
        return this.mCustomSubtitle;
    }

    protected int getMenuResourceId() {
        return RESOURCE_INVALID_ID;
    }

    protected boolean allowDefaultMenuItems() {
        // When false, no default items are inflated, so the loading entry and its top-bar spinner
        // are absent.
        return true;
    }

    protected boolean allowFragmentsTopBarControl() {
        return true;
    }

    protected boolean allowProgressDialog() {
        return false;
    }

    protected boolean allowScreenshots() {
        // Returning false makes onCreate call disableScreenshots.
        return true;
    }

    protected boolean allowTopBarProgressBar() {
        return true;
    }

    protected boolean enableTitleBarBackNavigation() {
        return false;
    }

    protected List<Fragment> getFragments() {
        return getSupportFragmentManager().getFragments();
    }

    protected boolean hasNoOptionsMenu() {
        // When true, onCreateOptionsMenu returns false and item selection goes straight to super.
        return !this.hasOptionsMenu();
    }

    protected boolean hasOptionsMenu() {
        return true;
    }

    protected boolean isAnalyticsEnabled() {
        // When false, the analytics and settings services are not registered.
        return true;
    }

    protected void disableScreenshots() {
        // FLAG_SECURE makes the system treat the window content as secure, blocking screenshots
        // and display on non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    protected boolean useBackNavigationOnUp() {
        return this.mUseBackNavigationOnUp;
    }

    protected boolean useUpNavigationOnBack() {
        return this.mUseUpNavigationOnBack;
    }

    protected boolean onOptionsItemSelected(int eventId) {
        // Runs before the built-in handling in onOptionsItemSelected; returning true marks the
        // item as consumed.
        return false;
    }

}
