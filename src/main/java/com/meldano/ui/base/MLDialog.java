/*
 * A dialog fragment base that inflates a layout chosen by subclasses, stretches its window to full
 * width, and keeps a request code and a result code. onCreateView takes the request code from
 * saved state or arguments, rebuilds the service list and sizes the window. The start, resume,
 * pause, stop and destroy callbacks are passed on to every registered service in list order.
 * dismiss hands the result to a target fragment and to a hosting MLActivity before closing. One
 * progress dialog, created lazily, backs the loading indicator methods and is dismissed on
 * destroy.
 */
package com.meldano.ui.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldano.R;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;
import com.meldano.util.MLNavigationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>MLDialog</code> is the dialog wrapper used in the MLApp.
 */
public class MLDialog extends DialogFragment implements IMLFragment {

    public static final int RESULT_CODE_CANCEL = 0;

    public static final int RESULT_CODE_OK = 1;

    private ISettingsService mSettings;

    private IAnalyticsService mAnalytics;

    private MLNavigationHandler mNavigation;

    private final List<IMLService> mServices = new ArrayList<>();

    private ProgressDialog mProgressDialog;

    /**
     * Starts as cancel, so a dismiss without a prior setResultCode reports RESULT_CODE_CANCEL (0).
     */
    private int mResultCode = RESULT_CODE_CANCEL;

    /**
     * Kept across recreation through the "requestCode" key written in onSaveInstanceState.
     */
    private int mRequestCode = 0;

    private View mViewRoot;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the subclass style in onCreate, before the fragment builds its dialog.
        setStyle(STYLE_NORMAL, getStyleResourceId());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Saved state wins over arguments, so a recreated dialog keeps its saved code; if the key
        // is absent, the current mRequestCode is kept as the fallback.
        final Bundle args = savedInstanceState == null? getArguments():savedInstanceState;

        if (args != null) {
            setRequestCode(args.getInt("requestCode", mRequestCode));
        }

        // Integer.MAX_VALUE means no layout; in that case nothing is inflated and mViewRoot, null
        // on first creation, is returned.
        if (getLayoutResourceId() != Integer.MAX_VALUE) {
            mViewRoot = inflater.inflate(getLayoutResourceId(), container, false);
            // Dialogs often have no title
            if(getTitleResourceId() != Integer.MAX_VALUE){
                // The title is set only when a subclass overrides getTitleResourceId with a real
                // resource.
                getDialog().setTitle(getTitleResourceId());
            }
        }

        // Runs on every view creation, so the list is started anew.
        getServices().clear();
        // The base call passes no services, so the list holds only the analytics service unless an
        // override adds more.
        onRegisterServices();
        // The window size is applied here and again in onStart; both paths do nothing when there
        // is no dialog window.
        setWindowDimensions();
        return mViewRoot;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestCode", mRequestCode);
    }

    /**
     * The given services are added first and the analytics service always last.
     */
    protected void onRegisterServices(final IMLService... services) {
        for (final IMLService s : services) {
            getServices().add(s);
        }
        getServices().add(getAnalytics());
    }

    /**
     * Invoke onActivityResult before closing off the dialog fragment. This allows data to be pushed downstream.
     * Requires that the dialog has an activity bound to it to forward the result data.
     */
    @Override
    public void dismiss() {
        // The target fragment gets its target request code, while an MLActivity host gets this
        // dialog's own request code; both receive the activity's intent as data.
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), getResultCode(), getActivity().getIntent());
        }
        final FragmentActivity activity = this.getActivity();
        if (activity instanceof MLActivity) {
            ((MLActivity) activity).onActivityResults(this.getRequestCode(), this.getResultCode(), this.getActivity().getIntent());
        }

        // super.dismiss runs only when a fragment manager is present, after the result has been
        // reported.
        if (this.getFragmentManager() != null) {
            super.dismiss();
        }
    }

    public void dismiss(final int resultCode) {
        // For example, dismiss(RESULT_CODE_OK) stores 1, sets it on the activity when one is
        // attached, then reports it through dismiss().
        setResultCode(resultCode);
        this.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        setWindowDimensions();
        for (final IMLService service : getServices()) {
            service.onStart(this.getContext());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (final IMLService service : getServices()) {
            service.onStop(this.getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (final IMLService service : getServices()) {
            service.onResume(this.getContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (final IMLService service : getServices()) {
            service.onPause(this.getContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (final IMLService service : getServices()) {
            service.onDestroy(this.getContext());
        }
        // The progress dialog is released after the services have been told about the destroy.
        clearProgressDialog();
    }

    private void setWindowDimensions() {
        final Dialog dialog = getDialog();
        final Window dialogWindow = dialog != null ? dialog.getWindow() : null;
        if (dialogWindow != null) {
            final WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Full width and centred with no horizontal margin; the overridable hook can then
            // change these before they are applied.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            params.horizontalMargin = 0;
            params.horizontalWeight = 1;
            dialogWindow.setAttributes(setWindowDimensions(params));
        }
    }

    protected ISettingsService getSettings() {
        if (mSettings == null) {
            // Created on first use and reused from then on, like the analytics service and the
            // navigation handler below.
            mSettings = Injecter.settings(getContext());
        }
        return mSettings;
    }

    protected MLNavigationHandler getNav() {
        if (mNavigation == null) {
            mNavigation = new MLNavigationHandler(getActivity());
        }
        return mNavigation;
    }

    protected IAnalyticsService getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = Injecter.analytics(getContext());
        }
        return mAnalytics;
    }

    private List<IMLService> getServices() {
        return mServices;
    }

    private ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this.getContext());
            mProgressDialog.setMessage(this.getString(R.string.MessageLoading));
        }
        return mProgressDialog;
    }

    private void clearProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public MLDialog showLoadingIndicator() {
        return showLoadingIndicator(true);
    }

    public MLDialog hideLoadingIndicator() {
        return showLoadingIndicator(false);
    }

    public MLDialog showLoadingIndicator(final boolean show) {
        final ProgressDialog progressDialog = getProgressDialog();
        if (show) {
            // Calling show twice shows the dialog only once.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            // Hidden rather than dismissed, so the same instance is reused until
            // clearProgressDialog drops it.
            progressDialog.hide();
        }
        return this;
    }

    public void finish() {
        dismiss();
    }

    protected MLDialog setResultCode(final int resultCode) {
        // The activity's result is set only while the dialog is attached; the local code is stored
        // in every case.
        if (this.getActivity() != null) {
            this.getActivity().setResult(resultCode);
        }
        mResultCode = resultCode;
        return this;
    }

    protected int getResultCode() {
        return mResultCode;
    }

    public MLDialog setRequestCode(final int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    protected int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Integer.MAX_VALUE is the no-layout sentinel that onCreateView checks.
     */
    protected int getLayoutResourceId() {
        return Integer.MAX_VALUE;
    }

    protected int getStyleResourceId() {
        return R.style.Theme_ML_Dialog;
    }

    // No title unless a subclass provides one
    protected int getTitleResourceId() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onNavigateUpSelected() {
        return false;
    }

    @Override
    public boolean onSystemBack() {
        return true;
    }

    /**
     * Allows subclasses to adjust the window attributes. Applied when the view is created
     * and again on start.
     */
    protected WindowManager.LayoutParams setWindowDimensions(final WindowManager.LayoutParams attributes) {
        // The default returns the attributes unchanged; they arrive already set to full width and
        // centred.
        return attributes;
    }
}
