package com.meldano.model.wiki;

import com.meldano.model.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a copy from {@link WikiResponse} to use an array instead of a map.
 */
public class WikiResponseArray<ModelType extends Model> {

	public List<ModelType> query;

	public List<ModelType> getPages() {
		// Returns the parsed list itself, not a copy; empty when absent.
		return query != null ? query : new ArrayList<>();
	}
}
