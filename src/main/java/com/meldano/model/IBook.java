/*
 * Model with a name and a flag for showing an emblem.
 */
package com.meldano.model;

public interface IBook extends IModel {
    String getName();
    boolean showEmblem();
}
