/*
 * Builder for a DialogMessage fragment. Chained setters collect the title, message, button labels,
 * choice mode, cancelability and request code, and show() turns them into fragment arguments and
 * displays the dialog through the activity's FragmentManager under the tag "dialog". String
 * resources resolve against the activity, then the fragment's activity, then the application
 * context. The static getRetryDialog helpers preconfigure an error dialog with Go Back and Retry
 * buttons.
 */
package com.meldano.util;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meldano.DialogMessage;
import com.meldano.R;

public class MLDialogHelper
{
    /**
     * Request code set on every retry dialog; it is passed to the dialog and to the target
     * fragment.
     */
    public static final int RC_DIALOG_RETRY = 2300;
    private final FragmentActivity mActivity;
    private boolean mBinaryChoice;
    /**
     * UNSET leaves the DialogFragment's own cancelable default untouched.
     */
    private Cancelable mCancelable = Cancelable.UNSET;
    private Fragment mFragment;
    private String mLeftButtonText;
    private String mMessage;
    private int mRequestCode;
    private String mRightButtonText;
    private String mTitle;
    private int mViewResourceId = -1;
    public MLDialogHelper(Fragment fragment)
    {
        // The activity is captured now; a fragment that is not yet attached gives null, and show
        // then returns false.
        mActivity = fragment.getActivity();
        mFragment = fragment;
    }
    public MLDialogHelper(FragmentActivity activity)
    {
        mActivity = activity;
    }
    @SuppressWarnings("unused")
    public MLDialogHelper(Context context)
    {
        // A context that is not a FragmentActivity yields a helper with no activity, and its show
        // calls then return false.
        this(context instanceof FragmentActivity ? (FragmentActivity) context : null);
    }
    public boolean show()
    {
        DialogFragment fragment = new DialogMessage();
        Bundle args = new Bundle();
        args.putString("text", mMessage);
        // The title and button labels are added only when non-empty, so DialogMessage receives no
        // key for them otherwise.
        if (MLUtil.isNotEmpty(mTitle))
        {
            args.putString("title", mTitle);
        }
        args.putBoolean("binaryChoice", mBinaryChoice);
        if (MLUtil.isNotEmpty(mLeftButtonText))
        {
            args.putString("button0Text", mLeftButtonText);
        }
        if (MLUtil.isNotEmpty(mRightButtonText))
        {
            args.putString("button1Text", mRightButtonText);
        }
        if (mViewResourceId > 0)
        {
            fragment.getDialog().setContentView(mViewResourceId);
        }
        fragment.setArguments(args);
        return show(fragment);
    }
    public boolean show(DialogFragment fragment, Bundle args)
    {
        fragment.setArguments(args);
        return show(fragment);
    }
    public boolean show(DialogFragment fragment)
    {
        if (mActivity != null)
        {
            // Existing arguments are kept and requestCode is added to them, so callers of
            // show(fragment, args) keep their own keys.
            Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
            args.putInt("requestCode", mRequestCode);
            fragment.setArguments(args);
            if (mCancelable != Cancelable.UNSET)
            {
                fragment.setCancelable(mCancelable == Cancelable.YES);
            }
            FragmentManager manager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Removing an earlier "dialog" fragment in the same transaction leaves only one dialog
            // under this tag.
            Fragment prev = manager.findFragmentByTag("dialog");
            if (prev != null)
            {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            // The target fragment receives results only when the helper was built from a fragment
            // and given a positive request code.
            if ((mFragment != null) && (mRequestCode > 0))
            {
                fragment.setTargetFragment(mFragment, mRequestCode);
            }
            try
            {
                // Any exception from show is caught and reported by returning false.
                fragment.show(transaction, "dialog");
                return true;
            }
            catch (Exception ignored)
            {
            }
        }
        return false;
    }
    public MLDialogHelper setCancelable(boolean cancelable)
    {
        mCancelable = cancelable ? Cancelable.YES : Cancelable.NO;
        return this;
    }
    public MLDialogHelper setTitle(String title)
    {
        mTitle = title;
        return this;
    }
    public MLDialogHelper setTitle(@StringRes int resId)
    {
        return setTitle(getString(resId));
    }
    public MLDialogHelper setMessage(String message)
    {
        mMessage = message;
        return this;
    }
    public MLDialogHelper setMessage(@StringRes int resId)
    {
        return setMessage(getString(resId));
    }
    private MLDialogHelper setBinaryChoice(boolean binaryChoice)
    {
        mBinaryChoice = binaryChoice;
        return this;
    }
    public MLDialogHelper setBinaryChoice()
    {
        return setBinaryChoice(true);
    }
    public MLDialogHelper setButtonText(String text, int index)
    {
        // Index 0 sets the left button; any other index sets the right one.
        if (index == 0)
        {
            mLeftButtonText = text;
        }
        else
        {
            mRightButtonText = text;
        }
        return this;
    }
    public MLDialogHelper setButtonText(@StringRes int resId, int index)
    {
        return setButtonText(getString(resId), index);
    }
    @SuppressWarnings("unused")
    public MLDialogHelper setButtonText(@StringRes int resId)
    {
        return setButtonText(getString(resId), 0);
    }
    @SuppressWarnings("unused")
    public MLDialogHelper setViewResourceId(int resId)
    {
        mViewResourceId = resId;
        return this;
    }
    public MLDialogHelper setRequestCode(int requestCode)
    {
        mRequestCode = requestCode;
        return this;
    }
    private Context getContext()
    {
        if (mActivity != null)
        {
            return mActivity;
        }
        else if ((mFragment != null) && (mFragment.getActivity() != null))
        {
            return mFragment.getActivity();
        }
        return MLApp.getContext();
    }
    private String getString(@StringRes int resId)
    {
        Context context = getContext();
        // With no context available, the lookup yields an empty string instead of throwing.
        return context != null ? context.getString(resId) : "";
    }
    public static MLDialogHelper getRetryDialog(Fragment fragment, String text)
    {
        return getRetryDialog(new MLDialogHelper(fragment), text);
    }
    @SuppressWarnings("unused")
    public static MLDialogHelper getRetryDialog(FragmentActivity activity, String text)
    {
        return getRetryDialog(new MLDialogHelper(activity), text);
    }
    private static MLDialogHelper getRetryDialog(MLDialogHelper dialog, String text)
    {
        // The left button (0) is Go Back and the right button (1) is Retry, with request code
        // RC_DIALOG_RETRY.
        return dialog.setBinaryChoice()
            .setMessage(text)
            .setTitle(R.string.LabelTitleError)
            .setButtonText(R.string.ButtonLabelGoBack, 0)
            .setButtonText(R.string.ButtonLabelRetry, 1)
            .setRequestCode(RC_DIALOG_RETRY);
    }
    private enum Cancelable
    {
        NO,
        YES,
        UNSET
    }
}
