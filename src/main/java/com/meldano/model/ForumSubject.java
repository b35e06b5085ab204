package com.meldano.model;

import com.meldano.util.MLUtil;

public class ForumSubject extends Model {
	private String name;
	private String type;
	/**
	 * name holds the raw url-encoded value; mName holds its decoded form, cached.
	 */
	private String mName;
	/**
	 * UNSET means not yet resolved from type; getSubjectType resolves it on first call.
	 */
	private SubjectType mType;

	public static enum SubjectType {
		// @formatter:off
		UNSET(-1),
		DEFAULT(0),
		SOLUTION(1),
		ARTICLE(2),
		EXERCISE(3);
		// @formatter:on

		private final int id;

		private SubjectType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public ForumSubject() {
		super(PLACEHOLDER_ID);
		this.mType = SubjectType.UNSET;
	}

	public ForumSubject(int id, SubjectType subjectType) {
		super(id);
		this.mType = subjectType;
	}

	public ForumSubject(Solution solution) {
		super(solution != null ? solution.getId() : PLACEHOLDER_ID);
		// Without a solution the type string decides later; with one, SOLUTION is fixed and the
		// type string is ignored.
		this.mType = SubjectType.UNSET;
		if(solution != null) {
			this.name = solution.getName();
			this.mType = SubjectType.SOLUTION;
		}
	}

	/**
	 * @return
	 * <li>The "url" decoded name of the subject.
	 * </li>
	 */
	public String getName() {
		if(this.mName == null) {
			this.mName = MLUtil.urlDecode(name);
		}
		return this.mName;
	}

	/**
	 * @return
	 * <li>{@link SubjectType#ARTICLE}, if this subject belongs to an
	 * article.
	 * </li><li>{@link SubjectType#SOLUTION}, if this subject belongs to
	 * solution.
	 * </li><li>{@link SubjectType#EXERCISE}, if this subject belongs to
	 * an exercise.
	 * </li><li>{@link SubjectType#DEFAULT}, otherwise.
	 * </li>
	 */
	public SubjectType getSubjectType() {
		// Resolved once. A null or unrecognized type, or a case variant such as "Article", becomes
		// DEFAULT.
		if(mType == SubjectType.UNSET) {
			if("article".equals(this.type)) {
				mType = SubjectType.ARTICLE;
			} else if("solution".equals(this.type)) {
				mType = SubjectType.SOLUTION;
			} else if("exercise".equals(this.type)) {
				mType = SubjectType.EXERCISE;
			} else {
				mType = SubjectType.DEFAULT;
			}
		}

		return mType;
	}
}
