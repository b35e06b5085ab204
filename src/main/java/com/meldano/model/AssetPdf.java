package com.meldano.model;

/**
 * Holds a downloaded pdf in memory; its byte length is what the cache counts.
 */
public class AssetPdf implements ICacheable {
	protected static final String TAG = AssetPdf.class.getName();
	private final byte[] mFileBytes;
	private int mId;

	public AssetPdf(int assetId, byte[] fileBytes) {
		// Rejected here, so the bytes are never null afterwards.
		if(fileBytes == null) {
			throw new NullPointerException("");
		}

		mFileBytes = fileBytes;
		mId = assetId;
	}

	/**
	 * @param id
	 * @return
	 * <li>A reference to the current instance of the object.
	 * </li>
	 */
	public AssetPdf setId(int id) {
		mId = id;
		// Returns this so calls can be chained.
		return this;
	}

	public int getId() {
		return mId;
	}

	@Override
	public int getByteCount() {
		return mFileBytes == null ? 0 : mFileBytes.length;
	}

	/**
	 * @return a reference to the internal file bytes.
	 */
	public byte[] getFileBytes() {
		return mFileBytes;
	}

	/**
	 * @param other
	 * @return
	 * <li>{@code true} if null is not passed and the passed object has the same id as the current object.
	 * <li>{@code false} otherwise.
	 * </li>
	 */
	public boolean equals(AssetPdf other) {
		// Only ids are compared; the bytes are ignored. Java picks this overload only when the
		// argument's static type is AssetPdf.
		return other != null && other.getId() == getId();
	}
}
