package com.meldano.service;

/**
 * For database-backed providers; recreate follows destroy once the data is gone.
 */
public interface IDatabaseDataProvider extends IMLService
{
    /**
     * Destroy the database.
     */
    void destroy();

    /**
     * The database has been deleted / destroyed, and has to be recreated.
     */
    void recreate();
}
