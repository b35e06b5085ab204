/*
 * Records each opened solution as a row of the "historyLocal" table: the solution id, the book id,
 * a comma-joined "solution,book,chapter" name and a millisecond timestamp. Entries are built from
 * a Solution or from a Cursor and written back through ContentValues, and Bookmark can also be
 * built from one.
 */
package com.meldano.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldano.db.MLSchema;

import java.util.Date;
import java.util.HashMap;

public class HistoryItem extends Model implements IDbModel {
	private static final String TABLE_NAME = "historyLocal";
	private static final String PRIMARY_KEY = "id";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_DATE = "date";
	private static final String KEY_BOOK_ID = "book";

	private String mName;
	private long mTime;
	private int mBookId;

	public HistoryItem() {
		super(PLACEHOLDER_ID);
	}

	public HistoryItem(final int solutionId, final int bookId, final String name, final Date date) {
		super(solutionId);
		mName = name;
		mBookId = bookId;
		// Keeps only the millisecond value, so later changes to the passed Date do not affect this
		// item.
		mTime = date.getTime();
	}

	public HistoryItem(final Solution solution) {
		// A solution without a book is stored with book id -1, and the date is the moment of
		// construction.
		this(solution.getId(), solution.hasBook() ? solution.getBook().getId() : -1, HistoryItem.getName(solution),
				new Date());
	}

	public HistoryItem(final Cursor c) {
		// The cursor must contain the id, book, name and date columns, with the date read as epoch
		// milliseconds.
		this(c.getInt(c.getColumnIndex(KEY_ID)), c.getInt(c.getColumnIndex(KEY_BOOK_ID)),
				c.getString(c.getColumnIndex(KEY_NAME)), new Date(c.getLong(c.getColumnIndex(KEY_DATE))));
	}

	public String getName() {
		return mName;
	}

	public void setName(final String name) {
		this.mName = name;
	}

	/**
	 * @return
	 * <li>The book id of book, the solution belongs to.
	 * </li>
	 */
	public int getBookId() {
		return mBookId;
	}

	public Date getDate() {
		return new Date(mTime);
	}

	public void setDate(final Date date) {
		mTime = date.getTime();
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * @param solution
	 * @return
	 * <li><code>String.format("%s,%s,%s", solution.getName(), solution
	 * .hasBook() ? solution.getBook().getName() : "", solution.hasChapter() ? solution.getChapter().getName() : "")</code>
	 * or "" if solution is null.
	 * </li>
	 */
	private static String getName(final Solution solution) {
		String name = "";
		if(solution != null) {
			// %s writes a null argument as "null"; a solution "Sum" with neither book nor chapter
			// gives "Sum,,".
			name = String.format("%s,%s,%s", solution.getName(), solution.hasBook() ? solution.getBook().getName()
					: "", solution.hasChapter() ? solution.getChapter().getName() : "");
		}
		return name;
	}

	/**
	 * Hides Model.deserializeFromJson and parses straight into HistoryItem, whose type the Model
	 * adapter does not map.
	 */
	public static Model deserializeFromJson(String json) {
		// Static methods are bound at compile time, so this version runs only when called through
		// HistoryItem, not through a Model reference.
		return getGson().fromJson(json, HistoryItem.class);
	}

	public String getPrimaryKeyValue() {
		return this.getId() + "";
	}

	public String getFilterKeyValue() {
		// Filters by book id; items from solutions without a book share the key "-1".
		return mBookId + "";
	}

	public String getSortQuery() {
		return KEY_DATE + " DESC";
	}

	public MLSchema.Table getTableDefinition() {
		HashMap<String, String> columns = new HashMap<String, String>();
		// With id as the primary key the table holds at most one row per solution id, so a repeat
		// visit has to go through an update.
		columns.put(KEY_ID, "integer not null");
		columns.put(KEY_BOOK_ID, "integer not null");
		columns.put(KEY_NAME, "varchar(255) not null");
		// Stored as epoch milliseconds, which getSortQuery orders newest first.
		columns.put(KEY_DATE, "long not null");
		return new MLSchema.Table(TABLE_NAME, columns, PRIMARY_KEY);
	}

	public String getPrimaryKey() {
		return PRIMARY_KEY;
	}

	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * @return
	 * 		<li>Values for:
	 *          <ul>
	 *          <li>{@link #KEY_ID},
	 *                <li>{@link #KEY_BOOK_ID},
	 *                <li>{@link #KEY_NAME} and
	 *                <li>{@link #KEY_DATE}.
	 *          </ul>
	 *          </li>
	 */

	public ContentValues getAddValues() {
		ContentValues content = new ContentValues();
		content.put(KEY_ID, getId());
		content.put(KEY_NAME, mName);
		content.put(KEY_DATE, getDate().getTime());
		content.put(KEY_BOOK_ID, mBookId);
		return content;
	}

	/**
	 * @return
	 * 		<li>Values for:
	 *          <ul>
	 *          <li>{@link #KEY_NAME},
	 *                <li>{@link #KEY_BOOK_ID} and
	 *                <li>{@link #KEY_DATE}.
	 *          </ul>
	 *          </li>
	 */
	
	public ContentValues getUpdateValues() {
		ContentValues content = new ContentValues();
		// The id is left out, so an update changes only the name, book and date.
		content.put(KEY_NAME, mName);
		content.put(KEY_BOOK_ID, mBookId);
		content.put(KEY_DATE, getDate().getTime());
		return content;
	}
}
