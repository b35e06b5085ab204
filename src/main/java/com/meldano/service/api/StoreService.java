/*
 * Implements the store interface without a working purchase flow. Product queries return an empty
 * list or null, purchases and purchase checks fail with a localized message, and a purchase check
 * also records in settings that the app is not bought. Private helpers call the backend's Google
 * Play endpoints to fetch a license string, obtain a numeric receipt payload id and upload a
 * receipt. They keep the receipt id and a text copy of each receipt in the default shared
 * preferences. Results and errors reach callers only through callbacks.
 */
package com.meldano.service.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.meldano.R;
import com.meldano.exception.MLException;
import com.meldano.model.Product;
import com.meldano.model.Result;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.IMLService;
import com.meldano.service.IStoreService;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class StoreService extends NetworkService implements IStoreService {

    protected static final String TAG = StoreService.class.getName();

    private List<Product> mProducts;
    private IAnalyticsService mAnalytics;

    public StoreService(Context context) {
        super(context);
        mProducts = new ArrayList<>();
    }

    private IAnalyticsService getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = Injecter.analytics(getContext());
        }
        return mAnalytics;
    }

    /**
     * Reports an empty product list synchronously, without a network call.
     */
    @Override
    public IStoreService getProducts(GetProducts callback) {
        callback.done(new ArrayList<Product>());
        return this;
    }

    @Override
    public IStoreService getPrimaryProduct(IMLService.Callback<Product> callback) {
        // Answers null synchronously.
        callback.done(null);
        return this;
    }

    /**
     * Calls failCheck with a not-supported message and then marks the app as not bought in
     * settings, so every check resets the stored flag.
     */
    @Override
    public IStoreService isAppPurchased(IsAppPurchased callback) {
        String message = getContext().getString(R.string.MessageSubscriptionNotSupported);
        callback.failCheck(new MLException(-1).setLocalizedMessage(message));
        getSettings().setAppBought(false);
        return this;
    }

    /**
     * Fails at once with a generic error message; the product and activity are not used.
     */
    @Override
    public IStoreService purchase(Product product, Activity activity, DoPurchase callback) {
        String message = getContext().getString(R.string.MessageAnErrorOccurred);
        callback.fail(new MLException(-1).setLocalizedMessage(message));
        return this;
    }

    /**
     * Adds no handling of its own; the base class decides the result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty data field yields error 206 and any network failure yields error 230; otherwise the
     * data string is passed on.
     */
    private IStoreService getStoreLicense(final IMLService.Callback<String> callback) {

        IApi api = getService(IApi.class);
        Call<Result> call = api.getGooglePlayLicense();
        enqueue(call, new IDefaultCallback<Result>() {
            @Override
            public void done(Result result) {
                if (TextUtils.isEmpty(result.getData())) {
                    callback.fail(new MLException(206));
                } else {
                    callback.done(result.getData());
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(new MLException(230));
            }
        });
        return this;
    }

    /**
     * Returns the stored receipt id when it is above zero and skips the request. Otherwise the
     * server data must parse to an integer of at least 1: 42 is stored and returned, while empty,
     * non-numeric or 0 fail with 206. A network failure gives 204.
     */
    private IStoreService getPayload(final IMLService.Callback<String> callback) {

        int id = getReceiptLocalId();

        if (id > 0) {
            callback.done(id + "");
            return this;
        }

        IApi api = getService(IApi.class);
        Call<Result> call = api.getPayload();
        enqueue(call, new IDefaultCallback<Result>() {
            @Override
            public void done(Result result) {
                if (TextUtils.isEmpty(result.getData())) {
                    callback.fail(new MLException(206));
                } else {
                    int id = -1;
                    try {
                        id = Integer.parseInt(result.getData());
                    } catch (NumberFormatException e) {
                        // id stays -1 and is rejected below
                    }

                    if (id < 1) {
                        callback.fail(new MLException(206));
                        return;
                    }

                    // Stored before the callback, so a later call takes the local shortcut.
                    setReceiptLocalId(id);
                    callback.done(result.getData());
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(new MLException(204));
            }
        });
        return this;
    }

    /**
     * Writes the receipt locally before uploading, so the local copy exists even when the upload
     * fails. The server result or error is passed through unchanged.
     */
    private IStoreService storeReceipt(String payload, String orderId, long time, String token, String signature, final IMLService.Callback<Result> callback) {

        setReceiptLocal(payload, orderId, time, token, signature);

        IApi api = getService(IApi.class);
        Call<Result> call = api.storeReceipt(payload + "", orderId, time + "", token, signature);
        enqueue(call, new IDefaultCallback<Result>() {
            @Override
            public void done(Result result) {
                callback.done(result);
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });
        return this;
    }

    /**
     * Builds a fixed result with success false, code 900 and payload -1, whatever the purchase
     * state.
     */
    private Result checkPurchase() {
        String payload = "-1";
        return new Result(false, 900, payload);
    }


    /**
     * -1 means no receipt id is stored yet, which getPayload treats as missing.
     */
    private int getReceiptLocalId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getInt(Keys.STORAGE_RECEIPT_ID, -1);
    }

    private void setReceiptLocalId(final int receiptId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(Keys.STORAGE_RECEIPT_ID, receiptId);
        editor.apply();
    }

    private void setReceiptLocal(String payload, String orderId, long time, String token, String signature) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(Keys.STORAGE_RECEIPT_ID, payload);
        // Each receipt gets its own key; for example, payload 42 is saved under receipt-42 as a
        // brace-wrapped text of its fields.
        String receiptKey = Keys.STORAGE_RECEIPT_ID_PREFIX + payload;
        String receiptValue = "{ payload : " + payload + " orderId : " + orderId + " time : " + time + " token : " + token + " signature : " +
                signature + " }";
        editor.putString(receiptKey, receiptValue);

        editor.apply();
    }

    /**
     * Reports failure with a generic message through fail, never through failCheck.
     */
    private IStoreService checkAppPurchased(CheckAppPurchased callback) {

        String message = getContext().getString(R.string.MessageAnErrorOccurred);
        callback.fail(new MLException(-1).setLocalizedMessage(message));
        return this;
    }

    private class Keys {
        private static final String STORAGE_RECEIPT_ID = "receiptId";
        private static final String STORAGE_RECEIPT_ID_PREFIX = "receipt-";
    }

    /**
     * Retrofit declarations for the Google Play backend endpoints. storeReceipt puts the payload
     * in the path and the other receipt fields in a form body.
     */
    interface IApi {

        @GET("/gplay/license")
        Call<Result> getGooglePlayLicense();

        @GET("/product/android")
        Call<List<Product>> getProducts();

        @GET("/gplay/payload")
        Call<Result> getPayload();

        @FormUrlEncoded
        @POST("/gplay/payload/{payload}")
        Call<Result> storeReceipt(@Path("payload") String payload, @Field("orderId") String orderId, @Field("time") String time,
                                  @Field("token") String purchaseToken, @Field("signature") String signature);

        @FormUrlEncoded
        @POST("/gplay/error")
        Call<Result> storeError(@Field("payload") String payload, @Field("code") String responseCode, @Field("state") String purchaseState,
                                @Field("orderId") String orderId, @Field("purchaseTime") String purchaseTime);
    }

    /**
     * Extends the product-list callback with failCheck, which receives a list of failed
     * purchase-state results.
     */
    interface CheckAppPurchased extends IMLService.Callback<List<Product>> {
        void failCheck(List<Result> appPurchaseStateFails);
    }
}
