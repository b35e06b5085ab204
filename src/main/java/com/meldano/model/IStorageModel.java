package com.meldano.model;

/**
 * The interface that a Storable model must be implemented with.
 */
public interface IStorageModel {

    //Storage stuff
    String getStorageKey();
    /**
     * Serialized payload kept under getStorageKey; getStorageTime tells when it was produced.
     */
    String getStorageValue();

    long getStorageTime();
}
