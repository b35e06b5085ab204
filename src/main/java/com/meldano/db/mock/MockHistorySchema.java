/*
 * Gives the history schema a name per numeric id by adding a suffix to the inherited name, with id
 * 1 by default.
 */
package com.meldano.db.mock;

import android.content.Context;

import com.meldano.db.HistorySchema;

public class MockHistorySchema extends HistorySchema {
    private final int mId;

    public MockHistorySchema(final Context context) {
        this(context, 1);
    }

    public MockHistorySchema(final Context context, final int id) {
        super(context);

        mId = id;
    }

    @Override
    protected String getName() {
        // For example, a base name "x" with id 3 becomes "x-mock-3", so instances with different
        // ids report different names.
        return String.format("%s-mock-%s", super.getName(), mId);
    }
}
