package com.meldano.model;

import android.net.Uri;

/**
 * Default id is -1; type and url are null until set, and every getter below tolerates that.
 */
public class Asset extends Model {
	protected static final String TAG = Asset.class.getName();
	private String name;
	private String url;
	private AssetType type;
	private AssetPdf mPdf;

	public Asset() {
		super(PLACEHOLDER_ID);
	}

	public Asset(int id, String name) {
		super(id);
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public AssetType getType() {
		return type;
	}

	/**
	 * A null type or a null type name counts as no match. The match is exact and case-sensitive,
	 * so "PDF" is not a pdf.
	 */
	public boolean isTypePdf() {
		return "pdf".equals(type != null && type.getName() != null ? type.getName() : "");
	}

	public boolean isTypeWiki() {
		return "wiki".equals(type != null && type.getName() != null ? type.getName() : "");
	}

	/**
	 * @param pdf a {@link AssetPdf}
	 */
	public void setPdf(AssetPdf pdf) {
		mPdf = pdf;
	}

	/**
	 * @return the cached pdf file
	 */
	public AssetPdf getPdf() {
		return mPdf;
	}

	@Override
	protected String getDefaultType() {
		return "asset";
	}

	/**
	 * @return
	 *     <li>{@code null}: if the url is missing
	 *     </li><li>Generates a new Uri from the json url;
	 */
	public Uri getUri() {
		// Uri.parse does not validate, so any non-null url yields a Uri.
		return url == null ? null : Uri.parse(url);
	}
}
