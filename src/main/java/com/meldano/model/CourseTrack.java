/*
 * Describes a course track by id, name and wiki id; Book refers to one through hasCourseTrack and
 * getCourseTrack.
 */
package com.meldano.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class CourseTrack extends Model {
	private String name;
	private int wiki_id;
	private List<Book> books;

	public CourseTrack (int id, String name, int wikiId) {
		super(id);
		this.name = name;
		this.setWikiId(wikiId);
	}

	public CourseTrack(JsonObject jsonObject) {
		// The JSON constructor mirrors Course: each key is read only if present, with fallbacks
		// for non-primitive values.
		super();
		if(jsonObject == null) {
			this.setId(PLACEHOLDER_ID);
			return;
		}
		try {
			if(jsonObject.has("id")) {
				final JsonElement e = jsonObject.get("id");
				this.setId(e.isJsonPrimitive() ? e.getAsInt() : PLACEHOLDER_ID);
			}

			if(jsonObject.has("name")) {
				final JsonElement e = jsonObject.get("name");
				this.setName(e.isJsonPrimitive() ? e.getAsString() : "");
			}

			if(jsonObject.has("wiki_id")) {
				final JsonElement e = jsonObject.get("wiki_id");
				this.setWikiId(e.isJsonPrimitive() ? e.getAsInt() : -1);
			}
		} catch (Exception err) {
			// A parse failure keeps any name or wiki id already read but returns the id to
			// PLACEHOLDER_ID, e.g. "wiki_id":"x" after a valid id.
			this.setId(PLACEHOLDER_ID);
		}
	}

	public CourseTrack() {
		super(PLACEHOLDER_ID);
	}

	public CourseTrack(int id, String name) {
		super(id);
		this.name = name;
	}

	/**
	 * Leaves the name null, so toString returns null for such a track.
	 */
	public CourseTrack(int id, int wiki_id) {
		super(id);
		this.setWikiId(wiki_id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public List<Book> getBooks() {
		return books;
	}

	public int getWikiId() {
		return wiki_id;
	}

	public void setWikiId(int wiki_id) {
		this.wiki_id = wiki_id;
	}
}
