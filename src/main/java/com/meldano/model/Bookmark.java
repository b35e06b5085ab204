/*
 * Records a bookmarked solution as an id, a book id, a comma-joined name and a millisecond
 * timestamp. The same object is read from and written to the "bookmark" SQLite table through
 * Cursor and ContentValues, serialized to JSON under a per-id storage key, and shown as a bookmark
 * entry whose name, subtitle and text come from splitting the stored name.
 */
package com.meldano.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meldano.ShowSolution;
import com.meldano.db.MLSchema;
import com.meldano.util.MLUtil;

import java.util.Date;
import java.util.HashMap;

public class Bookmark extends Model implements IDbModel, IStorageBookmark {
	private static final String TABLE_NAME = "bookmark";
	private static final String PRIMARY_KEY = "id";
	private static final String KEY_ID = "id";
	private static final String KEY_BOOK_ID = "book";
	private static final String KEY_NAME = "name";
	private static final String KEY_DATE = "date";

	private int mBookId;
	private String mName;
	private long mStorageTime;
	private int mBookmarkFlavorColor;

	public Bookmark() {
		super(PLACEHOLDER_ID);
	}

	/**
	 * The cursor must hold the id, book, name and date columns; the date column is read back as
	 * epoch milliseconds.
	 */
	public Bookmark(final Cursor c) {
		this(c.getInt(c.getColumnIndex(KEY_ID)),
		     c.getInt(c.getColumnIndex(KEY_BOOK_ID)),
		     c.getString(c.getColumnIndex(KEY_NAME)),
		     new Date(c.getLong(c.getColumnIndex(KEY_DATE)))
		);
	}

	public Bookmark(final int id, final int book_id, final String name, final Date edited) {
		super(id);
		mBookId = book_id;
		mName = name;
		mStorageTime = edited.getTime();
	}

	/**
	 * Takes the solution's id, which getBookmarkIntent later passes on; a solution without a book
	 * gets book id -1, and the date is the moment of construction.
	 */
	public Bookmark(final Solution solution) {
		this(solution.getId(),
		     solution.hasBook() ? solution.getBook().getId() : -1,
		     Bookmark.getName(solution),
		     new Date()
		);
	}

	/**
	 * Copies id, name and time from the history entry; the book id is not copied and stays 0.
	 */
	public Bookmark(final HistoryItem solutionHistory) {
		super(solutionHistory.getId());
		setName(solutionHistory.getName());
		mStorageTime = solutionHistory.getDate().getTime();
	}

	/**
	 * @return the book id.
	 */
	public int getBookId() {
		return mBookId;
	}

	/**
	 * @param bookId
	 */
	public Bookmark setBookId(final int bookId) {
		mBookId = bookId;
		return this;
	}

	/**
	 * @return
	 * <li>The name that is bookmarked.
	 * </li>
	 */
	public String getName() {
		return this.mName;
	}

	public void setName(final String name) {
		this.mName = name;
	}

	public Date getDate() {
		return new Date(mStorageTime);
	}

	public void setDate(final Date date) {
		mStorageTime = date.getTime();
	}

	@Override
	public String toString() {
		return this.getName();
	}

	/**
	 * @return
	 * <li>The name of the book to which this solution belongs.
	 * </li>
	 */
	public String getBookName() {
		String name = "";
		// The name has the form "solution,book,chapter", e.g. "Sum,Algebra,Ch1" gives "Algebra";
		// split drops trailing empty parts, so "Sum,," yields one part and this returns "".
		String[] nameSubStrings = getName().split(",");
		if(nameSubStrings.length > 1) {
			name = nameSubStrings[1];
		}
		return name;
	}

	/**
	 * @return
	 * <li>The name of the chapter that this solution belongs to.
	 * </li>
	 */
	private String getChapterName() {
		String name = "";
		String[] nameSubStrings = getName().split(",");
		if(nameSubStrings.length > 2) {
			name = nameSubStrings[2];
		}
		return name;
	}

	/**
	 * @return
	 * <li>The name of the solution itself.
	 * </li>
	 */
	public String getSolutionName() {
		String name = "";
		String[] nameSubStrings = getName().split(",");
		// The length check matters: ",,".split(",") returns an empty array, while "" gives one
		// empty part.
		if(nameSubStrings.length > 0) {
			name = nameSubStrings[0];
		}
		return name;
	}

	public String getPrimaryKeyValue() {
		return this.getId() + "";
	}

	public String getFilterKeyValue() {
		return mBookId + "";
	}

	public String getSortQuery() {
		// Lists the newest bookmarks first, since date holds epoch milliseconds.
		return KEY_DATE + " DESC";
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
			// A solution name containing a comma shifts the parts, e.g. solution "a,b" in book
			// "Algebra" gives "a,b,Algebra," and getBookName then returns "b".
			name = String.format("%s,%s,%s",
			                     solution.getName(),
			                     solution.hasBook() ? solution.getBook().getName() : "",
			                     solution.hasChapter() ? solution.getChapter().getName() : ""
			);
		}
		return name;
	}

	public MLSchema.Table getTableDefinition() {
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put(KEY_ID, "varchar(255) not null");
		columns.put(KEY_BOOK_ID, "integer not null");
		columns.put(KEY_NAME, "varchar(255) not null");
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
		// Leaves the id out, so an update rewrites only the name, book and date of the matched
		// row.
		ContentValues content = new ContentValues();
		content.put(KEY_NAME, mName);
		content.put(KEY_BOOK_ID, mBookId);
		content.put(KEY_DATE, getDate().getTime());
		return content;
	}

	public String getStorageKey() {
		// Keys each bookmark by table and id, e.g. id 42 gives "bookmark-42".
		return Bookmark.TABLE_NAME + "-" + getId();
	}

	public String getStorageValue() {
		// Stamps the current time and fills a missing flavor color first, so both are set when
		// serializeToJson runs.
		mStorageTime = new Date().getTime();
		if(mBookmarkFlavorColor < 1) {
			mBookmarkFlavorColor = MLUtil.getFlavorColor(this.getId());
		}
		return this.serializeToJson();
	}

	public long getStorageTime() {
		return mStorageTime;
	}

	public String getBookmarkName() {
		return getName();
	}

	public String getBookmarkSubtitle() {
		return getBookName();
	}

	public String getBookmarkText() {
		return getChapterName();
	}

	public int getBookmarkFlavorColor() {
		// Values below 1 mean not yet computed, so the color is derived from the id once and then
		// cached.
		if(mBookmarkFlavorColor < 1) {
			mBookmarkFlavorColor = MLUtil.getFlavorColor(this.getId());
		}
		return mBookmarkFlavorColor;
	}

	public Intent getBookmarkIntent(final Context ctx) {
		// Passes the bookmark id under the "id" extra; for bookmarks made from a solution this is
		// the solution id.
		return new Intent(ctx, ShowSolution.class).putExtra("id", getId());
	}

	@Override
	public String getDefaultType() {
		return Bookmark.TABLE_NAME;
	}

	@Override
	public boolean equals(final Object that) {
		if(!(that instanceof Bookmark)) {
			return false;
		}
		// Equality rests on the name alone, so two bookmarks with the same solution, book and
		// chapter names match even if their ids or dates differ.
		return ((Bookmark) that).getName().compareTo(this.getName()) == 0;
	}
}
