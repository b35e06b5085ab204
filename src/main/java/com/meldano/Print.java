/*
 * Shows course content as a print page in a web view and sends it to the Android print framework.
 * The container activity makes PrintFragment its fragment by adding that class name to the bundle
 * it passes on. The fragment reads the course track, subchapters and table-of-contents values from
 * its saved state or extras and builds the Special:Print browse URL from them. It then waits for
 * the page to send a "print" bridge action, which sets the job title and hands the WebView's print
 * adapter to PrintManager.
 */
package com.meldano;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meldano.exception.ErrorCode;
import com.meldano.ui.activity.MLFragmentContainer;
import com.meldano.ui.base.MLActivity;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.util.MLUtil;

import java.util.HashMap;

import org.json.JSONException;

public class Print extends MLFragmentContainer {
    /**
     * Bundle keys read in onCreateView, reused as query parameter names in the print URL.
     */
    public static final String KEY_PARAM_COURSE_ID = "courseTrackId";
    public static final String KEY_PARAM_SUBCHAPTERS = "subchapters";
    public static final String KEY_PARAM_TOC = "toc";

    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return true;
    }

    @Override
    protected boolean allowFragmentsTopBarControl() {
        return true;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitlePrint;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A saved state takes priority over the launching intent's extras, and an empty bundle is
        // used when neither exists. The "name" entry can therefore always be added before
        // super.onCreate receives this bundle in place of savedInstanceState.
        Bundle extras = savedInstanceState;
        if (extras == null && intent != null) {
            extras = intent.getExtras();
        }
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("name", PrintFragment.class.getName());

        super.onCreate(extras);
    }

    public static class PrintFragment extends WikiFragment {
        private String mPrintTitle;
        private String mCourseTrackId;
        private String mSubchapters;
        private String mToc;

        @Override
        protected String getInitialUrl() {
            return getArticleUrl();
        }

        @Override
        protected String getArticleUrl() {
            // The double-brace map is an anonymous HashMap subclass filled in its initializer; any
            // of the three values is null if the bundle lacked that key.
            return getApi().getBrowseUrl("Special:Print", new HashMap<String, String>() {{
                put(KEY_PARAM_COURSE_ID, mCourseTrackId);
                put(KEY_PARAM_SUBCHAPTERS, mSubchapters);
                put(KEY_PARAM_TOC, mToc);
            }});
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The three fields are filled before delegating to the superclass, so getArticleUrl
            // sees them when the page URL is built.
            if (savedInstanceState == null)
                savedInstanceState = getExtras();
            mCourseTrackId = savedInstanceState.getString(KEY_PARAM_COURSE_ID);
            mSubchapters = savedInstanceState.getString(KEY_PARAM_SUBCHAPTERS);
            mToc = savedInstanceState.getString(KEY_PARAM_TOC);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        protected int getLayoutResourceId() {
            return R.layout.web_dark;
        }

        private void setPrintTitle(String title) {
            mPrintTitle = title;
        }

        /**
         * The title sent by the page comes first, then the WebView's page title if it is
         * non-empty, then the app name followed by " Worksheet".
         */
        private String getPrintTitle() {
            String title = mPrintTitle;
            if (title == null) {
                title = getWebView().getTitle();
                if (!TextUtils.isEmpty(title))
                    return title;
                title = getString(R.string.app_name) + " Worksheet";
            }
            return title;
        }

        @Override
        protected boolean allowWebViewSetTitle() {
            return true;
        }

        @Override
        protected boolean allowDefaultMenuItems() {
            return true;
        }

        @Override
        protected void onJSBridgeAction(String action, JsonObject params, MLFragmentWeb.JsBridgeCallback callback) throws JSONException {
            // WebView print adapters need API 21 or higher, so older devices get a message dialog
            // instead. Either way the bridge callback receives done(true, null), telling the page
            // the action was handled.
            if ("print".equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A missing title key leaves the title null, and getPrintTitle then falls back
                    // to the page title.
                    final String printTitle = params.has("title")
                            ? params.getAsJsonPrimitive("title").getAsString(): null;
                    setPrintTitle(printTitle);
                    print();
                } else {
                    MLUtil.showMessageDialog(getContext(), getString(R.string.MessageErrorPrintVersion));
                }
                callback.done(true, null);
            } else {
                super.onJSBridgeAction(action, params, callback);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void print() {
            WebView webView = getWebView();

            Context c = getActivity();
            // For an MLActivity, the context from getOriginalContext is used for the system
            // service lookup. A null context shows an error dialog with code
            // PRINT_MISSING_CONTEXT.
            if (c instanceof MLActivity) {
                c = ((MLActivity) c).getOriginalContext();
            }
            if (c == null) {
                MLUtil.showMessageDialog(getContext(), String.format("%1$s\n\n%2$s",
                        getString(R.string.MessageAnErrorOccurred),
                        String.format("%1$s %2$s", getStr(R.string.MessageErrorCode), ErrorCode.PRINT_MISSING_CONTEXT)
                        ));
                return;
            }

            Object printService = c.getSystemService(Context.PRINT_SERVICE);
            // If the service is not a PrintManager, nothing is printed and no message appears; an
            // exception from print shows the PRINT_FAILED code.
            if (printService instanceof PrintManager) {
                PrintManager printManager = (PrintManager) printService;
                String jobName = getPrintTitle();
                PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                try {
                    printManager.print(jobName, printAdapter,
                            new PrintAttributes.Builder()
                            .build());
                } catch (Exception e) {
                    MLUtil.showMessageDialog(getContext(), String.format("%1$s\n\n%2$s",
                            getString(R.string.MessageAnErrorOccurred),
                            String.format("%1$s %2$s", getStr(R.string.MessageErrorCode), ErrorCode.PRINT_FAILED)
                    ));
                }
            }
        }

        @Override
        protected void onFailedLoadPage(WebView view, Throwable reason) {
            // Loading about:blank clears the failed page from the WebView, then the error view is
            // made visible if the layout has one.
            view.loadUrl("about:blank");
            View errorView = getErrorView();
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
