package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.HistoryItem;

/**
 * History Service. Should use background threads for heavy operations.
 */
public interface IHistoryService extends IMLService
{
    /**
     * Has no callback, so the outcome of adding is not reported.
     */
    IHistoryService addHistory(HistoryItem item);

    IHistoryService addHistory(HistoryItem item, @NonNull Callback<Void> cb);
}
