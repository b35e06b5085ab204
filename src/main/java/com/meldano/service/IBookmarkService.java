/*
 * Stores bookmarks as IStorageBookmark entries and, through IDatabaseDataProvider, can destroy and
 * recreate its database. Add and get use their own callback types, so outcomes other than done and
 * fail reach the caller.
 */
package com.meldano.service;

import com.meldano.model.IStorageBookmark;

import java.util.List;

/**
 * Bookmark Service. Should use background threads for heavy operations.
 */
public interface IBookmarkService extends IDatabaseDataProvider
{
    IBookmarkService addBookmark(IStorageBookmark bookmark, AddBookmark cb);

    IBookmarkService getBookmarks(GetBookmarks cb);

    IBookmarkService removeBookmark(IStorageBookmark bookmark, Callback<Void> cb);

    IBookmarkService clearBookmarks(Callback<Void> cb);


    /**
     * A duplicate is reported through bookmarkExists, apart from fail.
     */
    interface AddBookmark
    {
        void done();

        void bookmarkExists();

        void fail(Throwable e);
    }

    interface GetBookmarks
    {
        void done(List<IStorageBookmark> bookmarks);

        void noBookChosen();

        void fail(Throwable e);
    }
}
