package com.meldano.service;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * User reports.
 */
public interface IReportService extends IMLService
{
    IReportService report(Serializable reportObject, String header, String body, @NonNull Callback<Void> cb);

    /**
     * Same as the overload above, plus an email; reportObject must be Serializable.
     */
    IReportService report(Serializable reportObject, String header, String body, String email, @NonNull Callback<Void> cb);
}
