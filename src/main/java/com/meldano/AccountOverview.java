/*
 * Opens the account overview. The activity always tells its wiki base class to host
 * AccountOverviewFragment, which loads the user-stats browse page in a web view. Bridge calls from
 * that page that ask to show a collection or open an article look the article up by title and open
 * it in a separate wiki screen. Any other bridge action falls through to the base fragment. A page
 * that fails to load is blanked and replaced by the fragment's error view.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.service.IMLService;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.util.MLUtil;

import org.json.JSONException;

public class AccountOverview extends WikiActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the saved state when there is one, otherwise the intent's extras. With no saved
        // state and no intent the result is null, and an empty bundle is used below instead.
        final Bundle extras = (savedInstanceState == null) ? getIntent() != null ? getIntent().getExtras() : savedInstanceState : savedInstanceState;

        // Prepare provided EXTRA data before the activity states are initialized
        final Bundle modifiedExtras = (extras == null) ? new Bundle() : extras;
        // Forces the fragment choice and overwrites any name the caller supplied; the bundle is
        // then passed to the base class in place of the saved state.
        modifiedExtras.putString("name", AccountOverviewFragment.class.getName());

        super.onCreate(modifiedExtras);
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleOverview;
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return true;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return true;
    }

    @Override
    protected boolean allowFragmentsTopBarControl() {
        return true;
    }
    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }

    public static class AccountOverviewFragment extends WikiFragment {

        @Override
        protected String getInitialUrl() {
            // The first page loaded is the article URL itself.
            return this.getArticleUrl();
        }

        @Override
        protected String getArticleUrl() {
            // The API builds this URL from the "user-stats-app" key.
            return this.getApi().getBrowseUrl("user-stats-app");
        }

        @Override
        protected int getLayoutResourceId() {
            return R.layout.web_dark;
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
        protected int getTitleResourceId() {
            return R.string.LabelTitleOverview;
        }

        @Override
        protected void onJSBridgeAction(String action, JsonObject data, MLFragmentWeb.JsBridgeCallback callback) throws JSONException {
            // Both actions are handled the same way. A missing title gives null, which is passed
            // to the lookup unchanged.
            if ("show_collection".equals(action) || "navigate_article".equals(action)) {
                // Will also call callback with result
                final JsonElement element = data.get("title");
                final String title = element != null ? element.getAsString() : null;
                setLoadingState(true);
                // The loading state is cleared on both success and failure; a failure is shown as
                // a toast.
                getApi().getArticleForTestByTitle(title, new IMLService.Callback<WikiArticle>() {
                    @Override
                    public void done(WikiArticle article) {
                        // Records the event, then opens the article in a new WikiActivity that
                        // hosts a plain WikiFragment.
                        getAnalytics().bookWikiTests();

                        getNav().navigateTo(
                                new Intent(getContext(), WikiActivity.class).putExtra("name", WikiFragment.class.getName())
                                        .putExtra("article", article));

                        AccountOverviewFragment.this.setLoadingState(false);
                    }

                    @Override
                    public void fail(Throwable reason) {
                        AccountOverviewFragment.this.setLoadingState(false);
                        MLUtil.showToast(getContext(), reason);
                    }
                });
                // Answers the bridge at once with true, before the lookup started above has
                // finished.
                callback.done(true, null);
            } else {
                super.onJSBridgeAction(action, data, callback);
            }
        }

        @Override
        protected boolean refreshOnUserStateChange() {
            return true;
        }

        @Override
        protected void onFailedLoadPage(WebView view, Throwable reason) {
            // Instead of showing a WebViewClient error, show the error view.
            view.loadUrl("about:blank");
            // The error view is optional in the layout; without it, only the blank page remains.
            View errorView = getErrorView();
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
