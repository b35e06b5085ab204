/*
 * Keeps bookmarks in their own SQLite database with one table, built from the Bookmark table
 * definition, on top of the generic MLSchema operations. Each method wraps a base call and
 * forwards its callback. The base opens the database and calls back on the caller's thread, so
 * results arrive before the method returns. Inserts that break a constraint are reported as
 * alreadyExists, and getAll merges rows from several model tables into Bookmark objects.
 */
package com.meldano.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.meldano.model.Bookmark;
import com.meldano.model.IDbModel;

import java.util.ArrayList;
import java.util.List;

public class BookmarkSchema extends MLSchema {
    protected static final String TAG = BookmarkSchema.class.getName();

    public interface IAddBookmark extends ICallback<Long> {
        public void alreadyExists();
    }

    public BookmarkSchema(Context context) {
        super(context);
    }

    public void add(Bookmark item, final IAddBookmark c) {
        add(item, new ICallback<Long>() {
            @Override
            public void done(Long value) {
                c.done(value);
            }
            @Override
            public void fail(Throwable error) {
                // insertOrThrow raises SQLiteConstraintException on a key or uniqueness conflict,
                // so a repeated bookmark lands here; other errors still reach fail.
                if(error instanceof SQLiteConstraintException) {
                    c.alreadyExists();
                } else {
                    c.fail(error);
                }
            }
        });
    }

    /**
     * Empties the bookmark table, ignoring success and failure alike.
     */
    public void clear() {
        clear(new ICallback<Integer>() {
            @Override
            public void done(Integer value) {

            }

            @Override
            public void fail(Throwable error) {

            }
        });
    }

    public void clear(final ICallback<Integer> c) {
        // A throwaway Bookmark only supplies the table name; the base clear then passes 1 to done,
        // not a row count.
        clear(new Bookmark().getTableName(), new ICallback<Integer>() {
            @Override
            public void done(Integer value) {
                c.done(value);
            }

            @Override
            public void fail(Throwable error) {
                c.fail(error);
            }
        });
    }

    public void remove(Bookmark bookmark, final ICallback<Long> c) {
        super.remove(bookmark, new ICallback<Long>() {
            @Override
            public void done(Long value) {
                c.done(value);
            }

            @Override
            public void fail(Throwable error) {
                c.fail(error);
            }
        });
    }

    protected void update(Bookmark bookmark, final ICallback<Long> c) {
        super.update(bookmark, new ICallback<Long>() {
            @Override
            public void done(Long value) {
                c.done(value);
            }

            @Override
            public void fail(Throwable error) {
                c.fail(error);
            }
        });
    }

    /**
     * Rows of every model table are appended in model order, and each becomes a Bookmark whatever
     * the model; an empty models list gives an empty result.
     */
    public void getAll(final int book_id, final List<IDbModel> models, final ICallback<List<Bookmark>> c) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                final List<Bookmark> bookmarkItems = new ArrayList<Bookmark>();
                for(final IDbModel model : models) {
                    // The column is fixed to book and the id is bound as text, so book 7 queries
                    // book=? with "7".
                    try (Cursor cursor = db.query(model.getTableName(), null, String.format("%s=?", "book"), new String[] {book_id+""}, null, null, model.getSortQuery())) {
                        cursor.moveToFirst();
                        while(!cursor.isAfterLast()) {
                            bookmarkItems.add(new Bookmark(cursor));
                            cursor.moveToNext();
                        }
                    } catch (Exception e) {
                        c.fail(e);
                        return;
                    }
                }
                c.done(bookmarkItems);
            }
            @Override
            public void fail(Throwable error) {
                c.fail(error);
            }
        });
    }

    @Override
    protected List<Table> getTables() {
        final List<Table> tables = new ArrayList<Table>();
        tables.add(new Bookmark().getTableDefinition());
        return tables;
    }

    @Override
    protected String getName() {
        return "ml-bookmark";
    }

    @Override
    protected int getVersion() {
        // Raising this makes onUpgrade drop and recreate the bookmark table on the next open,
        // losing its rows.
        return 20;
    }
}
