/*
 * Wraps one SQLite database opened through SQLiteOpenHelper, whose file name, version and tables
 * come from overridable methods, and offers insert, update, delete, clear and lookup by key. Each
 * operation first calls open, which creates the helper and connection lazily and caches them in
 * shared fields. It then runs its statement and reports through the caller's ICallback on the same
 * thread. Table objects become CREATE TABLE statements when the database is created, and an
 * upgrade drops and rebuilds the valid tables. close releases the connection so the next open
 * starts over.
 */
package com.meldano.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.meldano.model.IDbModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MLSchema {

    /**
     * Describes one table: a name, a map from column name to its SQL type text, and primary key
     * text placed inside primary key(...).
     */
    public static class Table {

        private final String mName;
        private final String mPrimaryKey;
        private HashMap<String, String> mColumns;

        public Table(String name, HashMap<String, String> columns, String primaryKey) {
            mName = name;
            mColumns = columns;
            mPrimaryKey = primaryKey;
        }

        /**
         * A table needs a non-empty name and at least one column; an invalid one yields no CREATE
         * statement and is not dropped on upgrade.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(getName()) && getColumns().size() > 0;
        }

        boolean isNotValid() {
            return !isValid();
        }

        boolean hasPrimaryKey() {
            return !TextUtils.isEmpty(mPrimaryKey);
        }

        public String getName() {
            return mName;
        }

        String getPrimaryKey() {
            return mPrimaryKey;
        }

        HashMap<String, String> getColumns() {
            // A null map from the constructor is replaced by an empty one, so callers never see
            // null.
            if (mColumns == null) {
                mColumns = new HashMap<String, String>();
            }
            return mColumns;
        }
    }

    /**
     * Operations report through these methods synchronously, on the caller's thread, before the
     * operation method returns.
     */
    public static interface ICallback<T> {
        public void done(T value);
        public void fail(Throwable error);
    }

    /**
     * Inner helper class to create tables in the database
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name, int version) {
            // With no cursor factory the default cursors are used; the version decides whether
            // onCreate or onUpgrade runs on the first open.
            super(context, name, null, version);
        }

        /**
         * Generate the sql query to the table.
         *
         * @param table
         *            The table to generate the create code for.
         * @return The created SQL code.
         */
        String getCreateTableSql(Table table) {
            if(table == null || table.isNotValid()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // For table t with columns id INTEGER and title TEXT and key id this yields " CREATE
            // TABLE IF NOT EXISTS t (id INTEGER, title TEXT, primary key(id) ); ", with columns in
            // HashMap iteration order.
            builder.append(String.format(" CREATE TABLE IF NOT EXISTS %s (", table.getName()));
            for (Map.Entry<String, String> entry : table.getColumns().entrySet()) {
                builder.append(String.format("%s %s, ", entry.getKey(), entry.getValue()));
            }
            if (table.hasPrimaryKey()) {
                builder.append(String.format("primary key(%s) ", table.getPrimaryKey()));
            }
            // Without a primary key the text ends in the last column's ", ", which is cut before
            // the closing parenthesis; with a key it ends in ") " and is kept.
            if (builder.toString().endsWith(", ")) {
                builder = new StringBuilder(builder.substring(0, builder.length() - 2)); // Removes the last ", "
            }
            builder.append("); ");
            return builder.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // getTables is the outer schema's method, so a subclass's table list is used; a
            // failing statement is logged and the remaining tables are still created.
            for (Table table : getTables()) {
                try {
                    db.execSQL(getCreateTableSql(table));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Whatever the old and new versions, each valid table is dropped with all its rows and
            // then created afresh; nothing is migrated.
            for (Table table : getTables()) {
                if(table == null || table.isNotValid()) {
                    continue;
                }
                db.execSQL("DROP TABLE IF EXISTS " + table.getName());
            }
            onCreate(db);
        }
    }

    protected static final String TAG = MLSchema.class.getName();

    private final Context mContext;
    /**
     * Cached helper and connection shared by all operations; mDb is null until the first
     * successful open and again after close.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * Models whose table definitions the default getTables uses; the list is kept as given.
     */
    private List<IDbModel> mModels;

    public MLSchema(Context context) {
        this(context, new ArrayList<IDbModel>());
    }

    public MLSchema(Context context, List<IDbModel> models) {
        // A null context is rejected here rather than when the database is first opened.
        if (context == null) {
            throw new NullPointerException("Can't use null context in database");
        }
        mContext = context;
        mModels = models;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the connection when the object is collected, in case close was never called.
        close();
        super.finalize();
    }

    /**
     * The first call, and the first after close, builds the helper and opens the database, which
     * may run onCreate or onUpgrade. If that throws, mDb stays null and the next call tries again.
     */
    public MLSchema open(final ICallback<SQLiteDatabase> callback) {
        if (mDb == null) {
            try {
                mDbHelper = new DatabaseHelper(mContext, getName(), getVersion());
                mDb = mDbHelper.getWritableDatabase();
            } catch (Exception e) {
                callback.fail(e);
                return this;
            }
        }
        // Once opened, the same connection is passed to every later callback until close.
        callback.done(mDb);
        return this;
    }

    public MLSchema close() {
        if(mDb != null) {
            mDb.close();
            // Clearing mDb makes the next open build a new helper and connection.
            mDb = null;
        }
        if(mDbHelper != null) {
            mDbHelper.close();
        }
        return this;
    }

    /**
     * Removes every row of the model's table but keeps the table itself.
     */
    public MLSchema clear(final IDbModel model, ICallback<Integer> callback) {
        return clear(model.getTableName(), callback);
    }

    protected MLSchema clear(final String table, final ICallback<Integer> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                try {
                    // The table name goes straight into the SQL text; done receives 1 on success
                    // whatever the number of rows deleted.
                    db.execSQL("DELETE FROM " + table);
                } catch (SQLiteException e) {
                    callback.fail(e);
                    return;
                }
                callback.done(1);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    public MLSchema remove(final IDbModel model, ICallback<Long> callback) {
        return remove(model.getTableName(), model.getPrimaryKey(), model.getPrimaryKeyValue(), callback);
    }

    private MLSchema remove(final String table, final String key_name, final String key_value, final ICallback<Long> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                int result = 0;
                try {
                    // Deletes rows whose key column equals the bound key value; done receives the
                    // count of deleted rows, 0 when none matched.
                    result = db.delete(table, String.format("%s=?", key_name), new String[] {key_value});
                } catch (SQLiteException e) {
                    callback.fail(e);
                    return;
                }
                callback.done((long) result);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    public MLSchema get(final IDbModel model, ICallback<Cursor> callback) {
        return get(model.getTableName(), model.getPrimaryKey(), model.getPrimaryKeyValue(), callback);
    }

    private MLSchema get(final String table, final String key_name, final String key_value, final ICallback<Cursor> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                // The cursor is passed on still open and is not closed here, so the callback owns
                // it; a query exception is not caught and propagates out of open to the caller.
                Cursor cursor = db.query(table, null, String.format("%s=?", key_name), new String[]{key_value}
                , null, null, null);
                callback.done(cursor);
            }
            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    public MLSchema update(final IDbModel model, final ICallback<Long> callback) {
        return update(model.getTableName(), model.getPrimaryKey(), model.getPrimaryKeyValue(), model.getUpdateValues(), callback);
    }

    private MLSchema update(final String table, final String key_id, final String id, final ContentValues values, final ICallback<Long> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                int result = 0;
                try {
                    // done receives the number of rows changed, 0 when no row has the key.
                    result = db.update(table, values, String.format("%s=?", key_id), new String[] {id + ""});
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }
                callback.done((long) result);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    public MLSchema add(IDbModel model, final ICallback<Long> callback) {
        return add(model.getTableName(), model.getAddValues(), callback);
    }

    private MLSchema add(final String table, final ContentValues values, final ICallback<Long> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                long result = 0;
                try {
                    // insertOrThrow throws instead of returning -1, so a constraint conflict
                    // reaches fail, where subclasses recognise it; done receives the new row id.
                    result = db.insertOrThrow(table, null, values);
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }
                callback.done(result);
            }
            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Runs recreate with callbacks that ignore the outcome.
     */
    public MLSchema recreate() {
        recreate(new ICallback<Void>() {
            @Override
            public void done(Void value) {
            }
            @Override
            public void fail(Throwable error) {
            }
        });
        return this;
    }

    private MLSchema recreate(final ICallback<Void> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                // Every valid table is dropped with its data and created again, as on an upgrade.
                // The stored version number stays as it is.
                mDbHelper.onUpgrade(db, db.getVersion(), getVersion());
            }
            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * Same lookup as the private get but with an integer key turned into text, so id 42 is bound
     * as "42"; mDb is the connection open passes in.
     */
    protected MLSchema get(final String table, final String key_id, final int id, final ICallback<Cursor> callback) {
        open(new ICallback<SQLiteDatabase>() {
            @Override
            public void done(SQLiteDatabase db) {
                Cursor cursor = mDb.query(table, null, String.format("%s=?", key_id), new String[]{id + ""}
                    , null, null, null);
                callback.done(cursor);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
        return this;
    }

    /**
     * One definition per registered model, in list order; subclasses with fixed tables override
     * this.
     */
    protected List<Table> getTables() {
        final List<Table> tables = new ArrayList<Table>();
        for(final IDbModel model : getModels()) {
            tables.add(model.getTableDefinition());
        }
        return tables;
    }

    private List<IDbModel> getModels() {
        // A null list from the constructor becomes an empty one, so the default schema then has no
        // tables.
        if(mModels == null) {
            mModels = new ArrayList<IDbModel>();
        }
        return mModels;
    }

    /**
     * Default file name; a subclass returning another name works on a separate database file.
     */
    protected String getName() {
        return "meldano";
    }

    /**
     * Default version; subclasses override it, and raising it triggers onUpgrade on the next open.
     */
    protected int getVersion() {
        return 1;
    }
}
