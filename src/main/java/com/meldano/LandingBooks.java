/*
 * Shows the course landing page in a WebView and fades the activity's tab bar in and out on
 * request from the page. The page URL is built from the selected course track and book, or from a
 * pending deep link. onResume compares the current selection with static ids kept from the last
 * resume, and reloads when they differ or when the launching intent carries a link. A link can
 * also arrive through a local broadcast registered in onCreateView. getArticleUrl turns a pending
 * link into URL parameters, and onFinishedLoadPage forwards one that is still pending to the page.
 */
package com.meldano;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.meldano.model.Book;
import com.meldano.model.Solution;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.ui.base.WikiFragmentBase;
import com.meldano.util.AppSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The LandingBooks is a WikiFragmentBase showing the landing page for the selected course track and book.
 */
public class LandingBooks extends WikiFragmentBase {

	/**
	 * Ids seen at the last onResume, -1 when nothing was selected. They are static, so they
	 * outlive one fragment instance: a new instance with the same selection does not count as a
	 * change.
	 */
	private static int courseTrackId = -1;
	private static int bookId = -1;

	/**
	 * Pending deep link set by onDeepLink, or taken from the activity's intent in onResume. It is
	 * used once: whichever of getArticleUrl or onFinishedLoadPage sees it first sets it back to
	 * null.
	 */
	private static String mDeepLinkUrl = null;

	/**
	 * Tab bar looked up in the hosting activity, not in this fragment's layout. If the activity
	 * has none it stays null, and setTabViewVisibility then only records the wanted state.
	 */
	private View mTabView;
	private boolean mTabViewShouldBeHidden;
	/**
	 * True from startAnimation until onAnimationEnd, which lets a new request replace a running
	 * fade even when the view's visibility already matches the target.
	 */
	private boolean mTabViewIsAnimating;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			Activity activity = getActivity();
			if (activity != null) {
				mTabView = activity.findViewById(R.id.content_main_tabs);
				// The receiver is registered only when both the view and the activity exist;
				// onDestroy unregisters it.
				LocalBroadcastManager.getInstance(activity).registerReceiver(onDeepLink, new IntentFilter(AppSettings.MSG_DEEP_LINK));
			}
		}
		return v;
	}

	@Override
	public void onResume()
	{
		// call super first
		super.onResume();

		// compare potential variable changes (course track and book)
		int oldCourseTrackId = courseTrackId;
		int oldBookId = bookId;

		// Read fresh on each resume so a selection changed on another screen is picked up.
		// Example: the last resume stored book 7 and book 9 is now chosen, so changedCourseTrack
		// becomes true and the page reloads.
		WikiCourseTrack courseTrack = getSettings().getBookWiki();
		Book book = getSettings().getBook();

		courseTrackId = courseTrack != null ? courseTrack.getId() : -1;
		bookId = book != null ? book.getId() : -1;

		// check if path to web pages must be changed (course track or book)
		boolean changedCourseTrack = oldCourseTrackId != courseTrackId || oldBookId != bookId;

		// A link that started the app waits in the activity's intent; the page is loaded with it
		// once.
		Intent intent = getActivity().getIntent();
		if (intent.getData() != null) {
			mDeepLinkUrl = intent.getDataString();
			// Clearing the data stops the same link from forcing a reload again on every later
			// resume.
			intent.setData(null);
			changedCourseTrack = true;
		}
		if (changedCourseTrack) {
			getWebView().clearHistory();

			setClearHistoryNextPageFinish();

			refresh();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// isVisible is false until the fragment is added and its view shown, so hint changes
		// before that do nothing.
		boolean visible = isVisible();

		// show the tab bar while this page is not shown to the user, but keep it marked as hidden so it is hidden again on return
		if (mTabViewShouldBeHidden && visible && !isVisibleToUser) {
			setTabViewVisibility(true);
			// setTabViewVisibility(true) just cleared the flag. Setting it back lets the
			// visible-to-user branch hide the bar again when the user returns.
			mTabViewShouldBeHidden = true;
		} else if (mTabViewShouldBeHidden && visible && isVisibleToUser) {
			setTabViewVisibility(false);
		}
	}

	@Override
	protected void refresh()
	{
		// clear web view history and then push new location (causing reload)
		getWebView().clearHistory();
		// History is cleared now and flagged for clearing when the next page finishes, then the
		// initial URL is loaded.
		setClearHistoryNextPageFinish();
		navigateToUrl(getInitialUrl());
	}

	@Override
	protected String getArticleUrl()
	{
		Map<String, String> params = null;

		// A pending link is consumed here whether or not it yields parameters, so a link used to
		// build this URL is not forwarded again by onFinishedLoadPage.
		if (mDeepLinkUrl != null) {
			Uri uri = Uri.parse(mDeepLinkUrl);

			if (uri != null) {
				List<String> pathSegments = uri.getPathSegments();

				// Keys come from the third to fifth path segments. Example: a path
				// /a/b/algebra/ch2/s3 gives bookKey=algebra, chapterKey=ch2 and subchapterKey=s3.
				// With /a/b/algebra only bookKey is set. Two segments or fewer fall back to the
				// selected ids.
				if (pathSegments != null && pathSegments.size() > 2) {
					params = new HashMap<>();

					if (pathSegments.size() >= 3) {
						String bookKey = pathSegments.get(2);
						params.put("bookKey", bookKey);
					}
					if (pathSegments.size() >= 4) {
						String chapterKey = pathSegments.get(3);
						params.put("chapterKey", chapterKey);
					}
					if (pathSegments.size() >= 5) {
						String subchapterKey = pathSegments.get(4);
						params.put("subchapterKey", subchapterKey);
					}
				}
			}

			mDeepLinkUrl = null;
		}

		// Without link keys the page is addressed by the selected ids, sent as strings and as "-1"
		// when nothing is selected. These locals shadow the static fields and are read from
		// settings again.
		if (params == null) {
			WikiCourseTrack courseTrack = getSettings().getBookWiki();
			Book book = getSettings().getBook();

			final int courseTrackId = courseTrack != null ? courseTrack.getId() : -1;
			final int bookId = book != null ? getSettings().getBook().getId() : -1;

			params = new HashMap<String, String>() {{
				put("courseTrackId", courseTrackId + "");
				put("bookId", bookId + "");
			}};
		}

		return getApi().getBrowseUrl("landing-app", params);
	}

	@Override
	protected String getInitialUrl()
	{
		// The initial load and refresh share this URL logic, so a pending link also shapes the
		// first page.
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
		return R.layout.landing_books;
	}

	@Override
	protected boolean isOptionsMenuEnabled()
	{
		return false;
	}

	@Override
	protected boolean refreshOnUserStateChange() {
		return true;
	}

	@Override
	protected void onFinishedLoadPage(WebView page, String url)
	{
		super.onFinishedLoadPage(page, url);

		// A link that arrives by broadcast after the URL was built is passed to the loaded page
		// through the JS bridge, then cleared so it is sent once.
		if (mDeepLinkUrl != null) {
			JsonObject data = new JsonObject();
			data.addProperty("url", mDeepLinkUrl);

			sendJSBridgeMWHook("app-deep-link", data);
			mDeepLinkUrl = null;
		}
	}

	@Override
	protected void onJSBridgeAction(String action, JsonObject data, MLFragmentWeb.JsBridgeCallback callback)
			throws JSONException
	{
		// Both actions open the article in WikiActivity hosting WikiFragment, log an "Open" event,
		// and answer the callback with true.
		if ("show_collection".equals(action) || "navigate_article".equals(action)) {
			final WikiArticle article = WikiArticle.instance(data);

			getAnalytics().modelShown(article, "Open");
			getNav().navigateTo(new Intent(getContext(), WikiActivity.class)
					.putExtra("name", WikiFragment.class.getName())
					.putExtra("pageid", article.getId())
					.putExtra("title", article.getTitle()));

			callback.done(true, null);

		} else if ("show_exercise".equals(action)) {

			// If the key is missing, getAsJsonPrimitive returns null and this call throws.
			int exerciseId = data.getAsJsonPrimitive("exerciseId").getAsInt();

			Solution exercise = new Solution(exerciseId);
			getNav().navigateTo(exercise.getNavigationIntent(getContext()));

		} else if ("navigate_printed_solution".equals(action)) {
			int solutionId = data.getAsJsonPrimitive("id").getAsInt();

			Solution solution = new Solution(solutionId);
			getNav().navigateTo(solution.getNavigationIntent(getContext()));

		} else if ("navigate_print".equals(action)) {
			String courseId = data.getAsJsonPrimitive("courseTrackId").getAsString();
			String subchapterIds = data.getAsJsonPrimitive("subchapters").getAsString();
			String tocUrl = data.getAsJsonPrimitive("toc").getAsString();

			getNav().navigateTo(new Intent(getContext(), Print.class)
					.putExtra("courseTrackId", courseId)
					.putExtra("subchapters", subchapterIds)
					.putExtra("toc", tocUrl));

		} else if ("backbutton_hide".equals(action)) {
			// backbutton_hide and tab_bar_show both fade the bar in, while backbutton_show and
			// tab_bar_hide fade it out. Each of them answers the callback with false.
			setTabViewVisibility(true);
			callback.done(false, null);
		} else if ("backbutton_show".equals(action)) {
			setTabViewVisibility(false);
			callback.done(false, null);
		} else if ("tab_bar_show".equals(action)) {
			setTabViewVisibility(true);
			callback.done(false, null);
		} else if ("tab_bar_hide".equals(action)) {
			setTabViewVisibility(false);
			callback.done(false, null);
		} else {
			// Actions not matched above go to the base class.
			super.onJSBridgeAction(action, data, callback);
		}
	}

	@Override
	protected void onFailedLoadPage(WebView page, Throwable error)
	{
		// Loading a blank page clears what the WebView held before the error view is shown.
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
			// A transparent background lets the fragment's layout show through the WebView.
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		FragmentActivity activity = getContext();

		if (activity != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(onDeepLink);
		}
	}

	private void setTabViewVisibility(final boolean visible)
	{
		// The wanted state is stored before any early return, so setUserVisibleHint sees it even
		// when the bar is missing or already in place.
		mTabViewShouldBeHidden = !visible;

		if (mTabView == null) {
			return;
		}

		final int visibility = mTabView.getVisibility();

		// Returns early when no fade is running and the bar already shows the target state.
		// Example: visible=false on an INVISIBLE bar returns here, but the same call during a
		// fade-in falls through and starts a fade-out.
		if (!mTabViewIsAnimating && (visibility == View.VISIBLE && visible || visibility == View.INVISIBLE && !visible)) {
			return;
		}

		float startOpacity = visible ? 0 : 1, endOpacity = visible ? 1 : 0;

		AlphaAnimation animation = new AlphaAnimation(startOpacity, endOpacity);
		animation.setDuration(750);
		// Without fill-after the alpha is not held once the fade ends; the final state comes from
		// the visibility set in onAnimationEnd.
		animation.setFillAfter(false);
		animation.setRepeatCount(0);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A fade-out leaves the bar VISIBLE until it completes; visibility changes only
				// here.
				mTabView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				mTabViewIsAnimating = false;
			}
		});

		mTabViewIsAnimating = true;
		mTabView.startAnimation(animation);
	}

	private final BroadcastReceiver onDeepLink = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String url = intent.getStringExtra("url");

			// An empty or missing url is ignored, so any link already pending is kept.
			if (!TextUtils.isEmpty(url)) {
				mDeepLinkUrl = url;
			}
		}
	};
}
