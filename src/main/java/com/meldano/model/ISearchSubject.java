/*
 * Label text and color shown for one subject of a search result.
 */
package com.meldano.model;

public interface ISearchSubject {
    String getSearchSubjectTitle();
    int getSearchSubjectColor();
}
