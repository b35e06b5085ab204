/*
 * Reuses WikiActivity's article lookup and navigation, but displays solution pages. Fragments
 * default to the nested WikiSolutionFragment, the title comes from a fixed string resource instead
 * of the article, allowScreenshots returns false, and a separate menu adds bookmarking.
 * WikiSolutionFragment adds the device ID to the page URL. It also answers the page's
 * "exercise_show_free" bridge action by fetching an ad and showing it in a dialog, with
 * mIsShowingAd set until that dialog's result comes back.
 */
package com.meldano.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.meldano.AccountLoginLanding;
import com.meldano.AccountOverview;
import com.meldano.DialogAd;
import com.meldano.R;
import com.meldano.Referral;
import com.meldano.model.ad.Ad;
import com.meldano.model.wordpress.WP_User;
import com.meldano.service.IAdService;
import com.meldano.service.IBookmarkService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.ui.base.WikiFragmentBase;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.util.HashMap;

import org.json.JSONException;

public class WikiSolution extends WikiActivity {

    /**
     * Setting the key before calling super makes WikiActivity's own default skip, so
     * WikiSolutionFragment is used unless the bundle already names a class.
     */
    @Override
    protected Fragment getFragment(Bundle fragmentBundle) {
        if (!fragmentBundle.containsKey(KEY_PARAM_FRAGMENT_NAME)) {
            fragmentBundle.putString(KEY_PARAM_FRAGMENT_NAME, WikiSolutionFragment.class.getName());
        }

        return super.getFragment(fragmentBundle);
    }

    /**
     * Returns false for every item and never calls the parent, so items not handled here,
     * including the parent's logout item, do nothing in this activity.
     */
    @Override
    public boolean onOptionsItemSelected(int itemId) {

        if (itemId == R.id.menu_account_overview) {
            return getNav().navigateTo(AccountOverview.class);
        }

        else if (itemId == R.id.wikisolution_menu_add_bookmark) {

            // Bookmarks the currently loaded article; success, failure and an existing bookmark
            // each show their own toast.
            Injecter.bookmarks(getActivity()).addBookmark(mArticle, new IBookmarkService.AddBookmark() {
                @Override
                public void done() {
                    MLUtil.showToast(getContext(), R.string.MessageBookmarkAdded);
                }

                @Override
                public void fail(Throwable error) {
                    MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
                }

                @Override
                public void bookmarkExists() {
                    MLUtil.showToast(getContext(), R.string.MessageBookmarkAlreadyExist);
                }
            });

        }

        else if (itemId == R.id.wikisolution_menu_account_overview) {

            // Mirrors the parent's account dialog, except that premium users get a single close
            // button without setBinaryChoice. Request codes 1305 and 1306 are handled by the
            // inherited WikiActivity.onActivityResult.
            getAccountService().isLoggedIn(new IMLService.Callback2<Boolean, Throwable>() {

                @Override
                public void done(Boolean loggedIn, Throwable error) {

                    if (loggedIn) {
                        getAccountService().getUser(new IMLService.Callback<WP_User>() {
                            @Override
                            public void done(WP_User user) {
                                if (user != null) {
                                    boolean userHasPaid = getSettings().isAppPremium();
                                    String message = String.format(
                                        getString(R.string.MessageMyAccount),
                                        user.getLogin(),
                                        getString(userHasPaid ? R.string.LabelHasPremium : R.string.LabelHasPremiumNot)
                                    );

                                    if (userHasPaid) {
                                        new MLDialogHelper(getActivity())
                                            .setMessage(message)
                                            .setTitle(R.string.LabelTitleMyAccount)
                                            .setButtonText(R.string.ButtonLabelClose, 0)
                                            .show();
                                    } else {
                                        new MLDialogHelper(getActivity())
                                            .setBinaryChoice()
                                            .setMessage(message)
                                            .setTitle(R.string.LabelTitleMyAccount)
                                            .setButtonText(R.string.ButtonLabelClose, 0)
                                            .setButtonText(R.string.LabelTitleActivate, 1)
                                            .setRequestCode(1305)
                                            .show();
                                    }
                                }

                            }

                            @Override
                            public void fail(Throwable error) {
                                MLUtil.showMessageDialog(getContext(), error.getLocalizedMessage());
                            }
                        });
                    } else {
                        // Prompt for logging in
                        new MLDialogHelper(getActivity())
                            .setBinaryChoice()
                            .setMessage(R.string.LabelTitleNoAccountMessage)
                            .setTitle(R.string.LabelTitleNoMyAccount)
                            .setButtonText(R.string.ButtonLabelCancel, 0)
                            .setButtonText(R.string.LabelTitleNoAccount, 1)
                            .setRequestCode(1306)
                            .show();
                    }

                }

                @Override
                public void fail(Throwable error) {}
            });

        }

        return false;
    }

    @Override
    protected boolean allowFragmentsTopBarControl() {
        return false;
    }

    @Override
    protected boolean allowScreenshots() {
        return false;
    }

    @Override
    protected boolean useArticleTitleAsCustomTitle() {
        return false;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.wikisolution_menu;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleWikiSolution;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return true;
    }

    /**
     * Web fragment used for each solution page or tab; getFragment in WikiSolution makes it the
     * default class.
     */
    public static class WikiSolutionFragment extends WikiFragmentBase {

        private static final int RC_DIALOG_AD = 2200;
        /**
         * Prevents a second ad dialog from opening while one is on screen. It is set just before
         * the dialog is shown and cleared when the RC_DIALOG_AD result arrives.
         */
        private boolean mIsShowingAd;

        public boolean isShowingAd() {
            return mIsShowingAd;
        }

        public boolean isNotShowingAd() {
            return !isShowingAd();
        }

        /**
         * Appends the device ID as the "who" query parameter so the page receives it; an empty or
         * missing ID returns the base URL unchanged.
         */
        @Override
        protected String getArticleUrl() {
            String url = super.getArticleUrl();
            final String who = getSettings().getUniqueDeviceId();

            if (TextUtils.isEmpty(who)) {
                return url;
            }

            HashMap<String, String> params = new HashMap<String, String>() {{
                put("who", who == null ? "" : who);
            }};

            return MLUtil.addQueryParametersToUrl(url, params);
        }

        @Override
        protected void onJSBridgeAction(String action, JsonObject properties, MLFragmentWeb.JsBridgeCallback callback) throws JSONException {

            // Only "exercise_show_free" is handled here; every other action goes to the base
            // class. If the ad service skips, the referral upsell dialog is shown instead, and a
            // failed ad fetch is ignored.
            if ("exercise_show_free".equals(action)) {
                Injecter.ad(getContext()).getNextAd(new IAdService.GetNextAd() {
                    @Override
                    public void skip() {
                        showReferralUpsellDialog();
                    }

                    @Override
                    public void done(Ad ad) {

                        if (isNotShowingAd()) {
                            mIsShowingAd = true;

                            // Bundle for Ad...
                            Bundle bundle = new Bundle();
                            // These keys carry the ad's content URL, name, time and ID into
                            // DialogAd through the bundle.
                            bundle.putString("url", ad.getNextContent().getUrl());
                            bundle.putString("name", ad.getName());
                            bundle.putInt("time", ad.getTime());
                            bundle.putInt("id", ad.getId());

                            DialogAd adDialog = new DialogAd();

                            // The request code makes the dialog's result come back to this
                            // fragment's onActivityResult, where the showing flag is reset.
                            new MLDialogHelper(WikiSolutionFragment.this)
                                .setRequestCode(RC_DIALOG_AD)
                                .show(adDialog, bundle);
                        }

                    }

                    @Override
                    public void fail(Throwable error) {}
                });

                // The bridge is answered at once with false, before the ad arrives, so the page
                // does not wait for the dialog.
                callback.done(false, null);

            } else {
                super.onJSBridgeAction(action, properties, callback);
            }
        }

        /**
         * Shows the referral upsell dialog
         */
        private void showReferralUpsellDialog() {
            Referral.showReferralUpsellDialog(getContext());
        }

        /**
         * Any result from the ad dialog clears the flag, whatever its result code. 1305 and 1306
         * repeat the activity's handling for dialogs whose results reach this fragment.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_DIALOG_AD) {
                mIsShowingAd = false;
            }

            else if (requestCode == 1305) {
                if (resultCode == 1) {
                    getNav().navigateToSales();
                }
            }

            else if (requestCode == 1306) {
                if (resultCode == 1) {
                    getNav().navigateTo(AccountLoginLanding.class);
                }
            }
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
        protected int getLayoutResourceId() {
            return R.layout.web;
        }

        @Override
        protected int getWebViewResourceId() {
            return R.id.web_webview;
        }

        @Override
        protected boolean allowTopBarProgressBar() {
            return true;
        }
    }

}
