/*
 * Hosts a WebView inside a fragment, loads pages into it with app query parameters, headers and
 * cookies, and shows a retry dialog when a main-frame load fails. onCreateView finds and
 * configures the WebView, wires the retry and media buttons, and registers the login, logout and
 * cache receivers. It then calls onWebViewReady, which either navigates to the initial URL or
 * stores it until the page becomes visible. Pages exchange JSON messages with the app through a
 * JavaScript bridge handler named "ml", but only while the shown page's host matches the host of
 * the last URL this fragment navigated to. Fullscreen HTML5 media is shown in a separate container
 * with native controls that send bridge actions back to the page.
 */
package com.meldano.ui.base;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaredrummler.android.device.DeviceName;
import com.meldano.AccountLoginLanding;
import com.meldano.AccountRegister;
import com.meldano.BuildConfig;
import com.meldano.R;
import com.meldano.SupportActivity;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Book;
import com.meldano.model.Config;
import com.meldano.model.Course;
import com.meldano.model.CourseTrack;
import com.meldano.model.LicenseType;
import com.meldano.model.Model;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IMLService;
import com.meldano.util.AppSettings;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;
import com.meldano.util.WebViewJavascriptBridge;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;

import org.json.JSONException;
import org.json.JSONObject;

public class MLFragmentWeb extends MLFragment {
    protected final static String TAG = MLFragmentWeb.class.getName();
    public static final String FIELD_ALLOW_NESTED_SCROLLING = "allowNestedScrolling";
    /**
     * Bundle key for mLastUsedUrl, written in onSaveInstanceState and read back both in
     * onCreateView and in onViewStateRestored.
     */
    public static final String FIELD_LAST_USED_URL = "lastUsedUrl";
    /**
     * Bundle key for a deferred start URL, so a page that was still waiting to become visible
     * keeps waiting after recreation.
     */
    public static final String FIELD_URL_LOAD_WHEN_VISIBLE = "urlToLoadWhenVisible";

    public static final String URI_PREFIX_ABOUT = "about:";
    public static final String URL_ABOUT_BLANK = "about:blank";

    /**
     * Prepared URL of the last navigation, query parameters included; refresh reloads it, and
     * isOwnHost takes its host as the only host allowed to use the bridge and receive auth
     * credentials.
     */
    protected String mLastUsedUrl;

    /**
     * Activity title captured the first time the page sets a navbar title; later set_navbar_title
     * calls keep the first capture, so restore_navbar_title returns to the title shown before any
     * page change.
     */
    protected String mTitleBeforeWebViewChange;

    /**
     * URL held back by onWebViewReady while the fragment is not visible; setUserVisibleHint or
     * loadUrlIfNotLoaded navigates to it once nothing has been loaded yet.
     */
    protected String mUrlToLoadWhenVisible;

    private WebViewJavascriptBridge mJavascriptBridge;
    private FrameLayout mChromeClientCustomViewContainer;
    private View mWebChromeClientCustomView;
    private View mMediaControlsContainer;
    /**
     * Pause state of the fullscreen media as tracked by the native pause button; it is reset to
     * playing each time a custom view is shown.
     */
    private boolean mCustomViewMediaPaused;
    private WebChromeClient.CustomViewCallback mWebChromeClientCustomViewCallback;
    private View mLoadingView;
    private View mErrorView;
    private WebView mWebView;
    /**
     * Set by login and logout handling so that the next finished page wipes the back stack,
     * leaving the reloaded page as the only entry.
     */
    private boolean mClearHistoryNextPageFinish;
    /**
     * True once any page finished loading; reset in onCreateView and by onFailedLoadPage, and
     * checked before loading the deferred URL.
     */
    private boolean mUrlLoaded;
    /**
     * When true, the initial URL is deferred until the fragment is user-visible instead of loading
     * during view creation.
     */
    private boolean mLoadWhenVisible;
    /**
     * Whether the page last started or finished is one of this screen's own; only such a page gets
     * the bridge.
     */
    private boolean mOwnPageShown;
    /**
     * Height in pixels of the on-screen keyboard as estimated by the global layout listener, or 0
     * when it is judged hidden.
     */
    private int mSoftwareKeyboardHeight;
    /**
     * Created once and cached, so onBackPressed can hide a custom view through the same client
     * that showed it.
     */
    private MLWebChromeClient mWebChromeClient;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        mUrlLoaded = false;

        // Saved state wins over the launch extras, so a recreated fragment resumes from its last
        // URL instead of the one it was started with.
        Bundle extras = null != savedInstanceState ? savedInstanceState : getExtras();
        if (null != extras) {
            this.mLastUsedUrl = extras.getString(FIELD_LAST_USED_URL, this.mLastUsedUrl);
            this.mUrlToLoadWhenVisible = extras.getString(FIELD_URL_LOAD_WHEN_VISIBLE, this.mUrlToLoadWhenVisible);
        }

        if (view != null) {
            // Integer.MAX_VALUE is the default of getWebViewResourceId and means no WebView id was
            // given, so the lookup is skipped here.
            if (this.getWebViewResourceId() != Integer.MAX_VALUE) {
                setupWebView(mWebView = view.findViewById(getWebViewResourceId()));
            }

            mLoadingView = view.findViewById(R.id.web_view_loading);
            mErrorView = view.findViewById(R.id.web_view_error);

            View retry = view.findViewById(R.id.web_button_retry);
            if (retry != null) {
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The error view is hidden before reloading, so a retry that fails again
                        // is shown afresh by the failure path.
                        View errorView = getErrorView();
                        if (errorView != null) {
                            errorView.setVisibility(View.GONE);
                        }
                        refresh();
                    }
                });
            }

            // Custom views (video things like media, HTML5 video, etc. )
            mChromeClientCustomViewContainer = view.findViewById(R.id.web_view_custom);
            mMediaControlsContainer = view.findViewById(R.id.web_media_controls);

            Button btnExit = view.findViewById(R.id.web_button_media_exit);
            if (btnExit != null) {
                btnExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fullscreen media controls do not act on the video directly; each button
                        // sends a bridge action and the page's script performs it.
                        sendJSBridgeAction("media_exit_fullscreen");
                    }
                });
            }

            final Button btnPause = view.findViewById(R.id.web_button_media_pause);
            if (btnPause != null) {
                btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action is chosen from the state before the toggle: while paused the
                        // button sends media_resume, then flips the flag and shows the pause icon
                        // again.
                        sendJSBridgeAction(mCustomViewMediaPaused ? "media_resume" : "media_pause");
                        mCustomViewMediaPaused = !mCustomViewMediaPaused;
                        btnPause.setBackgroundResource(mCustomViewMediaPaused ? R.drawable.ic_play : R.drawable.ic_pause);
                    }
                });
            }

            Button btnRewind = view.findViewById(R.id.web_button_media_rewind);
            if (btnRewind != null) {
                btnRewind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendJSBridgeAction("media_rewind");
                    }
                });
            }
            Button btnForward = view.findViewById(R.id.web_button_media_forward);
            if (btnForward != null) {
                btnForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendJSBridgeAction("media_forward");
                    }
                });
            }

            // Runs after each layout pass, so the keyboard height follows the keyboard as it opens
            // and closes.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Calculate the update of the keyboard
                    int viewHeight = getWebView().getHeight();
                    int viewHeightRootView = view.getRootView().getHeight();
                    // The gap between the root view and the WebView is taken as the keyboard; for
                    // example a root of 1920 and a WebView of 1200 gives 720.
                    int heightDiff = viewHeightRootView - viewHeight;

                    // Gaps of 110 pixels or less are stored as 0, so a difference of 100 counts as
                    // no keyboard.
                    if (heightDiff > 110) {
                        mSoftwareKeyboardHeight = heightDiff;
                    } else {
                        mSoftwareKeyboardHeight = 0;
                    }
                }
            });
        }

        // Called after the WebView was looked up and configured, and also when the view is null,
        // in which case getWebView tries its own lookup.
        onWebViewReady(getWebView(), extras);

        if (getContext() != null) {
            // The same logout receiver listens for both logout and cookie clearing, so either
            // message triggers the same history clear, cache clear and reload.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.onLogout, new IntentFilter(AppSettings.MSG_LOGOUT));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.onLogout, new IntentFilter(AppSettings.MSG_CLEAR_COOKIES));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.onLogin, new IntentFilter(AppSettings.MSG_LOGIN));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.onClearCache, new IntentFilter(AppSettings.MSG_CLEAR_CACHE));
        }

        return view;
    }

    /**
     * Subclasses read this to make room for the keyboard; it only changes after a layout pass.
     */
    protected int getKeyboardHeight() {
        return mSoftwareKeyboardHeight;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing the fragment's resume and pause on to the WebView lets it resume and pause its
        // extra processing, such as timers and animations, with the screen.
        WebView webView = getWebView();
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WebView webView = getWebView();
        if (null != webView) {
            webView.onPause();
        }
    }

    /**
     * The receivers go with the view that registered them, so a page whose view is made again
     * (a pager page that comes back) has each of them once.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            // One unregister call for onLogout removes both filters it was registered with,
            // because LocalBroadcastManager drops every filter of a receiver at once.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onLogout);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onLogin);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onClearCache);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The URL fields go into the bundle before the WebView's own back and forward state, which
        // onViewStateRestored restores from the same bundle.
        outState.putString(FIELD_LAST_USED_URL, this.mLastUsedUrl);
        outState.putString(FIELD_URL_LOAD_WHEN_VISIBLE, this.mUrlToLoadWhenVisible);
        WebView webView = getWebView();
        if (null != webView) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (null != savedInstanceState) {
            // Read again here as well as in onCreateView; the current value is kept when the
            // bundle has no entry.
            this.mLastUsedUrl = savedInstanceState.getString(FIELD_LAST_USED_URL, this.mLastUsedUrl);
            this.mUrlToLoadWhenVisible = savedInstanceState.getString(FIELD_URL_LOAD_WHEN_VISIBLE, this.mUrlToLoadWhenVisible);
            WebView webView = getWebView();
            if (null != webView) {
                webView.restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Loads the deferred URL only when the page becomes visible, load-when-visible is on,
        // nothing has loaded yet and a URL is waiting.
        if (visible && this.shouldLoadWhenVisible() && !this.hasLoaded()) if (!TextUtils.isEmpty(this.mUrlToLoadWhenVisible)) {
            this.navigateToUrl(this.mUrlToLoadWhenVisible);
        }
        WebView webView = getWebView();
        if (null != webView) {
            // Hidden pages, for example off-screen pager pages, pause their WebView and resume it
            // when shown again.
            if (visible) {
                webView.onResume();
            } else {
                webView.onPause();
            }
        }
    }


    /**
     * Becomes true from onPageFinished, for any finished page.
     */
    protected boolean hasLoaded() {
        return this.mUrlLoaded;
    }

    private void setHasLoaded() {
        this.setHasLoaded(true);
    }

    protected void setHasLoaded(boolean hasLoaded) {
        this.mUrlLoaded = hasLoaded;
    }

    protected boolean shouldLoadWhenVisible() {
        return this.mLoadWhenVisible;
    }

    /**
     * Must be set before onCreateView runs for the initial URL to be deferred, because
     * onWebViewReady reads it there.
     */
    public void setLoadWhenVisible() {
        setLoadWhenVisible(true);
    }

    public void setLoadWhenVisible(boolean loadWhenVisible) {
        this.mLoadWhenVisible = loadWhenVisible;
    }

    /**
     * Unlike the visibility path, this ignores both the visibility hint and the load-when-visible
     * flag.
     */
    public void loadUrlIfNotLoaded() {
        if (!this.hasLoaded() && !TextUtils.isEmpty(this.mUrlToLoadWhenVisible)) {
            this.navigateToUrl(this.mUrlToLoadWhenVisible);
        }
    }

    /**
     * Override by child classes, this is where the initial navigation action for the current instance usually takes
     * place.
     *
     * @param view             the current {@link android.webkit.WebView} instance
     * @param savedInstanceState the saved instance for this fragment
     */
    protected MLFragmentWeb onWebViewReady(WebView view, Bundle savedInstanceState) {
        String url = this.getInitialUrl();
        if (!TextUtils.isEmpty(url)) {
            // With the flag on and the fragment hidden, the URL is only stored; otherwise it is
            // loaded at once. A null or empty initial URL loads nothing.
            if (this.shouldLoadWhenVisible() && !this.getUserVisibleHint()) {
                this.mUrlToLoadWhenVisible = url;
            } else {
                this.navigateToUrl(url);
            }
        }
        return this;
    }

    /**
     * Navigates to an url.
     * @param url the url
     */
    protected void navigateToUrl(String url) {
        WebView webView = this.getWebView();
        if (null != webView) {
            // Cookies are set before loadUrl so that the first request already carries them.
            this.addCookies(webView, url);
            // The prepared URL is stored before loading, so refresh, isOwnHost and the saved state
            // all see exactly the URL that was requested.
            String urlToAppearInAddressBar = this.mLastUsedUrl = this.prepareUrlForNavigation(webView, url);
            // Every navigation sends the default headers with it; pages followed from links inside
            // the WebView do not go through this method.
            webView.loadUrl(urlToAppearInAddressBar, this.getDefaultHeaders());
        }
    }

    /**
     * Prepare url. Default adds the default query parameters.
     * @param webView the {@link android.webkit.WebView} instance
     * @param url url that will be loaded next into {@link android.webkit.WebView}
     * @return the prepared url
     */
    protected String prepareUrlForNavigation(WebView webView, String url) {
        // MLUtil.addQueryParametersToUrl merges the default query parameters into the URL; if it
        // returns null, the URL is used unchanged.
        String preparedUrl = MLUtil.addQueryParametersToUrl(url, this.getDefaultQueryParams());
        return null != preparedUrl ? preparedUrl : url;
    }

    protected void setupWebView(WebView view) {
        if (null == view) {
            return;
        }

        this.setupWebViewSettings(view.getSettings(), view);

        // From KitKat on, the WebView is drawn on a hardware layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Render the web view on a hardware layer
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        final Config config = this.getConfigService().getConfig();
        if (config != null) {
            // Check if the webview cache is expired or not
            long expireStartForWebView = this.getSettings().getCacheExpireWebViewTimestamp();
            // The stored timestamp is the config's cache expiry that was last acted on; a newer
            // config value means the cached web content is stale.
            long configExpire = config.getCache().getExpire();
            // For example, a stored 100 and a config value of 200 clear the cache, including disk
            // files, and store 200, so the same config never clears it twice.
            if (expireStartForWebView < configExpire) {
                // Clear webview cache
                view.clearCache(true);
                this.getSettings().setCacheExpireWebViewTimestamp(configExpire);
            }
        }

        // A transparent background lets the views behind the WebView show through before a page
        // draws.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setWebViewClient(getWebViewClient());
        view.setWebChromeClient(getWebChromeClient());

        // Handles every message the page sends under "ml" and always answers, with an empty string
        // when the message cannot be used.
        final WebViewJavascriptBridge.WVJBHandler mlHandler = new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                JsonObject json = null;
                try {
                    JsonParser parser = new JsonParser();
                    // Text that is not a JSON object, such as an array or malformed text, throws
                    // here and leaves json null.
                    json = parser.parse(data).getAsJsonObject();
                } catch (Exception ignore) {
                }
                // Messages are only acted on while a page on this screen's own host is shown; any
                // other page gets an empty reply.
                if (null != json && mOwnPageShown) {
                    try {
                        onJsBridgeResponse(json, jsCallback);
                    } catch (JSONException e) {
                        // A JSONException while building the reply is answered with an empty
                        // string, so the page's callback still fires.
                        jsCallback.callback("");
                    }
                } else {
                    jsCallback.callback("");
                }
            }
        };

        // The bridge needs a context and the configured WebView; it is created here because
        // setupWebView also runs from the lazy lookup in getWebView.
        this.mJavascriptBridge = new WebViewJavascriptBridge(getContext(), view, mlHandler);
        this.mJavascriptBridge.registerHandler("ml", mlHandler);
    }

    protected void setupWebViewSettings(WebSettings settings, WebView view) {
        MLUtil.setupWebViewSettings(settings, view, getContext());
    }

    /**
     * Create or modify a web view client, override this method to change the default behavior.
     * @return the web view client
     */
    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open an email screen through the navigator by default; other links
                // only leave the WebView when startNewActivityForLinks returns true, and returning
                // false lets the WebView load them itself.
                if (MailTo.isMailTo(url) && startNewActivityForEmailLinks()) {
                    MailTo mailTo = MailTo.parse(url);
                    return getNav().email(mailTo);
                } else if (startNewActivityForLinks()) {
                    return getNav().uri(url);
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Below API 23 the URL is taken as empty, so it is never treated as mailto and is
                // passed to the navigator only when links open new screens.
                String url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? request.getUrl().toString() : "";
                if (MailTo.isMailTo(url) && startNewActivityForEmailLinks()) {
                    MailTo mailTo = MailTo.parse(url);
                    return getNav().email(mailTo);
                } else if (startNewActivityForLinks()) {
                    return getNav().uri(url);
                }
                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The own-page flag is set as soon as a page starts, so bridge messages from a
                // foreign page are refused even before it finishes.
                mOwnPageShown = isOwnHost(MLUtil.getHostFromUrl(url));
                setLoadingState(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mOwnPageShown = isOwnHost(MLUtil.getHostFromUrl(url));
                // The bridge script is injected only into pages on the own host; pages elsewhere
                // never get it.
                if (null != mJavascriptBridge && mOwnPageShown) {
                    mJavascriptBridge.loadWebViewJavascriptBridgeJs(view);
                }
                setLoadingState(false);
                // Any finished page, including about:blank after an error, marks the fragment as
                // loaded.
                setHasLoaded();

                // about:blank is the page loaded after a failure, so clearing cache and history
                // here keeps the failed page out of the back stack.
                if (MLFragmentWeb.URL_ABOUT_BLANK.equals(url)) {
                    view.clearCache(true);
                    view.clearHistory();
                }

                // The flag is consumed once, so only the first page that finishes after a login or
                // logout clears the history.
                if (mClearHistoryNextPageFinish) {
                    view.clearHistory();
                    mClearHistoryNextPageFinish = false;
                }
                onFinishedLoadPage(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Below API 23 a fixed app error code stands in for the WebView error code.
                int statusCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getErrorCode() : ErrorCode.HTTP_onReceivedError;
                Uri url = request.getUrl();
                // Errors from sub-resources such as scripts or images do not interrupt the page;
                // only main-frame errors that are not ignored reach the dialog.
                if (!request.isForMainFrame() || shouldIgnoreWebError(statusCode, url)) {
                    return;
                }
                // The message is the network error text, a blank line, and then the code as the
                // app code and the WebView code joined by a dot.
                String message = String.format("%1$s\n\n%2$s", getStr(R.string.MessageErrorNetwork),
                        String.format("%1$s %2$s.%3$s", getStr(R.string.MessageErrorCode), ErrorCode.HTTP_onReceivedError, statusCode));
                onFailedLoadPage(view, new MLException(ErrorCode.HTTP_onReceivedError, statusCode).setLocalizedMessage(message).setErrorUrl(url));
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // From API 23 the overload above handles the error; its super call passes it on here.
                if (errorCode == WebViewClient.ERROR_AUTHENTICATION || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;

                // The legacy overload only gets the URL as text, so it is parsed into a Uri for
                // the ignore checks.
                Uri url = Uri.parse(failingUrl);
                if (shouldIgnoreWebError(errorCode, url)) {
                    return;
                }

                String message = String.format("%1$s\n\n%2$s", getStr(R.string.MessageErrorNetwork),
                        String.format("%1$s %2$s.%3$s", getStr(R.string.MessageErrorCode), ErrorCode.HTTP_onReceivedError, errorCode));
                onFailedLoadPage(view, new MLException(ErrorCode.HTTP_onReceivedError, errorCode).setLocalizedMessage(message).setErrorUrl(url));
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Below Lollipop a fixed app error code stands in for the HTTP status.
                int statusCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? errorResponse.getStatusCode() : ErrorCode.HTTP_onReceivedHttpError;
                // Only main-frame responses count, and shouldIgnoreHttpError filters out statuses
                // and resource types that should not raise a dialog.
                if (!request.isForMainFrame() || shouldIgnoreHttpError(statusCode, view, request, errorResponse)) {
                    return;
                }
                onFailedLoadPage(view, new MLException(ErrorCode.HTTP_onReceivedHttpError, statusCode)
                        .setResId(R.string.MessageCouldNotDetectNetwork).setErrorUrl(request.getUrl()));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient behaviour cancels the load on an SSL error, and the
                // retry dialog then reports it with the primary SSL error code.
                super.onReceivedSslError(view, handler, error);
                onFailedLoadPage(view, new MLException(ErrorCode.HTTP_onReceivedSslError, error.getPrimaryError())
                        .setResId(R.string.MessageCouldNotDetectNetwork).setErrorUrl(error.getUrl()));
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the host of the page this screen navigated to gets the credentials, and a
                // rejected answer is not sent again.
                if (!isOwnHost(host) || !handler.useHttpAuthUsernamePassword()) {
                    handler.cancel();
                    return;
                }
                // The credentials are also stored on the WebView for this host and realm, which
                // useHttpAuthUsernamePassword checks on the next request.
                view.setHttpAuthUsernamePassword(host, realm, getAuthRequestUn(), getAuthRequestSecret());
                handler.proceed(getAuthRequestUn(), getAuthRequestSecret());
            }
        };
    }

    /**
     * Returns whether or not an HTTP error shall be ignored and no dialog be shown.
     * The default implementation ignore <code>401</code>, <code>403</code>, images, fonts, and json errors.
     *
     * @param statusCode the http status code
     * @param view the respective {@link android.webkit.WebView} that failed
     * @param request the {@link android.webkit.WebResourceRequest}
     * @param errorResponse the {@link android.webkit.WebResourceResponse}
     * @return {@code true} if the http error shall be ignored, {@code false} otherwise
     */
    protected boolean shouldIgnoreHttpError(int statusCode, WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // For example, a 404 on the main page is reported, while a 404 for a URL that MLUtil
        // treats as an image or a font, or any JSON response, is not.
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || statusCode == HttpURLConnection.HTTP_FORBIDDEN
                || MLUtil.isImageUrl(request.getUrl())
                || MLUtil.isFontUrl(request.getUrl())
                || "application/json".equals(errorResponse.getMimeType());
    }

    protected boolean shouldIgnoreWebError(int statusCode, Uri url) {
        switch (statusCode) {
            // Lookup failures are ignored only for URLs containing the bridge's __bridge_loaded__
            // marker.
            case WebViewClient.ERROR_HOST_LOOKUP:
                String path = url.toString();
                return path.contains("__bridge_loaded__");
            case WebViewClient.ERROR_CONNECT:
                // Connection failures are ignored when the host contains any of the keywords
                // stored in settings; a URL without a host is never ignored here.
                Set<String> ignoredHosts = this.getSettings().getIgnoredHostKeywords();
                String host = url.getHost();
                if (host != null) {
                    for (String ignoredHost : ignoredHosts) {
                        if (host.contains(ignoredHost)) {
                            return true;
                        }
                    }
                }
                return false;
            // An unsupported scheme is ignored only when the URL contains "about:", anywhere in
            // the text.
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                String urlPath = url.toString();
                if (urlPath.contains(URI_PREFIX_ABOUT)) {
                    return true;
                } else {
                    return false;
                }
            // Unknown errors are always ignored; every other code, such as a timeout, is reported.
            case WebViewClient.ERROR_UNKNOWN:
                return true;
        }
        return false;
    }

    /**
     * Returns a custom {@link WebChromeClient}.
     * Override this method to change the default behaviour.
     * @return the custom web chrome client
     */
    protected WebChromeClient getWebChromeClient() {
        if (null == mWebChromeClient) {
            mWebChromeClient = new MLWebChromeClient();
        }
        return this.mWebChromeClient;
    }

    protected WebView getWebView() {
        // Looks the WebView up and configures it the first time it is needed, if onCreateView did
        // not already set it.
        if (null == this.mWebView) {
            setupWebView(this.mWebView = (WebView) findViewById(getWebViewResourceId()));
        }
        return this.mWebView;
    }

    protected View getErrorView() {
        return this.mErrorView;
    }

    protected View getLoadingView() {
        return this.mLoadingView;
    }

    /**
     * Reloads the last prepared URL through navigateToUrl, so cookies and headers are applied
     * again.
     */
    protected void refresh() {
        this.navigateToUrl(this.mLastUsedUrl);
    }

    protected void setClearHistoryNextPageFinish() {
        this.mClearHistoryNextPageFinish = true;
    }

    @Override
    public boolean onBackPressed() {
        WebView webView = getWebView();
        // Back first leaves fullscreen media, then steps back in the WebView's history, and only
        // when neither applies passes the press on.
        if (this.mWebChromeClientCustomView != null) {
            mWebChromeClient.onHideCustomView();
            return true;
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Empty by default; subclasses return cookies for the given host, which addCookies sets before
     * each navigation.
     */
    protected List<Cookie> getDefaultCookies(String host) {
        return new ArrayList<>();
    }

    /**
     * A new map is built on each call, so subclasses can add to the result without touching shared
     * state.
     */
    protected Map<String, String> getDefaultQueryParams() {
        Map<String, String> params = new HashMap<>();
        params.put("useskin", "ml");
        params.put("theme-hue", AppSettings.DEFAULT_THEME_HUE);
        return params;
    }

    protected Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The Ml-App header is sent with each navigateToUrl load.
        headers.put("Ml-App", "true");
        return headers;
    }

    protected void addCookies(WebView webView, String url) {
        List<Cookie> cookies = this.getDefaultCookies(MLUtil.getHostFromUrl(url));
        this.addCookies(webView, cookies, url);
    }

    protected void addCookies(WebView webView, List<Cookie> cookies, String url) {
        // MLUtil.addCookies writes the cookies for the URL into the WebView's cookie store.
        MLUtil.addCookies(url, cookies, webView);
    }

    protected void onJsBridgeResponse(JsonObject json, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) throws JSONException {
        JsonElement actionElem = json.get("action");
        // A missing or non-primitive action becomes the empty string, which falls through to the
        // default branch of onJSBridgeAction.
        String action = actionElem != null && actionElem.isJsonPrimitive() ? actionElem.getAsString() : "";
        JsonElement jsonElement = json.get("data");
        // Parameters come from the "data" object when there is one, otherwise from the whole
        // message; for example {"action":"get_alias"} passes the message itself as data.
        JsonObject data = json;
        if (jsonElement != null && jsonElement.isJsonObject()) {
            data = jsonElement.getAsJsonObject();
        }
        if (null != action) {
            this.onJSBridgeAction(action, data, new JsBridgeCallback() {
                @Override
                public void done(boolean stop, JSONObject data) throws JSONException {
                    if (null == data) {
                        data = new JSONObject();
                    }
                    data.put("action", stop ? "stop" : "continue");
                    jsCallback.callback(data.toString());
                }
            });
        } else {
            jsCallback.callback("");
        }
    }

    protected void onJSBridgeAction(String action, JsonObject data, JsBridgeCallback jsCallback) throws JSONException {
        if ("clear_cache".equals(action)) {
            MLUtil.clearCache(this.getContext());
            // Each branch calls done exactly once; the boolean tells the page whether to stop,
            // which is only true when a navigate action returns true from the navigator.
            jsCallback.done(false, null);
        } else if ("get_app_info".equals(action)) {
            JSONObject responseData = null;
            try {
                responseData = new JSONObject();
                // The version is the version name followed by the build's git hash in parentheses;
                // a JSONException leaves the partly built object as the reply.
                responseData.put("version", String.format("%1$s (%2$s)", this.getSettings().getVersionName(), BuildConfig.GitHash));
                responseData.put("versionCode", this.getSettings().getVersionCode());
                JSONObject platformData = new JSONObject();
                platformData.put("name", "android");
                platformData.put("version", String.format("%1$s (%2$s)", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL));
                responseData.put("platform", platformData);
                JSONObject deviceData = new JSONObject();
                deviceData.put("description", DeviceName.getDeviceName());
                responseData.put("device", deviceData);
            }
            catch (JSONException ignored) {
            }
            jsCallback.done(false, responseData);
        } else if ("set_language".equals(action)) {
            // Language and country are only stored when present and not empty; the reply is the
            // same either way.
            String language = !data.has("language") ? null : data.getAsJsonPrimitive("language").getAsString();
            if (!TextUtils.isEmpty(language)) {
                this.getSettings().setLanguage(language);
            }
            jsCallback.done(false, null);
        } else if ("set_country".equals(action)) {
            String country = !data.has("country") ? null : data.getAsJsonPrimitive("country").getAsString();
            if (!TextUtils.isEmpty(country)) {
                this.getSettings().setCountry(country);
            }
            jsCallback.done(false, null);
        } else if ("get_alias".equals(action)) {
            JSONObject result = new JSONObject();
            result.put("email", this.getSettings().getAlias());
            jsCallback.done(false, result);
        } else if ("get_who".equals(action)) {
            JSONObject result = new JSONObject();
            result.put("who", this.getSettings().getUniqueDeviceId());
            jsCallback.done(false, result);
        } else if ("get_email".equals(action)) {
            JSONObject result = new JSONObject();
            result.put("who", this.getSettings().getEmail());
            jsCallback.done(false, result);
        } else if ("set_book".equals(action)) {
            Book book = new Book(data);
            // A book with an id that Model.isValidId rejects resets the stored book instead of
            // storing it.
            if (Model.isValidId(book.getId())) {
                this.getSettings().setBook(book);
            } else {
                this.getSettings().resetBook();
            }

            JSONObject result = new JSONObject();
            jsCallback.done(false, result);

        } else if ("clear_book".equals(action)) {
            this.getSettings().resetBook();
            jsCallback.done(false, null);
        } else if ("get_book".equals(action)) {
            JSONObject result = null;
            Book book = this.getSettings().getBook();
            if (null != book) {
                result = new JSONObject();
                result.put("book", new JSONObject()
                        .put("id", "" +book.getId())
                        .put("name", book.getName())
                        .put("wiki_id", "" +book.getWikiId())
                );
            }
            jsCallback.done(false, result);
        } else if ("set_course".equals(action)) {
            Course course = new Course(data);
            // Course and track objects are stored as built from the data, without an id check.
            this.getSettings().setCourse(course);

            JSONObject result = new JSONObject();
            jsCallback.done(false, result);
        } else if ("get_course".equals(action)) {
            JSONObject result = null;
            Course course = this.getSettings().getCourse();
            if (null != course) {
                result = new JSONObject();
                result.put("course", new JSONObject()
                        .put("id", "" +course.getId())
                        .put("name", course.getName())
                        .put("wiki_id", "" +course.getWikiId())
                );
            }
            jsCallback.done(false, result);
        } else if ("set_courseTrack".equals(action)) {
            CourseTrack track = new CourseTrack(data);
            this.getSettings().setCourseTrack(track);

            JSONObject result = new JSONObject();
            jsCallback.done(false, result);
        } else if ("get_courseTrack".equals(action)) {
            JSONObject result = null;
            CourseTrack track = this.getSettings().getCourseTrack();
            if (null != track) {
                result = new JSONObject();
                result.put("track", new JSONObject()
                        .put("id", "" +track.getId())
                        .put("name", track.getName())
                        .put("wiki_id", "" +track.getWikiId())
                );
            }
            jsCallback.done(false, result);
        } else if ("get_consumer".equals(action)) {
            // Without a consumer code the reply is an empty object; otherwise it carries the code,
            // the device id and the license type name.
            String code = this.getSettings().getConsumerCode();
            if (TextUtils.isEmpty(code)) {
                jsCallback.done(false, new JSONObject());
            } else {
                LicenseType licenseType = this.getSettings().getLicenseType();
                String id = this.getSettings().getUniqueDeviceId();
                JSONObject result = new JSONObject()
                        .put("consumer", new JSONObject()
                                .put("code", code)
                                .put("who", id)
                                .put("type", new JSONObject()
                                        .put("name", licenseType.getName())
                                )
                        );
                jsCallback.done(false, result);
            }
        } else if ("set_wiki_courseTrack".equals(action)) {
            WikiCourseTrack book = new WikiCourseTrack(data);
            // The wiki track is passed to setBook when its id is valid, and an invalid id resets
            // the wiki book.
            if (Model.isValidId(book.getId())) {
                this.getSettings().setBook(book);
            } else {
                this.getSettings().resetBookWiki();
            }
            JSONObject result = new JSONObject();
            jsCallback.done(false, result);
        } else if ("clear_wiki_courseTrack".equals(action)) {
            this.getSettings().resetBookWiki();
            JSONObject result = new JSONObject();
            jsCallback.done(false, result);
        } else if ("get_wiki_courseTrack".equals(action) || "get_track".equals(action)) {
            JSONObject result = null;
            WikiCourseTrack book = this.getSettings().getBookWiki();
            if (null != book) {
                result = new JSONObject();
                result.put("track", new JSONObject()
                        .put("id", "" +book.getId())
                        .put("pageid", "" +book.getId())
                        .put("displayTitle", book.getDisplayTitle())
                        .put("title", book.getTitle())
                );
            }
            jsCallback.done(false, result);
        } else if ("set_navbar_title".equals(action)) {
            if (this.allowWebViewSetTitle()) {
                FragmentActivity activity = this.getActivity();
                if (activity instanceof MLActivity) {
                    final MLActivity mlActivity = (MLActivity) activity;
                    // The title must be a JSON primitive; the current title is captured only once,
                    // before the first change.
                    final String title = data.getAsJsonPrimitive("title").getAsString();
                    if (null == this.mTitleBeforeWebViewChange) {
                        this.mTitleBeforeWebViewChange = mlActivity.getCurrentTitle();
                    }
                    mlActivity.updateTitle(title);
                }
            }
            jsCallback.done(false, null);
        } else if ("restore_navbar_title".equals(action)) {
            // Restoring does nothing until a title has been captured by set_navbar_title.
            if (this.allowWebViewSetTitle() && null != this.mTitleBeforeWebViewChange) {
                final FragmentActivity activity = this.getActivity();
                if (activity instanceof MLActivity) {
                    MLActivity mlActivity = (MLActivity) activity;
                    mlActivity.updateTitle(this.mTitleBeforeWebViewChange);
                }
            }
            jsCallback.done(false, null);
        } else if ("set_confirm_close_view".equals(action)) {
            JsonElement param = data.get("flag");
            // Confirmation is on only for a flag that is present, not JSON null and true; a
            // missing flag turns it off.
            boolean shouldConfirm = !(null == param || param.isJsonNull() || !param.getAsJsonPrimitive().getAsBoolean());
            this.setShouldConfirmCloseView(shouldConfirm);
            jsCallback.done(false, null);
        } else if ("navigate_login".equals(action)) {
            // Both login actions open the same landing screen, and the navigator's result becomes
            // the stop flag sent back to the page.
            jsCallback.done(this.getNav().navigateTo(AccountLoginLanding.class), null);
        } else if ("navigate_login_landing".equals(action)) {
            jsCallback.done(this.getNav().navigateTo(AccountLoginLanding.class), null);
        } else if ("navigate_register".equals(action)) {
            jsCallback.done(this.getNav().navigateTo(AccountRegister.class), null);
        } else if ("navigate_faq".equals(action)) {
            jsCallback.done(this.getNav().navigateTo(SupportActivity.class), null);
        } else if ("navigate_user_statistics".equals(action)) {
            jsCallback.done(this.getNav().navigateToOverview(), null);
        } else {
            jsCallback.done(false, null);
        }
    }

    protected void sendJSBridgeAction(String action) {
        this.sendJSBridgeAction(action, null);
    }

    protected void sendJSBridgeAction(String action, JsonObject data) {
        this.sendJSBridgeAction(action, data, null);
    }

    protected void sendJSBridgeAction(String action, JsonObject data, final IMLService.Callback<JsonObject> callback) {
        // Without a bridge or with an empty action nothing is sent, and the callback, if any,
        // receives null.
        if (null != this.mJavascriptBridge && MLUtil.isNotEmpty(action)) {
            if (null == data) {
                data = new JsonObject();
            }
            // The action is added to the given object itself, so a caller's JsonObject comes back
            // with an "action" property.
            data.addProperty("action", action);
            Gson gson = new Gson();
            final String jsonData = gson.toJson(data);
            this.mJavascriptBridge.callHandler("ml", jsonData, new WebViewJavascriptBridge.WVJBResponseCallback() {
                @Override
                public void callback(String data) {
                    if (null != callback) {
                        JsonObject json = null;
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                JsonParser parser = new JsonParser();
                                json = parser.parse(data).getAsJsonObject();
                            } catch (Exception ignore) {
                            }
                        }
                        // An empty or unparsable reply reaches the callback as an empty object, so
                        // only the no-bridge path delivers null.
                        if (null == json) {
                            json = new JsonObject();
                        }
                        callback.done(json);
                    }
                }
            });
        } else {
            if (null != callback) {
                callback.done(null);
            }
        }
    }

    @Override
    public boolean onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MLDialogHelper.RC_DIALOG_RETRY:
                // On the retry dialog, result code 1 reloads the last URL and any other result
                // closes the screen.
                if (resultCode == 1) {
                    this.refresh();
                } else {
                    this.finish();
                }
                return true;
        }
        return super.onActivityResultFragment(requestCode, resultCode, data);
    }

    /**
     * Called when the a load of a page fails. Default functionality loads a blank page and shows a retry dialog.
     *
     * @param view The WebView
     * @param e    the exception
     */
    protected void onFailedLoadPage(WebView view, Throwable e) {
        // Loading about:blank replaces the failed page, and its finish clears history and cache
        // before the retry dialog's result is handled.
        this.setHasLoaded(false);
        view.loadUrl(MLFragmentWeb.URL_ABOUT_BLANK);
        MLDialogHelper.getRetryDialog(getContext(), e.getLocalizedMessage()).show();
    }

    /**
     * Called when the a load of a page has finished successfully.
     *
     * @param v   the WebView
     * @param url the url that has finished loading
     */
    protected void onFinishedLoadPage(WebView v, String url) {
    }

    /**
     * Empty by default; onReceivedHttpAuthRequest sends this pair to the own host.
     */
    protected String getAuthRequestUn() {
        return "";
    }

    protected String getAuthRequestSecret() {
        return "";
    }

    /**
     * When false, as by default, the login and logout receivers do nothing.
     */
    protected boolean refreshOnUserStateChange() {
        return false;
    }

    /**
     * Integer.MAX_VALUE marks that no WebView id is set; subclasses return their layout's id.
     */
    protected int getWebViewResourceId() {
        return Integer.MAX_VALUE;
    }


    /**
     * Override to set the start url. Default is no url.
     * @return the start url
     */
    protected String getInitialUrl() {
        return null;
    }

    /**
     * This screen's own host is the host of the url it last navigated to.
     */
    private boolean isOwnHost(String host) {
        return null != host && host.equals(MLUtil.getHostFromUrl(this.mLastUsedUrl));
    }

    protected boolean startNewActivityForLinks() {
        return false;
    }

    /**
     * mailto links leave the WebView by default, while other links stay inside it.
     */
    protected boolean startNewActivityForEmailLinks() {
        return true;
    }

    protected boolean allowWebViewSetTitle() {
        return false;
    }

    protected void clearCache() {
        WebView webView = getWebView();
        if (null != webView) {
            // Clears the back stack, the cache including disk files, and stored form data.
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
        }
    }

    private final BroadcastReceiver onLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Order matters: the flag makes the reloaded page clear history when it finishes,
            // after the cache was cleared and the reload started.
            if (MLFragmentWeb.this.refreshOnUserStateChange()) {
                MLFragmentWeb.this.setClearHistoryNextPageFinish();
                MLFragmentWeb.this.clearCache();
                MLFragmentWeb.this.refresh();
            }
        }
    };

    private final BroadcastReceiver onLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MLFragmentWeb.this.refreshOnUserStateChange()) {
                MLFragmentWeb.this.setClearHistoryNextPageFinish();
                // History is cleared at once and again when the reloaded page finishes, so no page
                // from before the login stays reachable with Back.
                MLFragmentWeb.this.getWebView().clearHistory();
                MLFragmentWeb.this.refresh();
            }
        }
    };

    private final BroadcastReceiver onClearCache = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every cache-clear message, regardless of refreshOnUserStateChange.
            MLFragmentWeb.this.clearCache();
        }
    };

    /**
     * Chrome client that shows fullscreen custom views (e.g. HTML5 video) in the custom view container.
     */
    public class MLWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, final CustomViewCallback callback) {
            // Without a container the default WebChromeClient handling is used, and no bridge
            // message is sent.
            if (mChromeClientCustomViewContainer != null) {
                mWebChromeClientCustomViewCallback = callback;

                // Paramaters for the layout of the custom view element
                ViewGroup.LayoutParams layoutParameters = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Index 0 places the media view behind any children already in the container, so
                // they are drawn above it.
                mChromeClientCustomViewContainer.addView(view, 0, layoutParameters);
                mWebChromeClientCustomView = view;
                // A new video goes full screen playing, with the pause icon.
                mCustomViewMediaPaused = false;
                if (mMediaControlsContainer != null) {
                    mMediaControlsContainer.findViewById(R.id.web_button_media_pause).setBackgroundResource(R.drawable.ic_pause);
                }
                // The page decides whether the native media controls are shown; a missing or
                // non-boolean allow hides them.
                sendJSBridgeAction("app-allow-media-controls", null, new IMLService.Callback<JsonObject>() {
                    @Override
                    public void done(JsonObject data) {
                        final boolean allowMediaControls =
                                !(null == data || !data.has("allow"))
                                        && (data.get("allow").isJsonPrimitive() && data.get("allow").getAsBoolean());
                        // The container becomes visible only after the page answers; view changes
                        // are posted to the UI thread because the thread of the answer is not
                        // fixed here.
                        MLFragmentWeb.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mMediaControlsContainer != null) {
                                    mMediaControlsContainer.setVisibility(allowMediaControls ? View.VISIBLE : View.GONE);
                                }
                                mChromeClientCustomViewContainer.setVisibility(View.VISIBLE);
                                mChromeClientCustomViewContainer.bringToFront();
                            }
                        });
                    }

                    @Override
                    public void fail(Throwable e) {
                        MLFragmentWeb.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mMediaControlsContainer != null) {
                                    mMediaControlsContainer.setVisibility(View.GONE);
                                }
                                mChromeClientCustomViewContainer.setVisibility(View.VISIBLE);
                                mChromeClientCustomViewContainer.bringToFront();
                            }
                        });
                    }
                });
            } else {
                super.onShowCustomView(view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            // Hiding only runs if a custom view is on screen; the callback tells the WebView that
            // fullscreen has ended.
            if (mWebChromeClientCustomView != null && mChromeClientCustomViewContainer != null) {
                mWebChromeClientCustomView.setVisibility(View.GONE);
                mChromeClientCustomViewContainer.removeView(mWebChromeClientCustomView);
                mWebChromeClientCustomView = null;
                mChromeClientCustomViewContainer.setVisibility(View.GONE);
                mWebChromeClientCustomViewCallback.onCustomViewHidden();
            } else {
                super.onHideCustomView();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            String message = consoleMessage.message();
            // Empty console messages are dropped; errors go to the error log and all other levels
            // to the debug log.
            if (!TextUtils.isEmpty(message)) {
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e(TAG, message);
                } else {
                    Log.d(TAG, message);
                }
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, JsResult result) {
            // Cancelling the alert and returning true means the page's alert shows no dialog and
            // returns at once.
            result.cancel();
            return true;
        }
    }

    /**
     * Passed to onJSBridgeAction; done must be called once per message, as it sends the reply to
     * the page.
     */
    public interface JsBridgeCallback {
        void done(boolean stop, JSONObject data) throws JSONException;

    }

}
