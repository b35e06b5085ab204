/*
 * Keeps bookmarks and reading history on the device, grouped by the chosen book, through a lazily
 * built SharedPreferenceService. Each entry is written under its own key and tagged with a context
 * string such as "bookmarks-12" or "historyLocal-12", built from the book in settings, so reads
 * and clears act on the current book only. Reads parse each stored JSON string into a model, skip
 * entries that fail to parse or have the wrong type, and hand the rest to the callback; bookmarks
 * come back newest first. Every public method returns this for chaining.
 */
package com.meldano.service.api;

import android.content.Context;

import com.meldano.R;
import com.meldano.exception.MLException;
import com.meldano.model.Book;
import com.meldano.model.HistoryItem;
import com.meldano.model.IStorageBookmark;
import com.meldano.model.Model;
import com.meldano.service.IBookmarkService;
import com.meldano.service.ILocalHistoryService;
import com.meldano.service.IMLService;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseService extends BaseService implements IBookmarkService, ILocalHistoryService {

    private static final String CONTEXT_PREFIX_HISTORY = "historyLocal";
    private static final String CONTEXT_PREFIX_BOOKMARKS = "bookmarks";
    private SharedPreferenceService mSharedPreferenceService;

    public DatabaseService(Context context) {
        super(context);
    }

    private String getContextHistory(int bookId) {

        // Book 12 gives "historyLocal-12"; the same format also serves as the storage key of a
        // single history item, built from the item's id in addHistory.
        return CONTEXT_PREFIX_HISTORY + '-' + bookId;
    }

    private String getContextHistory() {

        Book book = getSettings().getBook();

        // With no book chosen the id is -1, giving "historyLocal--1".
        return getContextHistory(book != null ? book.getId() : -1);
    }

    private String getContextBookmarks(int bookId) {

        return CONTEXT_PREFIX_BOOKMARKS + '-' + bookId;
    }

    private String getContextBookmarks() {

        Book book = getSettings().getBook();

        // Same fallback as for history: no book gives "bookmarks--1".
        return getContextBookmarks(book != null ? book.getId() : -1);
    }

    @Override
    public IBookmarkService addBookmark(IStorageBookmark bookmark, AddBookmark callback) {

        if (bookmark == null) {
            callback.fail(new MLException("Instance was null").setResId(R.string.MessageAnErrorOccurred));
            return this;
        }

        // Existence is checked by storage key alone, so a bookmark already stored is reported
        // through bookmarkExists and is neither rewritten nor tracked again.
        if (getStorage().exist(bookmark.getStorageKey())) {
            callback.bookmarkExists();
            return this;
        }

        getStorage().put(bookmark.getStorageKey(), bookmark.getStorageValue(), getContextBookmarks());
        // The analytics event is sent only for new bookmarks, after they were written.
        Injecter.analytics(getContext()).favourite(bookmark);
        callback.done();

        return this;
    }

    @Override
    public IBookmarkService removeBookmark(IStorageBookmark bookmark, final IMLService.Callback<Void> c) {

        // Removal goes by key with no book context, so it works whichever book is current.
        getStorage().remove(bookmark.getStorageKey(), new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                c.done(result);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public IBookmarkService clearBookmarks(final IMLService.Callback<Void> c) {

        // Only the current book's bookmarks are cleared; with no book chosen this targets the
        // "bookmarks--1" group.
        getStorage().removeAll(getContextBookmarks(), new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                c.done(result);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public IBookmarkService getBookmarks(final GetBookmarks c) {

        Book book = getSettings().getBook();
        int bookId = book != null ? book.getId() : -1;

        // Ids below 1, including the -1 used for no book, stop here before storage is read.
        if (bookId < 1) {
            c.noBookChosen();
            return this;
        }

        // Retrieve bookmarks from 'local' storage
        getStorage().getAll(getContextBookmarks(bookId), new IMLService.Callback<List<String>>() {
            @Override
            public void done(List<String> result) {

                List<IStorageBookmark> bookmarks = new ArrayList<>();

                for (String serialized : result) {
                    try {
                        // Entries are parsed as generic models, so anything in this group that is
                        // not a bookmark is dropped by the type check below.
                        Model parsedBookmark = Model.deserializeFromJson(serialized);

                        if (parsedBookmark instanceof IStorageBookmark) {
                            bookmarks.add((IStorageBookmark) parsedBookmark);
                        }
                    } catch (Exception ignored) {
                        // Do not return. Continue and parse other bookmarks
                    }
                }

                // Newest first, by storage time.
                Collections.sort(bookmarks, new Comparator<IStorageBookmark>() {
                    @Override
                    public int compare(IStorageBookmark o1, IStorageBookmark o2) {
                        // The arguments are swapped for descending order: times 300 and 100
                        // compare as Long.compare(100, 300), a negative result, so 300 sorts
                        // first.
                        return Long.compare(o2.getStorageTime(), o1.getStorageTime());
                    }
                });

                c.done(bookmarks);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public ILocalHistoryService addHistory(HistoryItem item, final IMLService.Callback<Void> callback) {

        if (item == null) {
            callback.fail(new MLException("Instance was null").setResId(R.string.MessageAnErrorOccurred));
            return this;
        }

        // The key comes from the item's id and the group from the current book, so removeHistory
        // finds the entry again through the same id.
        getStorage().put(getContextHistory(item.getId()), item.serializeToJson(), getContextHistory());
        callback.done(null);

        return this;
    }

    @Override
    public ILocalHistoryService getHistory(final GetHistory c) {

        Book book = getSettings().getBook();
        int bookId = book != null ? book.getId() : -1;

        if (bookId < 1) {
            c.noBookChosen();
            return this;
        }

        // Retrieve history from 'local' storage
        getStorage().getAll(getContextHistory(bookId), new IMLService.Callback<List<String>>() {
            @Override
            public void done(List<String> result) {

                List<HistoryItem> history = new ArrayList<>();

                for (String serialized : result) {
                    try {
                        Model parsedHistory = HistoryItem.deserializeFromJson(serialized);

                        if (parsedHistory instanceof HistoryItem) {
                            history.add((HistoryItem) parsedHistory);
                        }
                    } catch (Exception ignored) {
                        // Do not return. Continue and parse other elements
                    }
                }


                // History is not sorted and keeps the order getAll returned.
                c.done(history);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public ILocalHistoryService removeHistory(HistoryItem historyItem, final IMLService.Callback<Void> c) {

        // Uses the same id-based key that addHistory wrote.
        getStorage().remove(getContextHistory(historyItem.getId()), new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                c.done(result);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public ILocalHistoryService clearHistory(final IMLService.Callback<Void> c) {

        // Like clearBookmarks, this clears only the current book's group.
        getStorage().removeAll(getContextHistory(), new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                c.done(result);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    private SharedPreferenceService getStorage() {

        // Built once from the context and reused by every later call.
        if (mSharedPreferenceService == null) {
            mSharedPreferenceService = new SharedPreferenceService(getContext());
        }

        return mSharedPreferenceService;
    }
}
