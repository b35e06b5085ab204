/*
 * Container activity that shows a support web page in an inner fragment. It passes the fragment
 * class under "name" the same way Solver does. The fragment chooses one of two support URLs from
 * the country in the settings. It blanks the page and shows its error view when loading fails, and
 * clears history when refreshing.
 */
package com.meldano;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.meldano.ui.activity.MLFragmentContainer;
import com.meldano.ui.base.MLFragmentWeb;

public class SupportActivity extends MLFragmentContainer {

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleAbout;
    }

    @Override
    protected boolean allowTopBarProgressBar() {
        return true;
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        // Unlike Solver, intent extras are not read; only saved state or a new empty bundle is
        // used.
        if (state == null) {
            state = new Bundle();
        }
        state.putString("name", AboutFragment.class.getName());
        super.onCreate(state);
    }

    public static class AboutFragment extends MLFragmentWeb {

        @Override
        protected int getTitleResourceId() {
            return R.string.LabelTitleAbout;
        }

        @Override
        protected int getLayoutResourceId() {
            return R.layout.web_support;
        }

        @Override
        protected int getWebViewResourceId() {
            return R.id.web_webview;
        }

        @Override
        protected void refresh() {
            // History is cleared and the flag is set before navigating, so the flag is already in
            // place when the reload of the initial page finishes.
            getWebView().clearHistory();
            setClearHistoryNextPageFinish();
            navigateToUrl(getInitialUrl());
        }

        @Override
        protected void onFailedLoadPage(WebView webview, Throwable throwable) {
            // Blanks the WebView so the failed page is not left behind the error view.
            webview.loadUrl("about:blank");
            // show error view in fragment's layout.
            View errorView = getErrorView();

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected boolean allowTopBarProgressBar() {
            return true;
        }

        @Override
        protected boolean allowDefaultMenuItems() {
            return true;
        }

        @Override
        protected String getInitialUrl() {
            // The comparison ignores case, so "US" also matches. Any other country, including
            // null, gets the other page, because equalsIgnoreCase on the literal returns false for
            // null.
            if ("us".equalsIgnoreCase(getSettings().getCountry())) {
                return "https://vendor-us.example/android-app-support-page";
            } else {
                return "https://vendor-se.example/android-app-support-page";
            }
        }
    }
}
