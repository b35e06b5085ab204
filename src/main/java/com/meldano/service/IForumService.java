package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.ForumPost;

import java.util.List;

/**
 * A forum service
 */
public interface IForumService extends IMLService
{
    IForumService getThreads(int subjectId, @NonNull Callback<List<ForumPost>> cb);

    IForumService getUserThreads(@NonNull Callback<List<ForumPost>> cb);

    IForumService hasMadeAnyPost(@NonNull Callback<Boolean> cb);

    IForumService getThread(int threadId, int subjectId, @NonNull Callback<ForumPost> cb);

    /**
     * The short form sends only a title. The longer form also sends the poster's device id, alias
     * and email.
     */
    IForumService post(int subjectId, String title, @NonNull Callback<Void> cb);

    IForumService post(int subjectId, String title, String who, String alias, String email, @NonNull Callback<Void> cb);

    IForumService reply(int threadId, int subjectId, String body, @NonNull Callback<Void> cb);

    /**
     * Like post, this has a short form and a long form with poster details.
     */
    IForumService reply(int threadId, int subjectId, String body, String who, String alias, String email, @NonNull Callback<Void> cb);

    IForumService getLatestPostsInBook(ForumBookCallback cb);

    IForumService getLatestPostsInBook(int bookId, int courseBookId, ForumBookCallback cb);

    /**
     * noBookChosen is reported apart from fail, so a missing book is not an error.
     */
    interface ForumBookCallback extends Callback<List<ForumPost>>
    {
        void noBookChosen();
    }
}
