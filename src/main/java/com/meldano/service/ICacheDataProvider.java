package com.meldano.service;

/**
 * Cache data provider services. Used to ask the service to clear it's cache (if it has one).
 */
public interface ICacheDataProvider extends IMLService
{
    /**
     * Clear the services cache data.
     */
    void clearCache();
}
