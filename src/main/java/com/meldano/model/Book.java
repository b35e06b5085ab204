/*
 * Describes a book by id, name and wiki id, built either from values or from a Gson JsonObject
 * whose keys are each optional.
 */
package com.meldano.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Book extends Model implements IBook {
	private int wiki_id;
	private String name;
	private int position;
	private CourseTrack courseTrack;

	public Book() {
		super(PLACEHOLDER_ID);
	}

	public Book(int id, String name) {
		super(id);
		this.name = name;
	}

	public Book(JsonObject jsonObject) {
		super(jsonObject);
		if(jsonObject == null) {
			setId(PLACEHOLDER_ID);
			return;
		}
		try {
			if(jsonObject.has("id")) {
				final JsonElement e = jsonObject.get("id");
				// A non-primitive id such as an object or array becomes PLACEHOLDER_ID instead of
				// throwing; likewise the name falls back to "" and wiki_id to -1.
				setId(e.isJsonPrimitive() ? e.getAsInt() : PLACEHOLDER_ID);
			}

			if(jsonObject.has("name")) {
				final JsonElement e = jsonObject.get("name");
				setName(e.isJsonPrimitive() ? e.getAsString() : "");
			}

			if(jsonObject.has("wiki_id")) {
				final JsonElement e = jsonObject.get("wiki_id");
				setWikiId(e.isJsonPrimitive() ? e.getAsInt() : -1);
			}
		} catch (Exception err) {
			// A primitive of the wrong kind, e.g. "wiki_id":"x", throws in getAsInt; only the id
			// is reset, so a name read earlier stays set.
			setId(PLACEHOLDER_ID);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public boolean showEmblem() {
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getWikiId() {
		return wiki_id;
	}

	public void setWikiId(final int wiki_id) {
		this.wiki_id = wiki_id;
	}

	public boolean hasCourseTrack() {
		return courseTrack != null;
	}

	public CourseTrack getCourseTrack() {
		return courseTrack;
	}

	@Override
	public String getDefaultType() {
		return "book";
	}
}
