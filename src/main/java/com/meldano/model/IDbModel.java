package com.meldano.model;

import android.content.ContentValues;

import com.meldano.db.MLSchema;

/**
 * The interface that a model must be implemented with, in order for it to operate with
 * the DB classes
 */
public interface IDbModel {

    //Table stuff
    String getTableName();
    /**
     * Schema of the table named by getTableName.
     */
    MLSchema.Table getTableDefinition();
    /**
     * Values for changing an existing row, unlike getAddValues, which gives the values for
     * inserting a new one.
     */
    ContentValues getUpdateValues();
    ContentValues getAddValues();
    /**
     * Name of the primary key column; its value for this instance comes from getPrimaryKeyValue.
     */
    String getPrimaryKey();


    /**
     * Filter data
     *
     * @return - a filter setting for a sqlite table cursor filter, to display a limited set of rows.
     */
    String getFilterKeyValue();


    /**
     * Sorting query
     *
     * @return - a sorting setting for a sqlite table cursor result, if enabled.
     */
    String getSortQuery();

    /**
     * Primary key value
     *
     * @return - Column primary keys for a specific model case, which requires two values for example
     */
    String getPrimaryKeyValue();


}
