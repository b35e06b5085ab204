package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.ForumPost;

import java.util.List;

/**
 * A forum service
 */
public interface IForumService extends IMLService
{
    IForumService getThreads(int bookId, @NonNull Callback<List<ForumPost>> cb);

    IForumService getUserThreads(@NonNull Callback<List<ForumPost>> cb);

    IForumService hasMadeAnyPost(@NonNull Callback<Boolean> cb);

    IForumService getThread(int bookId, int threadId, @NonNull Callback<ForumPost> cb);

    /**
     * The short form sends only a title. The longer form also sends a body and the poster's name
     * and email.
     */
    IForumService post(int bookId, String title, @NonNull Callback<Void> cb);

    IForumService post(int bookId, String title, String body, String name, String email, @NonNull Callback<Void> cb);

    IForumService reply(int bookId, int threadId, String body, @NonNull Callback<Void> cb);

    /**
     * Like post, this has a short form and a long form with poster details and a title.
     */
    IForumService reply(int bookId, int threadId, String body, String name, String email, String title, @NonNull Callback<Void> cb);

    IForumService getLatestPostsInBook(ForumBookCallback cb);

    IForumService getLatestPostsInBook(int bookId, int count, ForumBookCallback cb);

    /**
     * noBookChosen is reported apart from fail, so a missing book is not an error.
     */
    interface ForumBookCallback extends Callback<List<ForumPost>>
    {
        void noBookChosen();
    }
}
