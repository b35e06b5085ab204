/*
 * Shows an ad page in a WebView inside a dialog that cannot be cancelled at first; the URL,
 * display time in milliseconds, name and id come from the arguments or the saved state. When the
 * page finishes, the loaded view is switched in and a CountDownTimer runs for mTime milliseconds,
 * filling the progress bar. When the timer finishes, the close switcher advances and the dialog
 * becomes cancelable. After the first navigation, links go to the app's navigation instead of the
 * WebView, and page script can call navigateToSales. Any load, SSL, HTTP or auth error dismisses
 * the dialog at once. Analytics gets shown, first-touch click and upsell events, each tagged with
 * id and name.
 */
package com.meldano;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.meldano.exception.ErrorCode;
import com.meldano.ui.base.MLDialog;
import com.meldano.util.MLUtil;

public class DialogAd extends MLDialog {
	protected static final String TAG = "com.meldano.DialogAd";

    public static final String KEY_PARAM_URL = "url";

    public static final String KEY_PARAM_TIME = "time";

    public static final String KEY_PARAM_NAME = "name";

    public static final String KEY_PARAM_ID = "id";

    /**
     * Stays true until the first navigation passes through shouldOverrideUrlLoading or the page
     * finishes.
     */
    private boolean initialLoad = true;
    /**
     * Makes sure adClicked is reported once per dialog instance, on the first touch down.
     */
    private boolean hasSentClickEvent = false;

    private String mName;
    private int mId;

    private CountDownTimer mTimer;
    private String mUrl;
	/**
	 * Display time in milliseconds; it is both the timer length and the divisor for progress.
	 */
	private int mTime;

	private WebView mWebView;
	private ProgressBar progress;
	private ViewSwitcher mSwitcherClose;
	private ViewSwitcher mSwitcherAdLoaded;
	private ImageButton mButtonDismiss;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        // The dialog starts non-cancelable; only the timer finishing or a failed load makes it
        // cancelable.
        setCancelable(false);

		if (rootView != null) {
            mWebView = (WebView) rootView.findViewById(R.id.dialog_ad_web);
			progress = (ProgressBar) rootView.findViewById(R.id.dialog_ad_progress);
			mSwitcherClose = (ViewSwitcher) rootView.findViewById(R.id.dialog_ad_switcher_progress);
			mSwitcherAdLoaded = (ViewSwitcher) rootView.findViewById(R.id.dialog_ad_switcher_ad_loaded);
			mButtonDismiss = (ImageButton) rootView.findViewById(R.id.dialog_ad_button_close);

			// After recreation the saved state is read instead of the arguments;
			// onSaveInstanceState writes the same four keys. A missing key leaves a null string or
			// 0.
			Bundle params = (savedInstanceState == null) ? getArguments() : savedInstanceState;

			if (params != null) {
				mUrl = params.getString(KEY_PARAM_URL);
				mTime = params.getInt(KEY_PARAM_TIME);
				mName = params.getString(KEY_PARAM_NAME);
				mId = params.getInt(KEY_PARAM_ID);
			}

			mButtonDismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

            // setup runs before onStart loads the URL, so the clients and the script interface are
            // in place for the first load.
            setup(mWebView);
		}
		return rootView;
	}

	/**
	 * Keeps the keys that onCreateView reads back after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PARAM_URL, mUrl);
		outState.putInt(KEY_PARAM_TIME, mTime);
		outState.putString(KEY_PARAM_NAME, mName);
		outState.putInt(KEY_PARAM_ID, mId);
	}

	/**
	 * Back or a tap outside, once allowed, reports the result as the close button does.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a URL the dialog dismisses without loading anything.
		if (TextUtils.isEmpty(mUrl)) {
			dismiss();
		} else {
            mWebView.loadUrl(mUrl);
		}
	}

	private void setup(WebView webView) {
        MLUtil.setupWebViewSettings(webView.getSettings(), webView, getContext());

        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        // Page script reaches this fragment under the name App; navigateToSales is the method
        // marked for it.
        webView.addJavascriptInterface(this, "App");

        webView
                .setWebChromeClient(new WebChromeClient() {
                });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // loadUrl does not pass here. Until the ad page has finished loading, the first
                // navigation (a redirect of the page) loads in the WebView; every later link is
                // handed to getNav (mail or URI) and blocked here. Both overloads share
                // initialLoad, which onPageFinished clears.
                if (initialLoad) {
                    initialLoad = false;
                    return false;
                }

                if (MailTo.isMailTo(url)) {
                    getNav().email(MailTo.parse(url));
                } else {
                    getNav().uri(url);
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url;
                // Below API 23 the URL is taken as empty, and the initialLoad rule below applies
                // in the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    url = request.getUrl().toString();
                } else {
                    url = "";
                }

                if (initialLoad) {
                    initialLoad = false;
                    return false;
                }

                if (MailTo.isMailTo(url)) {
                    getNav().email(MailTo.parse(url));
                } else {
                    getNav().uri(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                initialLoad = false;
                // Child 0 is shown only until the first finish, so the switch, timer start and
                // adShown happen once, even if later page loads finish again.
                if (mSwitcherAdLoaded.getDisplayedChild() == 0) {
                    mSwitcherAdLoaded.showNext();
                    getTimer().start();
                    getAnalytics().adShown(mId, mName);
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // An SSL error is treated like any other failed load.
                onFailedLoadContent();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                int errorStatusCode;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    errorStatusCode = errorResponse.getStatusCode();
                } else {
                    errorStatusCode = ErrorCode.HTTP_onReceivedHttpError;
                }

                // A 404 for an image URL is ignored so a missing image does not close the ad; any
                // other HTTP error dismisses. Below Lollipop the code comes from
                // ErrorCode.HTTP_onReceivedHttpError instead of the response.
                if (errorStatusCode == 404) {
                    if (MLUtil.isImageUrl(request.getUrl())) {
                        return;
                    }
                }

                onFailedLoadContent();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onFailedLoadContent();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                onFailedLoadContent();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                onFailedLoadContent();
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm,
                                               String account, String args) {
                onFailedLoadContent();
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first ACTION_DOWN reports the click and ACTION_UP calls performClick.
                // Returning false lets the WebView still handle the touch and follow links.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!hasSentClickEvent) {
                            getAnalytics().adClicked(mId, mName);
                            hasSentClickEvent = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Called from page JavaScript as App.navigateToSales(). WebView invokes it on a background
     * thread, so the work is posted to the UI thread.
     */
    @JavascriptInterface
    public void navigateToSales() {
        // Order on the UI thread: analytics first, then navigation to Sales, then dismiss.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                getAnalytics().adUpsellPressed(mId, mName);
                getNav().navigateTo(Sales.class);
                dismiss();
            }
        });
    }

	private void onFailedLoadContent() {
		// A failed load enables the close button and makes the dialog cancelable before dismissing
		// it.
		if (mButtonDismiss != null) {
			mButtonDismiss.setEnabled(true);
		}
		setCancelable(true);
		dismiss();
	}

	private CountDownTimer getTimer() {
		if (mTimer == null) {
			// Created lazily on the first page finish and reused, ticking every 1 ms. Example:
			// mTime 5000 and millisUntilFinished 3000 give (5000 − 3000) / 5000 = 0.4, so progress
			// is 40 on a 0–100 scale.
			mTimer = new CountDownTimer(mTime, 1) {
				@Override
				public void onTick(long millisUntilFinished) {
					double val = ((double) mTime - (double) millisUntilFinished) / (double) mTime;
					progress.setProgress((int) (val * 100d));
				}

				@Override
				public void onFinish() {
					// The check keeps the close switcher from advancing past its second child.
					if (mSwitcherClose.getDisplayedChild() == 0) {
						mSwitcherClose.showNext();
					}
					setCancelable(true);
				}
			};
		}
		return mTimer;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks and onFinish from touching the views after destruction.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

    @Override
    protected int getStyleResourceId() {
        return R.style.Theme_ML_Dialog_Ad;
    }

    @Override
	protected int getTitleResourceId() {
		return R.string.LabelTitleDefault;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.dialog_ad;
	}
}
