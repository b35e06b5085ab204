package com.meldano.model.wiki;

import com.google.gson.JsonObject;

/**
 * represents a wiki article of type collection
 */
public class WikiCollection extends WikiArticle {

    /**
     * Created by WikiArticle.instance when the JSON type is "collection".
     */
    public WikiCollection(JsonObject json) {
        super(json);
    }

    @Override
    public String getDefaultType() {
        return "collection";
    }
}
