/*
 * Base contract for models: a numeric id and a type name.
 */
package com.meldano.model;

public interface IModel {
    int getId();
    String getTypeName();
}
