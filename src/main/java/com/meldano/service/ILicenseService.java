/*
 * Handles license keys and consumers: activating and deactivating a key, looking up the consumer
 * for the saved key or a given one, loading a license banner, and the check, reset and redeem
 * steps for a free device code. As an ICacheDataProvider it can also be told to clear its cache.
 */
package com.meldano.service;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.meldano.model.Consumer;
import com.meldano.model.License;

/**
 * License service for license handling such as validation and device activation.
 */
public interface ILicenseService extends ICacheDataProvider
{
    ILicenseService getBanner(License license, @NonNull Callback<Bitmap> cb);

    ILicenseService activate(String key, @NonNull Callback<Void> cb);

    ILicenseService deactivate(@NonNull Callback<Void> cb);

    ILicenseService deactivate();

    ILicenseService deactivateLocal();

    ILicenseService getConsumer(@NonNull Callback<Consumer> cb);

    ILicenseService getConsumer(String key, @NonNull Callback<Consumer> cb);

    ILicenseService checkFreeDeviceCode(@NonNull Callback<Void> cb);

    ILicenseService resetFreeDeviceCode(@NonNull Callback<Void> cb);

    ILicenseService redeemFreeDeviceCode(@NonNull Callback<Void> cb);

    /**
     * The Exception is returned rather than thrown, so the caller must inspect the returned value.
     */
    Exception isDeviceEligibleForFreeDeviceCode();

    ILicenseService consumerCheck(@NonNull Callback2<Boolean, Throwable> cb);

    ILicenseService consumerCheck(String consumerCode, @NonNull Callback2<Boolean, Throwable> cb);
}
