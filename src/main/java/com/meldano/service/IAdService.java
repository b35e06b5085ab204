package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.ad.Ad;

/**
 * Interface for an Ad service
 */
public interface IAdService extends IMLService
{
    IAdService getNextAd(@NonNull GetNextAd cb);

    /**
     * Adds skip to done and fail; a failed fetch may arrive as skip, so handle both.
     */
    interface GetNextAd extends IMLService.Callback<Ad>
    {
        /**
         * Will be called when failing to get a next ad, or when skipping.
         */
        void skip();
    }
}
