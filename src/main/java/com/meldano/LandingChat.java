/*
 * Shows the chat page in a WebView and hides the activity's tab bar while the soft keyboard is up,
 * showing it again when the keyboard closes. The bar is switched between VISIBLE and GONE with no
 * animation. setUserVisibleHint shows the bar while the page is off screen but keeps the hide
 * request, so the bar is removed again on return.
 */
package com.meldano;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.meldano.ui.base.WikiFragmentBase;

/**
 * The LandingChat is a WikiFragmentBase showing the chat landing page
 */
public class LandingChat extends WikiFragmentBase
{
	private View mTabView;
	private boolean mTabViewShouldBeHidden;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			Activity activity = getActivity();
			if (activity != null) {
				// The tab bar belongs to the activity. If the activity has none, later changes are
				// only recorded.
				mTabView = activity.findViewById(R.id.content_main_tabs);
			}
		}
		return v;
	}

	@Override
	protected void onKeyboardVisibilityChange(boolean isVisible)
	{
		super.onKeyboardVisibilityChange(isVisible);

		// The bar is hidden while the keyboard is shown, and shown while it is not.
		setTabViewVisibility(!isVisible);
	}

	@Override
	public void onResume() {
		// call super first
		super.onResume();
	}

	@Override
	protected String getArticleUrl()
	{
		return getApi().getBrowseUrl("chat-landing");
	}

	@Override
	protected String getInitialUrl()
	{
		return getArticleUrl();
	}

	@Override
	protected int getWebViewResourceId()
	{
		return R.id.web_webview;
	}

	@Override
	protected int getLayoutResourceId()
	{
		// The books landing layout is reused, so the WebView is found under the same id.
		return R.layout.landing_books;
	}

	@Override
	protected boolean isOptionsMenuEnabled()
	{
		return false;
	}

	@Override
	protected void onFailedLoadPage(WebView page, Throwable error)
	{
		page.loadUrl("about:blank");

		View v = getErrorView();
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setupWebView(@Nullable WebView webView) {
		super.setupWebView(webView);

		if (webView != null) {
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean refreshOnUserStateChange() {
		return true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		boolean visible = isVisible();

		// show the tab bar while this page is not shown to the user, but keep it marked as hidden so it is hidden again on return
		if (mTabViewShouldBeHidden && visible && !isVisibleToUser) {
			setTabViewVisibility(true);
			// setTabViewVisibility(true) cleared the flag. Restoring it lets the return to this
			// page hide the bar again.
			mTabViewShouldBeHidden = true;
		} else if (mTabViewShouldBeHidden && visible && isVisibleToUser) {
			setTabViewVisibility(false);
		}
	}

	private void setTabViewVisibility(boolean visible)
	{
		mTabViewShouldBeHidden = !visible;

		if (mTabView != null) {

			final int visibility = mTabView.getVisibility();

			// Returns early when the bar already has the target state. GONE also gives up the
			// bar's space in the layout.
			if (visibility == View.VISIBLE && visible || visibility == View.GONE && !visible) {
				return;
			}

			mTabView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
