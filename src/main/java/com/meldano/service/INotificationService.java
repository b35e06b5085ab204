package com.meldano.service;

/**
 * Interface for Notification services.
 */
public interface INotificationService extends IMLService
{
    /**
     * Android 8 and later need a channel for each notification.
     */
    String getChannelId();
}
