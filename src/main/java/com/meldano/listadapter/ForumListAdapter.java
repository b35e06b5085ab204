package com.meldano.listadapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldano.R;
import com.meldano.model.ForumPost;
import com.meldano.util.MLDateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ForumListAdapter extends MLBaseListAdapter<ForumPost> {

    private int mMaxLines;

    public ForumListAdapter(Context context, List<ForumPost> items) {
        // Passes a fresh copy, so the caller's list is never held by the adapter.
        super(context, new ArrayList<>(items));
    }

    /**
     * Sets a limit to the max lines displayed of each post's comment
     * @param maxLines Maximum number of lines in each posts comment
     * @return This instance for chaining
     */
    public ForumListAdapter setMaxLines(int maxLines) {
        this.mMaxLines = maxLines;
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
    public View getView(int position, View view, ViewGroup parent, ForumPost item) {
        // A null view is returned untouched.
        if (item != null && view != null) {
            TextView alias = (TextView) view.findViewById(R.id.forum_list_item_name);
            TextView subject = (TextView) view.findViewById(R.id.forum_list_item_solution);
            TextView comment = (TextView) view.findViewById(R.id.forum_list_item_comment);
            TextView replies = (TextView) view.findViewById(R.id.forum_list_item_replies);

            if (comment != null) {
                // Posts without a comment show a placeholder label instead of empty text.
                String commentText = item.hasComment() ? item.getComment() : getContext().getString(R.string.LabelNoCommentPlaceholder);

                int maxLines = getMaxLines();
                // A value of 0 or less keeps the view's existing line limit.
                if (maxLines > 0) {
                    comment.setMaxLines(maxLines);
                }

                comment.setText(commentText);
            }

            if (replies != null) {
                int repliesInt = item.getReplies();
                // A negative reply count means there is no count: the text is blank and the view
                // is hidden. A recycled row is shown again for a post with a count.
                String repliesText = (repliesInt < 0 ? "" : "" + repliesInt);

                replies.setVisibility(TextUtils.isEmpty(repliesText) ? View.GONE : View.VISIBLE);

                replies.setText(repliesText);
            }

            if (subject != null) {
                String subjectText = item.getSubject().getName();
                if (TextUtils.isEmpty(subjectText)) {
                    // When the subject has no name, the post's date is shown in its place.
                    subjectText = MLDateUtils.getPresentableDate(item.getDate());
                }
                subject.setText(subjectText);
            }

            if (alias != null) {
                alias.setText(item.getAlias());
            }
        }

        return view;
    }

    @Override
    protected boolean isItemFiltered(CharSequence filter, ForumPost item, Pattern pattern) {
        // Null items always pass. Other items need a subject name that starts with the filter
        // text.
        return item == null || item.getSubject().getName().toLowerCase(Locale.getDefault())
                                                            .startsWith(filter.toString());
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.list_item_forum_thread;
    }
}
