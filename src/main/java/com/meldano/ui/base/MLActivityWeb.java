package com.meldano.ui.base;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldano.util.AppSettings;
import com.meldano.util.MLUtil;

/**
 * <code>MLActivityWeb</code> provides basic WebView support for typical
 * MeldaNo web entities. The WebView instance is looked up and set up
 * lazily on first access.
 * <p>
 * <strong>Notes:</strong>
 * <ul>
 * <li>This is the activity to be extended in web related entities. Then
 * you can access the WebView </li>
 * </ul>
 */
public class MLActivityWeb extends MLActivity {

    /**
     * Log tag; the fully qualified class name, not the simple name.
     */
    protected static final String TAG = MLActivityWeb.class.getName();

    /**
     * Fired through the local broadcast "ml-msg-clear-cache". Clears history, cache including disk
     * files, and form data of this activity's WebView. May trigger the lazy WebView setup if it
     * has not happened yet.
     */
    private final BroadcastReceiver onClearCache = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final WebView webView = getWebView();
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.clearFormData();
            }
        }
    };

    private WebView mWebView;
    /**
     * The url navigateToUrl last loaded; the credentials are for its host alone.
     */
    private String mUrl;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(onClearCache, new IntentFilter(AppSettings.MSG_CLEAR_CACHE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first. The first call also looks up and sets up the
        // WebView.
        onWebViewReady(getWebView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onClearCache);
    }

    /**
     * Loads the given URL in the WebView.
     */
    protected void navigateToUrl(final String url) {
        getWebView().loadUrl(mUrl = url);
    }

    // Initial setup of WebView
    protected void setupWebView(final WebView webView) {
        final WebSettings webSettings = webView.getSettings();
        // Settings are applied before the clients are attached.
        setupWebViewSettings(webSettings, webView);

        // Hardware layer from API 19 on, software layer below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Clients are created fresh by the overridable factories, so subclasses can replace either
        // one.
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());
        // The WebView is shown only once setup has run.
        webView.setVisibility(View.VISIBLE);
    }

    protected void setupWebViewSettings(final WebSettings webSettings, final WebView webView) {
        MLUtil.setupWebViewSettings(webSettings, webView, getContext());
    }

    /*
     * Web views use the standard navigation mode of the action bar.
     */
    @Override
    protected MLActivity setup(ActionBar actionBar) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        return super.setup(actionBar);
    }

    /**
     * WebViewClient that hands mail links and, if enabled, other links
     * to the navigation handler.
     */
    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override // Deprecated variant taking the URL as a string
            public boolean shouldOverrideUrlLoading(final WebView webView, @NonNull final String url) {
                // Returning false lets the WebView load the URL itself. Returning true means the
                // navigation handler took it.
                if (MailTo.isMailTo(url)) {
                    if (!startNewActivityForEmailLinks()) {
                        return false;
                    }
                    final MailTo mailTo = MailTo.parse(url);
                    getNav().email(mailTo);
                    return true;
                } else {
                    // By default ordinary links stay in the WebView, because
                    // startNewActivityForLinks returns false.
                    if (!startNewActivityForLinks()) {
                        return false;
                    }
                    getNav().uri(url);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override // Variant taking a WebResourceRequest; the URL is only read from API 23 on
            public boolean shouldOverrideUrlLoading(final WebView webView, @NonNull final WebResourceRequest request) {
                // The URL is read only from API 23 on. Below that the check runs on an empty
                // string.
                final String url = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? request.getUrl().toString() : "";

                if (MailTo.isMailTo(url)) {
                    if (!startNewActivityForEmailLinks()) {
                        return false;
                    }
                    final MailTo mailTo = MailTo.parse(url);
                    getNav().email(mailTo);
                    return true;
                } else {
                    if (!startNewActivityForLinks()) {
                        return false;
                    }
                    getNav().uri(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each started page sets the loading state. onPageFinished clears it.
                setLoadingState(true);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                setLoadingState(false);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The same text is logged and shown as a toast. See getMessage for how it is
                // built.
                Log.e(TAG, getMessage(error));
                MLUtil.showToast(getContext(), getMessage(error));
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                // Only the host of the page this activity loaded gets the two getters' values, and a
                // rejected answer is not sent again.
                if (!host.equals(MLUtil.getHostFromUrl(mUrl)) || !handler.useHttpAuthUsernamePassword()) {
                    handler.cancel();
                    return;
                }
                handler.proceed(getAuthRequestUn(), getAuthRequestSecret());
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // The default WebViewClient handling cancels the load, so the page does not load
                // on an SSL error.
                super.onReceivedSslError(view, handler, error);
                MLUtil.showToastNoConnection(getContext());
                Log.e(TAG, error.toString());
            }
        };
    }

    /**
     * WebChromeClient to capture javascript logging
     */
    protected WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Only ERROR-level console messages go to the error log. All other levels are
                // logged at debug.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e(TAG, consoleMessage.message());
                } else {
                    Log.d(TAG, consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        };
    }

    /**
     * Establishes a WebView only when needed. WebViews actually require
     * a lot of memory
     */
    protected WebView getWebView() {
        // Looked up and set up once per activity instance. Later calls return the cached view.
        if (mWebView == null) {
            mWebView = findViewById(getWebViewResourceId());
            setupWebView(mWebView);
        }
        return mWebView;
    }

    protected String getAuthRequestUn() {
        return "";
    }

    /**
     * Credentials used for HTTP authentication requests; empty by default.
     */
    protected String getAuthRequestSecret() {
        return "";
    }

    protected int getWebViewResourceId() {
        // Sentinel default. Subclasses return the id of the WebView in their layout.
        return RESOURCE_INVALID_ID;
    }

    /**
     * Called on resume once the WebView has been set up.
     */
    protected void onWebViewReady(final WebView webView) {
    }

    public String getMessage(WebResourceError wre) {
        // getDescription exists from API 23. Earlier versions fall back to toString.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return wre.getDescription().toString();
        }
        return wre.toString();
    }

    /**
     * Whether mail links are handed to the navigation handler. Enabled by default.
     */
    protected boolean startNewActivityForEmailLinks() {
        return true;
    }

    /**
     * Whether other links are handed to the navigation handler instead of
     * being loaded in the WebView. Disabled by default.
     */
    protected boolean startNewActivityForLinks() {
        return false;
    }

    @Override
    public void onBackPressed() {
        final WebView webView = getWebView();
        // Back first walks the WebView history. The activity handles it only when there is no page
        // to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Relates to the standard onBackPressed behaviour.
     */
    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }
}
