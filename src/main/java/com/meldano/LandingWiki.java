/*
 * Shows a wiki carousel for the current course track in a WebView and reloads it when the chosen
 * track changes. A static lastUsedId records the track id used for the last built URL, and
 * onResume compares it with the settings. The page talks back through JS bridge actions that open
 * articles, open course choice, or fade the activity's tab bar in and out. mTabViewShouldBeHidden
 * remembers a hidden tab bar, so it can be restored when the pager page leaves view and hidden
 * again when it returns.
 */
package com.meldano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.ui.base.WikiFragmentBase;

import java.util.HashMap;

import org.json.JSONException;

public class LandingWiki extends WikiFragmentBase
{
	/**
	 * Static, so every instance shares it; -1 means nothing has been loaded yet. getArticleUrl
	 * sets it and onCreateView resets it.
	 */
	private static int      lastUsedId    = -1;
	private boolean			mTabViewShouldBeHidden;
	
	private View            mErrorView;
    private View            mLoadingView;
    private View			mTabView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Resetting makes the next onResume load the initial URL into the new view.
        lastUsedId = -1;

        if (view != null) {
            mLoadingView = view.findViewById(R.id.landing_wiki_view_loading);
            mErrorView = view.findViewById(R.id.landing_wiki_view_error);

            Activity activity = getActivity();
            if (activity != null) {
                // The tab bar belongs to the activity's layout, so it is looked up there and may
                // stay null.
                mTabView = activity.findViewById(R.id.content_main_tabs);
            }
            
            final View retryButton = view.findViewById(R.id.landing_wiki_button_retry);
            
            if (retryButton != null) {
            	retryButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retrying hides the error view and starts again from the initial URL, not
						// the page that failed.
						mErrorView.setVisibility(View.GONE);
						navigateToUrl(getInitialUrl());
					}
				});
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        WikiCourseTrack courseTrack = getSettings().getBookWiki();
        // For example, a page built for track 5 followed by a switch to track 7 gives 5 != 7 and
        // reloads. With no track, getArticleUrl stores -1, so the first test is true and every
        // resume reloads.
        if (lastUsedId < 0 || lastUsedId != (courseTrack != null ? courseTrack.getId() : -1)) {
            // WebView.clearHistory keeps the current entry, so the base class is also asked to
            // clear history when the new page finishes; back then cannot return to the old track.
            getWebView().clearHistory();
            setClearHistoryNextPageFinish();
            navigateToUrl(getInitialUrl());
        }
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		boolean isCurrentlyVisible = isVisible();
		
		// Leaving view while the tabs are hidden shows them again for the other pages; coming back
		// hides them again.
		if (mTabViewShouldBeHidden && isCurrentlyVisible && !isVisibleToUser) {
			setTabViewVisibility(true);
			// setTabViewVisibility(true) cleared the flag, so it is set again to keep the re-hide
			// for when this page returns.
			mTabViewShouldBeHidden = true;
		} else if (mTabViewShouldBeHidden && isCurrentlyVisible && isVisibleToUser) {
			setTabViewVisibility(false);
		}
	}

	@Override
	protected String getArticleUrl() {
		WikiCourseTrack courseTrack = getSettings().getBookWiki();
		// Building the URL records the track id, which is what onResume compares with later.
		lastUsedId = courseTrack != null ? courseTrack.getId() : -1;
		
        // The id is sent as text, for example trackid "12", or "-1" when no track is set.
        return getApi().getBrowseUrl("Special:Carousel", new HashMap<String, String>() {{
        	put("trackid", "" + lastUsedId );
        }});
	}

	@Override
	protected String getInitialUrl() {
		return getArticleUrl();
	}

    @Override
    protected void setLoadingState(boolean isLoading) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onJSBridgeAction(String action, JsonObject params, MLFragmentWeb.JsBridgeCallback callback) throws JSONException {
        if ("show_collection".equals(action) || "navigate_article".equals(action)) {
            JsonElement pageId = params.get("pageid");
            JsonElement title = params.get("title");

            // A missing pageid becomes -1 and a missing title an empty string, so the activity
            // always gets both extras.
            int articleId = pageId != null ? pageId.getAsInt() : -1;
            String articleTitle = title != null ? title.getAsString() : "";

            getNav().navigateTo(
                    new Intent(getContext(), WikiActivity.class)
                            .putExtra("name", WikiFragment.class.getName())
                            .putExtra("pageid", articleId)
                            .putExtra("title", articleTitle)
            );

            callback.done(true, null);
        } else if ("backbutton_hide".equals(action)) {
        	// When the page hides its back button the tab bar comes back, and when it shows one
        	// the tab bar fades out.
        	setTabViewVisibility(true);
        	callback.done(false, null);
        } else if ("backbutton_show".equals(action)) {
        	setTabViewVisibility(false);
        	callback.done(false, null);
        } else if ("navigate_choose_course".equals(action)) {
            getNav().navigateTo(ChooseCourse.class);
            callback.done(true, null);
        } else {
            // Any other action goes to the base class.
            super.onJSBridgeAction(action, params, callback);
        }
    }

	@Override
	protected void onFailedLoadPage(WebView webView, Throwable t) {
        // Loading about:blank clears the failed page from the WebView behind the error view.
        webView.loadUrl("about:blank");
		if (mErrorView != null) {
			mErrorView.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void setupWebView(WebView webView) {
        super.setupWebView(webView);
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setTabViewVisibility(boolean isVisible) {
    	mTabViewShouldBeHidden = !isVisible;
    	
    	if (mTabView != null) {
    		final int prevVisibility = mTabView.getVisibility();

    		// Nothing happens when the bar is already in the target state; during a running fade
    		// its visibility has not changed yet, so a repeat call starts the fade again.
    		if (prevVisibility == View.VISIBLE && isVisible || prevVisibility == View.INVISIBLE && !isVisible) return;
    		
    		AlphaAnimation animation = new AlphaAnimation(isVisible ? 0f : 1f, isVisible ? 1f : 0f);
            animation.setDuration(750);
            // Fill-after keeps the final alpha once the 750 ms fade ends, and the visibility is
            // set only then.
            animation.setFillAfter(true);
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
					// INVISIBLE rather than GONE keeps the tab bar's space, so the content below
					// does not jump.
					mTabView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
				}
			});

            mTabView.startAnimation(animation);
    	}
    }

    @Override
    protected boolean isOptionsMenuEnabled() {
        return false;
    }

    @Override
    protected int getLayoutResourceId() {
		return R.layout.landing_wiki;
	}

    @Override
    protected int getWebViewResourceId() {
        return R.id.landing_wiki_web;
    }
}
