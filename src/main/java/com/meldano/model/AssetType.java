/*
 * A model with an id and a name; Asset compares this name with "pdf" and "wiki" to classify
 * itself.
 */
package com.meldano.model;

public class AssetType extends Model {
	protected static final String TAG = AssetType.class.getName();
	private String name;

	public AssetType() {
		super(PLACEHOLDER_ID);
	}

	public AssetType(int id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	protected String getDefaultType() {
		return "assettype";
	}
}
