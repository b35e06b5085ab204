/*
 * Named subchapter with an optional wiki id, which Solution consults after the section's. toString
 * gives just the name, and the default type name is "subchapter".
 */
package com.meldano.model;

public class Subchapter extends Model {
    protected static final String TAG = Subchapter.class.getName();

    private String name;
    private int wiki_id;

    public Subchapter() {
        super();
    }

    public Subchapter(int id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasValidWikiId() {
        // An unset wiki_id is 0 and so counts as invalid.
        return isValidId(wiki_id);
    }

    public int getWikiId() {
        return wiki_id;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    protected String getDefaultType() {
        return "subchapter";
    }
}
