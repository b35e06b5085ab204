/*
 * Shows a course setup web page without title, menu or back navigation, and lets the page drive
 * the app through JavaScript bridge actions. The activity only names its fragment. The fragment
 * builds the page URL from the stored country, reloads it when the page sets a new country, and
 * opens registration, login or the main screen on request.
 */
package com.meldano;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.ui.util.LocaleHelper;
import com.meldano.util.MLUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class AccountWizard
		extends WikiActivity {

	protected static final String TAG = AccountWizard.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A bundle is created on first launch, so the fragment class name can always be put under
		// "name" in the bundle passed to the base onCreate.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putString("name", AccountWizardFragment.class.getName());

		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean allowDefaultMenuItems() {
		return false;
	}

	@Override
	protected boolean enableTitleBarBackNavigation() {
		return false;
	}

	@Override
	protected int getMenuResourceId() {
		return RESOURCE_INVALID_ID;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.Empty;
	}

	@Override
	protected boolean useBackNavigationOnUp() {
		return false;
	}

	@Override
	protected boolean allowFragmentsTopBarControl() {
		return false;
	}

	public static class AccountWizardFragment
			extends WikiFragment {

		@Override
		protected int getLayoutResourceId() {
			return R.layout.web_dark;
		}

		@Override
		protected int getMenuResourceId() {
			return Integer.MAX_VALUE;
		}

		@Override
		protected int getTitleResourceId() {
			return R.string.Empty;
		}

		@Override
		protected boolean allowDefaultMenuItems() {
			return false;
		}

		@Override
		protected void refresh() {
			// History is cleared before the start URL is loaded; that URL depends on the stored
			// country, so a refresh after a country change loads the page for the new country.
			getWebView().clearHistory();
			setClearHistoryNextPageFinish();
			navigateToUrl(getInitialUrl());
		}

		@Override
		protected void onFailedLoadPage(WebView webView, Throwable failError) {
			// The failed content is replaced with a blank page before the error view is shown, if
			// the layout has one.
			webView.loadUrl("about:blank");

			View errorView = getErrorView();
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String getArticleUrl() {
			final String country = getSettings().getCountry();
			// A null country becomes an empty parameter; Locale.ROOT keeps lowercasing independent
			// of the device language, so "IT" becomes "it" even on a device set to Turkish.
			final String lowerCountry = country != null ? country.toLowerCase(Locale.ROOT) : "";
			return getApi().getBrowseUrl("course-setup-app", new HashMap<String, String>() {
				{
					put("country", lowerCountry);
				}
			});
		}

		@Override
		protected String getInitialUrl() {
			return getArticleUrl();
		}

		@Override
		protected void onJSBridgeAction(String action, JsonObject data, MLFragmentWeb.JsBridgeCallback callback)
				throws JSONException {
			if ("navigate_register".equals(action)) {
				getNav().navigateTo(AccountRegister.class);
				callback.done(true, null);
			} else if ("navigate_login".equals(action)) {
				getNav().navigateTo(AccountLogin.class);
				callback.done(true, null);
			} else if ("navigate_landing".equals(action)) {
				getNav().navigateTo(MainActivity.class);
				callback.done(true, null);
			} else if ("set_country".equals(action)) {
				// The bridge call is answered before the country is applied; a missing or empty
				// country is still acknowledged but changes nothing.
				callback.done(true, null);

				String country = null;
				if (data.has("country")) {
					JsonPrimitive countryPrimitive = data.getAsJsonPrimitive("country");
					country = countryPrimitive.getAsString();
				}
				if (!TextUtils.isEmpty(country)) {
					// The new country is saved, the cache is cleared and the locale taken from
					// settings is applied again before the page reloads.
					getSettings().setCountry(country);

					MLUtil.clearCache(getActivity());
					LocaleHelper.setLocale(getActivity(), getSettings().getLocale());

					refresh();
				}
			} else {
				// Actions not handled here go to the base fragment.
				super.onJSBridgeAction(action, data, callback);
			}
		}
	}
}
