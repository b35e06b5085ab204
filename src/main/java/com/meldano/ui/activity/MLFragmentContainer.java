/*
 * Hosts one fragment whose class name and arguments come from the launching Intent's extras or
 * from the saved state. The fragment is shown either as the only page of a ViewPager, labelled
 * with the title extra, or added directly into the root container. onCreate reads the title before
 * handing the chosen bundle to the base activity. setupFragments builds the fragment through
 * getFragment, which records the class name so that onSaveInstanceState can store both keys for
 * recreation. Activity results are routed to the hosted fragments, and a non-empty title replaces
 * the base activity's title.
 */
package com.meldano.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.meldano.R;
import com.meldano.ui.base.MLActivity;
import com.meldano.ui.base.MLFragment;
import com.meldano.ui.util.ViewPagerAdapter;
import com.meldano.util.MLDialogHelper;

	/**
	 * Wrapper for fragments to allow easy integration of arguments and startActivityForResult.
	 */
	public class MLFragmentContainer extends MLActivity {

		/**
		 * Log tag used when the fragment cannot be instantiated in getFragment.
		 */
		protected static final String TAG = "com.meldano.ui.activity.MLFragmentContainer";

		/**
		 * These keys are read from the Intent extras and written to the saved state, so a
		 * recreated activity finds the values under the same names as at launch.
		 */
		public static final String KEY_PARAM_TITLE = "title";
		public static final String KEY_PARAM_FRAGMENT_NAME = "name";

		/**
		 * Stays null when the bundle has no title, and getCustomTitle then falls back to the base
		 * title.
		 */
		protected String mTitle;
		private String mFragmentName;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// On first launch the saved state is null, so the intent extras are used instead. If
			// both are null, mTitle stays null.
			if (savedInstanceState == null)
				savedInstanceState = getIntent().getExtras();
			if (savedInstanceState != null)
				mTitle = savedInstanceState.getString (KEY_PARAM_TITLE, null);
			// super receives the chosen bundle, not the original argument, so on first launch the
			// base activity sees the intent extras.
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString(KEY_PARAM_TITLE, mTitle);
			outState.putString(KEY_PARAM_FRAGMENT_NAME, mFragmentName);
			super.onSaveInstanceState(outState);
		}

		@Override
		protected void setupFragments(Bundle savedInstanceState) {
			// Without a bundle there is no fragment name, so nothing is added.
			if (savedInstanceState == null)
				return;
			Fragment f = getFragment(savedInstanceState);
			if (f != null) {
				// The layout may or may not contain a pager, and the fragment's placement depends
				// on which case applies.
				ViewPager viewPager = findViewById (R.id.viewpager);
				if (viewPager != null) {
					final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
					adapter.addFragment(f, mTitle);

					// If setAdapter throws IllegalStateException, a retry dialog is shown and the
					// method returns before the pager is made visible.
					try {
						viewPager.setAdapter(adapter);
					} catch (IllegalStateException error) {
						MLDialogHelper.getRetryDialog(this, getString(R.string.MessageAnErrorOccurred)).show();
						return;
					}
					viewPager.setVisibility(View.VISIBLE);
				} else {
					// commitAllowingStateLoss lets the transaction run even after state has been
					// saved, at the cost that it may not be restored.
					getSupportFragmentManager().beginTransaction().add(getFragmentContainerResourceId(), f).commitAllowingStateLoss();
				}
			}
		}

		@Override
		public int getFragmentContainerResourceId() {
			return R.id.fragment_container_root_view;
		}

		protected Fragment getFragment(Bundle arguments) {
			try {
				// The assignment records the name for onSaveInstanceState. Any failure, such as a
				// missing or unknown class name, is logged and yields null and no fragment.
				return Fragment.instantiate (this, mFragmentName = arguments.getString (KEY_PARAM_FRAGMENT_NAME), arguments);
			} catch (Exception e) {
				Log.e(TAG, "No fragment for this screen", e);
			}
			return null;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// RC_FINISH closes this container. Other results go to the first MLFragment
			// that reports them consumed, and to super only if none does.
			if (requestCode == RC_FINISH) {
				supportFinishAfterTransition();
			} else {
				boolean resultConsumed = false;
				for (Fragment fragment : getFragments()) {
					if (fragment instanceof MLFragment) {
						resultConsumed = ((MLFragment)fragment).onActivityResultFragment (requestCode, resultCode, data);
						if (resultConsumed)
							break;
					}
				}
				if (!resultConsumed)
					super.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		protected String getCustomTitle() {
			// Both a null and an empty title fall back to the base activity's title.
			if (!TextUtils.isEmpty(mTitle)) {
				return mTitle;
			}
			return super.getCustomTitle();
		}

		@Override
		protected int getLayoutResourceId() {
			return R.layout.fragment_container;
		}

		@Override
		protected boolean enableTitleBarBackNavigation() { return true; }
	}
