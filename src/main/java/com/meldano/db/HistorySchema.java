/*
 * Keeps history entries in their own SQLite database with one table from the HistoryItem
 * definition, layered on MLSchema's generic operations. Each method wraps a base call and forwards
 * its callback, and results arrive on the caller's thread before the method returns. A constraint
 * failure on insert becomes alreadyExists. getAll gathers rows from several model tables, each
 * filtered by that model's own key column, into HistoryItem objects.
 */
package com.meldano.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.meldano.model.HistoryItem;
import com.meldano.model.IDbModel;

import java.util.ArrayList;
import java.util.List;

public class HistorySchema extends MLSchema {
    protected static final String TAG = HistorySchema.class.getName();

    /**
     * alreadyExists takes the place of fail when the insert breaks a table constraint.
     */
    public interface IAddHistory extends ICallback<Long> {
        public void alreadyExists();
    }

    public HistorySchema(Context context) {
        super(context);
    }

    public void add(HistoryItem item, final IAddHistory c) {
        super.add(item, new ICallback<Long>() {
            @Override
            public void done(Long value) {
                c.done(value);
            }
            @Override
            public void fail(Throwable error) {
                // A duplicate key makes insertOrThrow throw SQLiteConstraintException; only that
                // type is turned into alreadyExists.
                if(error instanceof SQLiteConstraintException) {
                    c.alreadyExists();
                } else {
                    c.fail(error);
                }
            }
        });
    }

    /**
     * Fire-and-forget form: the outcome is discarded.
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
        // A new HistoryItem is made only to read the table name; done then gets 1, not a row
        // count.
        clear(new HistoryItem().getTableName(), new ICallback<Integer>() {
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

    public void remove(HistoryItem historyItem, final ICallback<Long> c) {
        super.remove(historyItem, new ICallback<Long>() {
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

    public void update(HistoryItem historyItem, final ICallback<Long> c) {
        super.update(historyItem, new ICallback<Long>() {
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
     * Models are queried in list order and their rows appended into one list; every row becomes a
     * HistoryItem. No models means an empty list.
     */
    public void getAll(final int book_id, final List<IDbModel> models, final ICallback<List<HistoryItem>> c) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                final List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
                for(final IDbModel model : models) {
                    // Unlike the bookmark query, the filter column comes from each model's
                    // getFilterKeyValue, with book_id bound as text, so 12 becomes "12".
                    try (Cursor cursor = db.query(model.getTableName(), null, String.format("%s=?", model.getFilterKeyValue()), new String[] {book_id+""}, null, null, model.getSortQuery())) {
                        cursor.moveToFirst();
                        while(!cursor.isAfterLast()) {
                            historyItems.add(new HistoryItem(cursor));
                            cursor.moveToNext();
                        }
                    } catch (Exception e) {
                        // Returning after fail keeps done from being called with a partial list.
                        c.fail(e);
                        return;
                    }
                }
                c.done(historyItems);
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
        tables.add(new HistoryItem().getTableDefinition());
        return tables;
    }

    @Override
    protected String getName() {
        return "ml-historyLocal";
    }

    @Override
    protected int getVersion() {
        // Bumping this version drops and recreates the history table on the next open, discarding
        // its rows.
        return 20;
    }
}
