package com.meldano.service;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.meldano.model.Product;

import java.util.List;

/**
 * I store service. Handles product fetching and purchases. It also handles multiple stores
 * so that the caller does not need to worry about payment sources.
 */
public interface IStoreService extends IMLService
{
    IStoreService getProducts(@NonNull GetProducts cb);

    IStoreService getPrimaryProduct(@NonNull Callback<Product> cb);

    IStoreService purchase(Product product, Activity activity, @NonNull DoPurchase cb);

    IStoreService isAppPurchased(@NonNull IsAppPurchased cb);


    /**
     * Redeclares done for List<Product>; fail still comes from Callback.
     */
    interface GetProducts extends Callback<List<Product>>
    {
        void done(List<Product> products);
    }

    /**
     * Besides done and fail, reports alreadyBought and cancelled, so a user cancel is its own
     * outcome.
     */
    interface DoPurchase extends Callback<Void>
    {
        void alreadyBought();

        void cancelled();
    }

    /**
     * failCheck sits beside fail, so both can signal a failure.
     */
    interface IsAppPurchased extends Callback<Void>
    {
        void failCheck(Throwable ex);
    }
}
