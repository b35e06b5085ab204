/*
 * Base web fragment configuration that uses the plain web layout and its WebView id, and turns on
 * default menu items and the top-bar progress bar.
 */
package com.meldano;

import com.meldano.ui.base.WikiFragmentBase;

public class WikiFragment extends WikiFragmentBase {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.web;
    }

    @Override
    protected int getWebViewResourceId() {
        return R.id.web_webview;
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return true;
    }

    @Override
    protected boolean allowTopBarProgressBar() {
        return true;
    }

}
