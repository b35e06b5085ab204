package com.meldano.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.Book;
import com.meldano.model.ForumPost;
import com.meldano.model.ForumSubject;
import com.meldano.model.wiki.WikiCourseTrack;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * {@link android.widget.ListAdapter} that lists {@link ForumPost}.
 */
public class ForumBookAdapter extends MLBaseListAdapter<ForumPost> {

    /**
     * Limits the number of lines that the comment can have. 0 is unlimited
     */
    private int mMaxLines;

    /**
     * A single click listener for the subject buttons of all forum posts
     */
    private OnForumSubjectClickListener mOnSubjectClickListener;

    /**
     * Inflates book forum items
     * @param context current context
     * @param items posts displayed by the forum
     */
    public ForumBookAdapter(Context context, List<ForumPost> items) {
        super(context, items);
    }

    /**
     * Sets a limit to the max lines displayed of each post's comment
     * @param maxLines Maximum number of lines in each posts comment
     * @return This instance for chaining
     */
    public ForumBookAdapter setMaxLines(int maxLines) {
        this.mMaxLines = maxLines;
        return this;
    }

    /**
     * Adds an OnClick listener to each item's subject button
     * @param onSubjectClickListener to add to all subject buttons
     * @return this instance
     */
    public ForumBookAdapter setOnSubjectClickListener(OnForumSubjectClickListener onSubjectClickListener) {
        this.mOnSubjectClickListener = onSubjectClickListener;
        return this;
    }

    /**
     * Get the maximum allowed comment lines per post
     * @return Maximum number of lines per comment
     */
    public int getMaxLines() {
        return mMaxLines;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent, final ForumPost forumPost) {
        if (forumPost != null) {

            TextView alias = (TextView) view.findViewById(R.id.list_item_forum_book_alias);
            Button subject = (Button) view.findViewById(R.id.list_item_forum_book_button_subject);
            TextView comment = (TextView) view.findViewById(R.id.list_item_forum_book_comment);
            TextView replies = (TextView) view.findViewById(R.id.list_item_forum_book_replies);
            TextView subjectSubtitle = (TextView) view.findViewById(R.id.list_item_forum_book_subject_subtitle);
            ImageView subjectIcon = (ImageView) view.findViewById(R.id.list_item_forum_book_button_subject_icon);

            // A value of 0 or less leaves whatever line limit the view already has.
            if (getMaxLines() > 0) {
                comment.setMaxLines(getMaxLines());
            }

            String subjectText = "";
            String subjectSubtitleText = "";
            String replyCount = "" + forumPost.getReplies();

            ForumSubject mySubject = forumPost.getSubject();

            // Each subject type fills the button, subtitle and icon in its own way. Other types
            // leave these views as they were.
            if (mySubject.getSubjectType() == ForumSubject.SubjectType.ARTICLE) {
                WikiCourseTrack wiki = getSettings().getBookWiki();
                // The subtitle is the wiki title, a space, then the subject name. With no wiki it
                // starts with the space, e.g. " Derivatives".
                subjectSubtitleText = (wiki == null ? "" : wiki.getDisplayTitle()) + " " + mySubject.getName();
                subjectSubtitle.setText(subjectSubtitleText);
                subject.setText(R.string.LabelTheory);
                subjectIcon.setImageResource(R.drawable.ic_action_ic_bubbel_ml_focus);

            } else if (mySubject.getSubjectType() == ForumSubject.SubjectType.EXERCISE) {
                WikiCourseTrack wiki = getSettings().getBookWiki();

                // The name is split on commas: the first part goes on the button and the second
                // follows the wiki title. For example, "2.14,Chapter 2" gives button "2.14" and
                // subtitle "<wiki title> Chapter 2". Parts after the second are dropped.
                String[] parts = mySubject.getName().split(",");
                subjectText = parts[0];
                if (parts.length > 1) subjectSubtitleText = parts[1];
                subjectSubtitleText = (wiki == null ? "" : wiki.getDisplayTitle()) + " " + subjectSubtitleText;

                subject.setText(subjectText);
                subjectSubtitle.setText(subjectSubtitleText);
                subjectIcon.setImageResource(R.drawable.ic_action_ic_bubbel_ml_focus);

            } else if (mySubject.getSubjectType() == ForumSubject.SubjectType.SOLUTION) {
                // Solutions show their name on the button, with the current book's name (or
                // nothing) beneath it.
                Book book = getSettings().getBook();
                subjectText = mySubject.getName();

                subject.setText(subjectText);
                subjectSubtitle.setText(book == null ? "" : book.getName());
                subjectIcon.setImageResource(R.drawable.ic_book_white);
            }

            alias.setText(forumPost.getAlias());
            comment.setText(forumPost.getComment());
            replies.setText(replyCount);

            // The post is captured at each bind, so a recycled row's listener is replaced and
            // reports the post it now shows.
            if (mOnSubjectClickListener != null) {
                subject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOnSubjectClickListener.onClick(view, forumPost);
                    }
                });
            }
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, ForumPost item, Pattern pattern) {
        // Prefix match on the subject name only, not on the comment or the alias.
        return item.getSubject().getName().toLowerCase(Locale.getDefault())
                                          .startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_forum_book;
    }

    /**
     * Listener is notified when a forum subject is clicked
     */
    public interface OnForumSubjectClickListener {
        /**
         * Occurs when a subject button is clicked
         * @param view Button that has been clicked
         * @param forumPost represented by the subject button
         */
        void onClick(View view, ForumPost forumPost);
    }
}
