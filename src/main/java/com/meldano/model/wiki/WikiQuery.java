/*
 * Holds the pages of a wiki query response, mapped by string key.
 */
package com.meldano.model.wiki;

import com.meldano.model.Model;

import java.util.Map;

public class WikiQuery<ModelType extends Model> {

    public Map<String, ModelType> pages;
}
