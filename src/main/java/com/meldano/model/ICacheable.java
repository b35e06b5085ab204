/*
 * Contract for objects that report their size in bytes.
 */
package com.meldano.model;

public interface ICacheable {
    int getByteCount();
}
