/*
 * Wiki article variant whose default type name is "course".
 */
package com.meldano.model.wiki;

public class WikiCourse extends WikiArticle {

    @Override
    public String getDefaultType() {
        return "course";
    }
}
