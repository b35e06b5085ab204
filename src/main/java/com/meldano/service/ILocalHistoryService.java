/*
 * Keeps history items with add, list, remove and clear operations, backed by a database that
 * IDatabaseDataProvider lets callers destroy and recreate.
 */
package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.HistoryItem;

import java.util.List;

/**
 * Local history Service. Should use background threads for heavy operations.
 */
public interface ILocalHistoryService extends IDatabaseDataProvider
{
    ILocalHistoryService addHistory(HistoryItem item, @NonNull Callback<Void> cb);

    ILocalHistoryService getHistory(@NonNull GetHistory cb);

    ILocalHistoryService clearHistory(@NonNull Callback<Void> cb);

    ILocalHistoryService removeHistory(HistoryItem historyItem, @NonNull Callback<Void> cb);


    /**
     * Besides done and fail, getHistory may report noBookChosen.
     */
    interface GetHistory extends Callback<List<HistoryItem>>
    {
        void noBookChosen();
    }
}
