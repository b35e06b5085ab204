/*
 * Loads courses and books from the server through NetworkService's enqueue, passing most results
 * straight to the caller via DefaultCallback.
 */
package com.meldano.service.api;

import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.service.ICourseService;
import com.meldano.service.IMLService;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class CourseService extends NetworkService implements ICourseService {

    @Override
    public void getCourses(IMLService.Callback<List<Course>> callback) {

        enqueue(getService(IApi.class).getCourses(), new DefaultCallback<>(callback));
    }

    @Override
    public void getCourse(String id, final IMLService.Callback<List<Book>> c) {

        // The course is requested with its course track property, and only its book list reaches
        // the caller; a failure is forwarded unchanged.
        enqueue(getService(IApi.class).getCourse(id), new IDefaultCallback<Course>() {
            @Override
            public void done(Course result) {

                c.done(result.getBooks());
            }

            @Override
            public void fail(Throwable e) {

                c.fail(e);
            }
        });
    }

    @Override
    public void getBook(int id, IMLService.Callback<Book> callback) {

        enqueue(getService(IApi.class).getBook(id), new DefaultCallback<>(callback));
    }

    public interface IApi {
        @GET("/course")
        Call<List<Course>> getCourses();

        @GET("/course/{id}?prop=courseTrack")
        Call<Course> getCourse(@Path("id") String id);

        /**
         * Book ids go into the path as ints, while course ids are strings.
         */
        @GET("/book/{id}")
        Call<Book> getBook(@Path("id") int id);
    }
}
