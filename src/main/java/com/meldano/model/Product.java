/*
 * Named product with a flag marking it as the primary one.
 */
package com.meldano.model;

public class Product extends Model {
    protected String name;
    protected boolean primary;

    public Product() {
        super();
    }

    public String getName() {
        return name;
    }

    public boolean isPrimary() {
        return primary;
    }
}
