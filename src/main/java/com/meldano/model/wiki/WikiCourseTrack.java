/*
 * Wiki article treated as a book track, created from an id and title or from JSON through the
 * article parser. It reports the type "track" and always shows an emblem.
 */
package com.meldano.model.wiki;

import com.google.gson.JsonObject;
import com.meldano.model.IBook;

/**
 * represents an article that is declared as a track inside Wiki
 */
public class WikiCourseTrack extends WikiArticle implements IBook {

    public WikiCourseTrack() {
        super(PLACEHOLDER_ID);
    }

    /**
     * The id goes to pageid through the article constructor. The title is stored as given, and the
     * display title is derived from it on first read.
     */
    public WikiCourseTrack(int id, String title) {
        super(id);
        setTitle(title);
    }

    public WikiCourseTrack(JsonObject json) {
        super(json);
    }

    @Override
    public String getDefaultType() {
        return "track";
    }

    @Override
    public boolean showEmblem() {
        return true;
    }
}
