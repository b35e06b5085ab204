package com.meldano.service;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * User reports.
 */
public interface IReportService extends IMLService
{
    IReportService report(Serializable reportObject, String email, String message, @NonNull Callback<Void> cb);

    /**
     * Same as the overload above, plus the device id that is sent as the reporter; reportObject
     * must be Serializable.
     */
    IReportService report(Serializable reportObject, String email, String message, String uniqueDeviceId, @NonNull Callback<Void> cb);
}
