/*
 * Named section that may carry its own wiki id; a Solution falls back to it when the solution's
 * own wiki id is not positive.
 */
package com.meldano.model;

public class Section extends Model {
    protected static final String TAG = Section.class.getName();

    private String name;
    private int wiki_id;

    public Section() {
        super();
    }

    public Section(int id, String name) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasValidWikiId() {
        return isValidId(wiki_id);
    }

    public int getWikiId() {
        return wiki_id;
    }

    @Override
    protected String getDefaultType() {
        return "section";
    }
}
