/*
 * Wraps an activity to start other activities, swap fragments into a container, navigate up, and
 * open links or email. Intents carrying a true boolean "fragment" extra are turned into fragments
 * and shown in the MLActivity container instead of starting an activity. Fragment navigation needs
 * the FragmentActivity constructor, because getFragmentActivity ignores an activity passed as a
 * plain Activity. Failures either show a GENERAL_NAVIGATE toast or return false.
 */
package com.meldano.util;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.meldano.AccountOverview;
import com.meldano.Preferences;
import com.meldano.Sales;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.ui.base.MLActivity;
import com.meldano.ui.base.MLFragment;

@SuppressWarnings("UnusedReturnValue, unused")
public class MLNavigationHandler
{
    private Activity mActivity;
    private FragmentActivity mFragmentActivity;
    /**
     * The constructor chosen depends on the argument's static type, so a FragmentActivity held in
     * an Activity variable ends up in mActivity.
     */
    public MLNavigationHandler(FragmentActivity activity)
    {
        mFragmentActivity = activity;
    }
    public MLNavigationHandler(Activity activity)
    {
        mActivity = activity;
    }
    private Activity getActivity()
    {
        return mFragmentActivity == null ? mActivity : mFragmentActivity;
    }
    private FragmentActivity getFragmentActivity()
    {
        return mFragmentActivity;
    }
    public boolean navigateTo(Class<?> clazz)
    {
        Activity activity = getActivity();
        if ((activity != null) && (clazz != null))
        {
            return navigateTo(new Intent(activity, clazz));
        }
        return false;
    }
    public boolean navigateToNoHistory(Class<?> clazz)
    {
        return navigateTo(setClearHistoryFlags(new Intent(getActivity(), clazz)));
    }
    public boolean navigateTo(Intent intent)
    {
        if (intent == null)
        {
            return false;
        }
        // The target class name becomes a fragment built with the intent's extras; if that fails,
        // false is returned without a toast.
        if (intent.getBooleanExtra("fragment", false))
        {
            Fragment fragment;
            try
            {
                fragment = MLFragment.instantiate(getActivity(), intent.getComponent().getClassName(), intent.getExtras());
            }
            catch (Exception ignored)
            {
                return false;
            }
            return navigateTo(fragment);
        }
        try
        {
            getActivity().startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            MLUtil.showToast(getActivity(), new MLException(ErrorCode.GENERAL_NAVIGATE));
            return false;
        }
    }
    public boolean navigateTo(Fragment fragment)
    {
        if (fragment == null)
        {
            return false;
        }
        FragmentActivity activity = getFragmentActivity();
        // Only an MLActivity supplies a fragment container; any other activity, or none, returns
        // false.
        if (activity instanceof MLActivity)
        {
            int container = ((MLActivity) activity).getFragmentContainerResourceId();
            return navigateTo(fragment, container);
        }
        return false;
    }
    public boolean navigateTo(Fragment fragment, int container)
    {
        FragmentActivity activity = getFragmentActivity();
        if (activity == null)
        {
            return false;
        }
        try
        {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
            // Once the transaction is committed, the container view is made visible if it was
            // hidden or gone, so the new fragment can be seen.
            transaction.show(fragment);
            transaction.commit();
            View root = getActivity().findViewById(container);
            if ((root != null) && (root.getVisibility() != View.VISIBLE))
            {
                root.setVisibility(View.VISIBLE);
            }
            return true;
        }
        catch (Exception e)
        {
            MLUtil.showToast(getActivity(), new MLException(ErrorCode.GENERAL_NAVIGATE));
            return false;
        }
    }
    public void navigateTo(Class<?> clazz, int requestCode)
    {
        navigateTo(new Intent(getActivity(), clazz), requestCode);
    }
    @SuppressWarnings("WeakerAccess")
    public void navigateTo(Intent intent, int requestCode)
    {
        try
        {
            // Any failure to start the activity is reported only by a toast, because this overload
            // returns nothing.
            getActivity().startActivityForResult(intent, requestCode);
        }
        catch (Exception e)
        {
            MLUtil.showToast(getActivity(), new MLException(ErrorCode.GENERAL_NAVIGATE));
        }
    }
    public boolean navigateToOverview()
    {
        return navigateTo(AccountOverview.class);
    }
    public boolean navigateToOptions()
    {
        return navigateTo(Preferences.class);
    }
    public boolean navigateToSales()
    {
        return navigateTo(Sales.class);
    }
    public boolean navigateUp(Activity activity)
    {
        if (activity == null)
        {
            return false;
        }
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        // Without a declared parent an empty intent is used; its null component sends the method
        // to navigateUpTo.
        if (upIntent == null)
        {
            upIntent = new Intent();
        }
        boolean recreate = false;
        try
        {
            // If this check throws, recreate stays false.
            recreate = NavUtils.shouldUpRecreateTask(activity, upIntent);
        }
        catch (Exception ignored)
        {
        }
        // When this activity is the task root, there is no back stack to return to, so the parent
        // stack is rebuilt if it has a parent. This method returns true whenever the activity is
        // non-null.
        if ((recreate || activity.isTaskRoot()) && upIntent.getComponent() != null)
        {
            TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
        }
        else
        {
            NavUtils.navigateUpTo(activity, upIntent);
        }
        return true;
    }
    public boolean uri(String url)
    {
        try
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            // Any exception, including a parse failure or no app to handle the URI, returns false.
            getActivity().startActivity(intent);
        }
        catch (Exception ignored)
        {
            return false;
        }
        return true;
    }
    public boolean email(MailTo mailTo)
    {
        try
        {
            // EXTRA_EMAIL and EXTRA_CC expect string arrays, so each address is wrapped, and a
            // missing Cc puts a null extra; the message/rfc822 type asks for apps that handle
            // email messages.
            Intent mailIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()})
                .putExtra(Intent.EXTRA_TEXT, mailTo.getBody())
                .putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject())
                .putExtra(Intent.EXTRA_CC, mailTo.getCc() != null ? new String[]{mailTo.getCc()} : null).setType("message/rfc822");
            getActivity().startActivity(mailIntent);
        }
        catch (Exception ignored)
        {
            return false;
        }
        return true;
    }
    public Intent setClearHistoryFlags(Intent intent)
    {
        // setFlags replaces any flags already on the intent; NEW_TASK together with CLEAR_TASK
        // clears the current task, so the started activity becomes its root and Back leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
