package com.meldano.model;

/**
 * License, school and order may be null. Check the has methods before using their getters.
 */
public class Consumer extends Model {
	protected static final String TAG = Consumer.class.getName();
	private boolean active;
	private String code;
	private long date_end;
	private long date_expire;
	private long date_lastused;
	private long date_start;
	private boolean disabled;
	private int uses;
	private License license;
	private School school;
	private Order order;

	public Consumer() {
		super(PLACEHOLDER_ID);
	}

	/**
	 * @return
	 * 		<li>The code of this consumer.
	 *          </li>
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 * 		<li>The code of this consumer.
	 *          </li>
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return
	 * 		<li>{@code true} if the code is set; {@code false} otherwise.
	 *          </li>
	 */
	public boolean hasCode() {
		// An empty code counts as no code.
		return code != null && code.length() > 0;
	}

	/**
	 * @param school
	 */
	public void setSchool(School school) {
		this.school = school;
	}

	/**
	 * @return
	 * 		<li>{@code this.license} or {@code null} if it is not set.
	 *          </li>
	 */
	public License getLicense() {
		return license;
	}

	/**
	 * @return
	 * 		<li>{@code this.school} or {@code null} if it is not set.
	 *          </li>
	 */
	public School getSchool() {
		return school;
	}

	/**
	 * @return
	 * 		<li>{@code this.order} or {@code null} if it is not set.
	 *          </li>
	 */
	public Order getOrder() {
		return order;
	}

	@Override
	public String toString() {
		// Shows the id, e.g. "42", not the code.
		return "" + this.getId();
	}

	/**
	 * @return
	 * 		<li>{@code true} if this instance has a {@link License} reference;
	 *                {@code false} otherwise.
	 *          </li>
	 */
	public boolean hasLicense() {
		return license != null;
	}

	/**
	 * @return
	 * 		<li>{@code true} if this instance has a {@link School} reference; {@code false} otherwise.
	 *          </li>
	 */
	public boolean hasSchool() {
		return school != null;
	}

	/**
	 * @return
	 * 		<li>{@code true} if this instance has a {@link Order} reference; {@code false} otherwise.
	 *          </li>
	 */
	public boolean hasOrder() {
		return order != null;
	}

	/**
	 * @return
	 * 		<li>A boolean indicating that this consumer was disabled.
	 *          </li>
	 */
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * @return
	 * 		<li>Whether or not this consumer is active,
	 *          </li>
	 */
	public boolean isActive() {
		// Read as stored. Being active is separate from isDisabled, and neither is derived from
		// the dates.
		return active;
	}

	/**
	 * @return
	 * 		<li>The expiry date of this consumer.
	 *          </li>
	 */
	public long getDateExpire() {
		// Raw value as stored; nothing here converts or checks it.
		return date_expire;
	}

	/**
	 * @return
	 * 		<li>The number of uses of this consumer.
	 *          </li>
	 */
	public int getUses() {
		return uses;
	}
}
