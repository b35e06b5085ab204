/*
 * Reads and writes forum threads on the server and records, in local storage, whether the user has
 * ever posted. Requests go through NetworkService's enqueue. The short post and reply overloads
 * fill the device id, alias and email from settings; the long ones URL-encode the text and alias
 * and add the country from settings. A successful post or reply stores the current time, and a
 * successful fetch of the user's threads stores a check time. hasMadeAnyPost reads both, so after
 * one successful check without posts the server is not asked again.
 */
package com.meldano.service.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldano.model.Book;
import com.meldano.model.ForumPost;
import com.meldano.model.Result;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IForumService;
import com.meldano.service.IMLService;
import com.meldano.util.MLUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ForumService extends NetworkService implements IForumService {

    /**
     * Built lazily by getStorage() and holds the two Keys values.
     */
    private SharedPreferenceService mSharedPreferenceService;

    public ForumService(Context context) {
        super(context);
    }

    @Override
    public IForumService getThreads(int id, IMLService.Callback<List<ForumPost>> callback) {

        enqueue(getService(IApi.class).getThreads(id), new DefaultCallback<>(callback));
        return this;
    }

    @Override
    public IForumService getThread(int threadId, int subjectId, IMLService.Callback<ForumPost> callback) {

        // The interface takes the subject id first, so the two ids swap places here to fill
        // /task/{subjectId}/forum/{threadId}.
        enqueue(getService(IApi.class).getThread(subjectId, threadId), new DefaultCallback<>(callback));
        return this;
    }

    @Override
    public IForumService getUserThreads(final IMLService.Callback<List<ForumPost>> c) {

        // Both values come from settings and go out as the email and who query parameters.
        String email = getSettings().getEmail();
        String who = getSettings().getUniqueDeviceId();

        enqueue(getService(IApi.class).getUserThreads(email, who), new IDefaultCallback<List<ForumPost>>() {
            @Override
            public void done(List<ForumPost> result) {

                // The check time is written before the callback, even for an empty list, which is
                // what stops hasMadeAnyPost from asking again.
                updateLastPostCheckTime();
                c.done(result);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public IForumService getLatestPostsInBook(ForumBookCallback callback) {

        Book book = getSettings().getBook();
        WikiCourseTrack wiki = getSettings().getBookWiki();

        // A missing book or course track wiki becomes -1, which the overload below then tests.
        return getLatestPostsInBook(
                        book != null ? book.getId() : -1,
                        wiki != null ? wiki.getId() : -1,
                        callback);
    }

    @Override
    public IForumService getLatestPostsInBook(int bookId, int courseBookId, ForumBookCallback callback) {

        // The request is skipped only when both ids are invalid; one valid id is enough to ask the
        // server.
        if (Book.isNotValidId(bookId) && Book.isNotValidId(courseBookId)) {
            callback.noBookChosen();
            return this;
        }

        enqueue(getService(IApi.class).getBookForum(bookId, courseBookId), new DefaultCallback<>(callback));
        return this;
    }

    @Override
    public IForumService post(int taskId, String title, final IMLService.Callback<Void> callback) {
        return post(
                taskId,
                title,
                getSettings().getUniqueDeviceId(),
                getSettings().getAlias(),
                getSettings().getEmail(),
                callback);
    }

    @Override
    public IForumService post(int taskId, String title, String who, String alias, String email, final IMLService.Callback<Void> c) {

        // Title and alias are URL-encoded here before they become form fields; email and device id
        // are sent as given.
        String encodedTitle = MLUtil.urlEncode(title);
        String encodedAlias = MLUtil.urlEncode(alias);
        String country = getSettings().getCountry();

        enqueue(getService(IApi.class).post(taskId, who, encodedAlias, email, encodedTitle, country), new IDefaultCallback<Result>() {
            @Override
            public void done(Result result) {

                // Any successful post counts, and the server's Result is not passed on; the caller
                // gets null.
                updateLastPostTime();
                c.done(null);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public IForumService reply(int threadId, int taskId, String text, final IMLService.Callback<Void> callback) {

        return reply(
                threadId,
                taskId,
                text,
                getSettings().getUniqueDeviceId(),
                getSettings().getAlias(),
                getSettings().getEmail(),
                callback);
    }

    @Override
    public IForumService reply(int threadId, int taskId, String text, String who, String alias, String email, final IMLService.Callback<Void> c) {

        // Same encoding as in post: text and alias are encoded, while email and who are sent as
        // given.
        String encodedText = MLUtil.urlEncode(text);
        String encodedAlias = MLUtil.urlEncode(alias);
        String country = getSettings().getCountry();

        enqueue(getService(IApi.class).reply(threadId, taskId, who, encodedAlias, email, encodedText, country), new IDefaultCallback<Result>() {
            @Override
            public void done(Result result) {

                updateLastPostTime();
                c.done(null);
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    @Override
    public IForumService hasMadeAnyPost(final IMLService.Callback<Boolean> c) {

        // Without an alias the user is treated as never having posted, with no storage or network
        // access.
        if (TextUtils.isEmpty(getSettings().getAlias())) {
            c.done(false);
            return this;
        }

        // A positive stored value means that a post, or a fetched post time, was recorded earlier.
        final int lastPostTime = getStorage().getInt(Keys.LAST_POST_TIME);
        if (lastPostTime > 0) {
            c.done(true);
            return this;
        }

        final int lastPostCheckTime = getStorage().getInt(Keys.LAST_POST_CHECK_TIME);
        if (lastPostCheckTime > 0) {
            // Already checked once before and no post was found, so do not check again
            c.done(false);
            return this;
        }

        // Reached only when neither time was recorded; on success the fetch itself writes the
        // check time.
        getUserThreads(new IMLService.Callback<List<ForumPost>>() {
            @Override
            public void done(List<ForumPost> result) {

                if (result.size() > 0) {
                    // The time of the list's last element is stored, and the answer is true for
                    // any non-empty list.
                    ForumPost lastPost = result.get(result.size() - 1);
                    // Narrowed to int to match the int values stored under the same key by
                    // updateLastPostTime.
                    getStorage().put(Keys.LAST_POST_TIME, (int) lastPost.getTime());
                    c.done(true);
                } else {
                    c.done(false);
                }
            }

            @Override
            public void fail(Throwable e) {
                c.fail(e);
            }
        });

        return this;
    }

    private void updateLastPostTime() {

        // In seconds, as the posts give their time, so that it fits in an int.
        getStorage().put(Keys.LAST_POST_TIME, (int) (System.currentTimeMillis() / 1000));
    }

    private void updateLastPostCheckTime() {

        // Seconds since the epoch, like the post time; any positive value blocks further checks in
        // hasMadeAnyPost.
        getStorage().put(Keys.LAST_POST_CHECK_TIME, (int) (System.currentTimeMillis() / 1000));
    }

    private SharedPreferenceService getStorage() {

        if (mSharedPreferenceService == null) {
            mSharedPreferenceService = new SharedPreferenceService(getContext());
        }

        return mSharedPreferenceService;
    }

    interface IApi {
        @GET("/solution/{subjectId}/forum")
        Call<List<ForumPost>> getThreads(@Path("subjectId") int subjectId);

        @GET("/task/{subjectId}/forum/{threadId}")
        Call<ForumPost> getThread(@Path("subjectId") int subjectId, @Path("threadId") int threadId);

        @GET("/forum/user")
        Call<List<ForumPost>> getUserThreads(@Query("email") String email, @Query("who") String who);

        /**
         * Both ids are sent together, and either may be -1 when only one of book and wiki is
         * known.
         */
        @GET("/forum/books")
        Call<List<ForumPost>> getBookForum(@Query("bookId") int bookId, @Query("wikiBookId") int courseBookId);

        @FormUrlEncoded
        @POST("/solution/{subjectId}/forum")
        Call<Result> post(@Path("subjectId") int subjectId, @Field("who") String who, @Field("alias") String alias,
                          @Field("email") String email, @Field("comment") String comment, @Field("country") String country);

        @FormUrlEncoded
        @POST("/task/{subjectId}/forum/{forumId}")
        Call<Result> reply(@Path("forumId") int forumId, @Path("subjectId") int subjectId,
                           @Field("who") String who, @Field("alias") String alias,
                           @Field("email") String email, @Field("comment") String comment, @Field("country") String country);
    }

    /**
     * Storage keys shared by the two write helpers and hasMadeAnyPost.
     */
    private class Keys {
        private static final String LAST_POST_TIME = "last-post-time";
        private static final String LAST_POST_CHECK_TIME = "last-post-check-time";
    }
}
