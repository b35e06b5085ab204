/*
 * The chapter model, whose default type is "chapter" and which carries a name.
 */
package com.meldano.model;

public class Chapter extends Model {
    private String name;

    public Chapter() {
        super();
    }

    public String getName() {
        return name;
    }

    @Override
    protected String getDefaultType() {
        return "chapter";
    }
}
