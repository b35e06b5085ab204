package com.meldano.model;

import com.meldano.util.MLUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ForumPost extends Model {
	protected static final String TAG = ForumPost.class.getName();
	private ForumSubject subject;
	private ArrayList<ForumPost> comments;
	private String alias;
	private String comment;
	private long time;
	// Counts the comments to this post
	private int replies;

	private String mComment_decoded;
	private String mAlias_decoded;
	private transient SimpleDateFormat mDateFormat;

	/**
	 * Created once per post and reused. SimpleDateFormat is not thread-safe, so concurrent
	 * toString calls on one post must not overlap.
	 */
	private SimpleDateFormat getDateFormat() {
		if(mDateFormat == null) {
			mDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
		}
		return mDateFormat;
	}

	public ForumPost() {
		super(PLACEHOLDER_ID);
	}

	/**
	 * @return
	 * 		<ul>
	 * 		<li>-1, if {@code this.replies} is -1
	 *          </li>
	 *          <li>or this.replies if we didn't receive any comments
	 *          </li>
	 *          <li>otherwise {@code comments.size()}.
	 *          </li>
	 *          </ul>
	 */
	public int getReplies() {
		// -1 is passed through untouched before the comments are checked.
		if(this.replies == -1) {
			return this.replies;
		}
		// Loaded comments win over the counter. With replies = 3 and two comments, this returns 2;
		// with none loaded, it returns 3.
		if(this.hasComments()) {
			return this.comments.size();
		}
		return this.replies;
	}

	/**
	 * @return
	 * <li>The "url" decoded alias of this post.
	 * </li>
	 */
	public String getAlias() {
		// Decoded once and cached, so later changes to the raw alias are not seen.
		if(this.mAlias_decoded == null) {
			this.mAlias_decoded = MLUtil.urlDecode(alias);
		}
		return this.mAlias_decoded;
	}

	/**
	 * @return
	 * <li>The "url" decoded comment of this post.
	 * </li>
	 */
	public String getComment() {
		if(this.mComment_decoded == null) {
			this.mComment_decoded = MLUtil.urlDecode(comment);
		}
		return this.mComment_decoded;
	}

	public Date getDate() {
		// time holds seconds, e.g. 1500000000 becomes 1500000000000 ms.
		return new Date(time * 1000L);
	}

	public long getTime() {
		return time;
	}

	public ForumSubject getSubject() {
		// Created empty on demand. hasSubject reads the field directly so that it does not create
		// one.
		if(this.subject == null) {
			this.subject = new ForumSubject();
		}
		return this.subject;
	}

	/**
	 * An UNSET or DEFAULT type counts as no subject.
	 */
	public boolean hasSubject() {
		return this.subject != null
				&& this.subject.getSubjectType() != ForumSubject.SubjectType.UNSET
				&& this.subject.getSubjectType() != ForumSubject.SubjectType.DEFAULT;
	}

	public List<ForumPost> getThread() {
		List<ForumPost> thread = new ArrayList<ForumPost>();
		// The post itself comes first, followed by its comments in list order.
		thread.add(this);
		thread.addAll(this.getComments());
		return thread;
	}

	/**
	 * @return
	 * <li>{@code true} if this instance has a comment to it; {@code false}
	 * otherwise.
	 * </li>
	 */
	public boolean hasComment() {
		return this.comment != null && this.comment.length() > 0;
	}

	private boolean hasComments() {
		return !this.getComments().isEmpty();
	}

	/**
	 * True when no comments are loaded, even if this post has text.
	 */
	public boolean isEmpty() {
		return !this.hasComments();
	}

	private List<ForumPost> getComments() {
		if(this.comments == null) {
			this.comments = new ArrayList<ForumPost>();
		}
		return this.comments;
	}

	@Override
	public String toString() {
		String alias = this.getAlias();
		String date = this.getDateFormat().format(this.getDate());
		String comment = this.getComment();
		// Gives e.g. "user  05.03.17\nHello", with two spaces before the date.
		return alias + "  " + date + "\n" + comment;
	}
}
