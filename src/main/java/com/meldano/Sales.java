/*
 * Shows the app's sales screen: a paged carousel with an indicator, a homepage link chosen by
 * country, and a features dialog. onRegisterServices registers the store and license services,
 * created lazily by their getters, with the base activity. onPause always clears the loading
 * state, and a result for RC_DIALOG_MESSAGE_THEN_RETURN closes the screen.
 */
package com.meldano;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.meldano.service.ILicenseService;
import com.meldano.service.IMLService;
import com.meldano.service.IStoreService;
import com.meldano.ui.base.MLActivity;
import com.meldano.ui.util.CustomAdapter;
import com.meldano.ui.util.ZoomOutPageTransformer;
import com.meldano.util.Injecter;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Provides a visual aid and information about the app and some of its
 * features.
 */
public class Sales extends MLActivity {

    protected static final String TAG = Sales.class.getName();

    /**
     * A result with this code makes onActivityResult close the activity instead of passing it to
     * the base class.
     */
    private static final int RC_DIALOG_MESSAGE_THEN_RETURN = 2000;

    private IStoreService mStore;

    private ILicenseService mLicenseProvider;

    /**
     * @inheritDoc
     */
    @Override
    protected void onRegisterServices(IMLService... serviceList) {
        // Ignores the services passed in and registers its own two. Calling the getters here makes
        // sure both exist before the base class uses them.
        super.onRegisterServices(getStore(), getLicenseProvider());
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            // Pages come from CustomAdapter and are animated by ZoomOutPageTransformer; the circle
            // indicator is attached to the same pager so its dots follow the current page.
            viewPager.setAdapter(new CustomAdapter(this));
            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            ((CirclePageIndicator) findViewById(R.id.account_upsell_viewpager_indicator))
                    .setViewPager(viewPager);
        }
        
        View homepage = findViewById(R.id.sales_homepage);
        if(homepage != null){
            homepage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String country = getSettings().getCountry();

                    Intent webIntent;
                    // Country code "se" opens one website and every other country opens the
                    // international one.
                    if (country.equals("se")) {
                        webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example"));
                    } else {
                        webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site-intl.example"));
                    }
                    startActivity(webIntent);

                }
            });
        }
        
        View features = findViewById(R.id.sales_features);
        if (features != null) {
            features.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Sales.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_sales, null);
                    builder.setView(dialogView);

                    // builder.show() builds and shows the dialog in one step and returns it, so
                    // the flags set after it apply to the visible dialog.
                    final AlertDialog alertDialog = builder.show();
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(true);
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        // The window background is made transparent so only the inflated layout's
                        // own shape is drawn.
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    ImageView closeButton = (ImageView) dialogView.findViewById(R.id.closeButton);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The close icon in the custom layout dismisses the dialog; tapping
                            // outside or back also cancels it because of the flags above.
                            alertDialog.dismiss();
                        }
                    });
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // make sure the UI is enabled
        setLoadingState(false);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_DIALOG_MESSAGE_THEN_RETURN) {
            // Finishes with the shared-element return transition, if any, instead of an abrupt
            // finish.
            supportFinishAfterTransition();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected IStoreService getStore() {
        // Both services are created once on first access through Injecter and then reused.
        if (mStore == null) {
            mStore = Injecter.store(getContext());
        }
        return mStore;
    }

    protected ILicenseService getLicenseProvider() {
        if (mLicenseProvider == null) {
            mLicenseProvider = Injecter.license(getContext());
        }
        return mLicenseProvider;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.sales;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected int getTitleResourceId() {
        return R.string.Empty;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }

}
