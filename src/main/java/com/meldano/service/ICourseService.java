/*
 * Loads courses, a course's books by string id and one book by int id, each through a callback;
 * these methods return void, so calls cannot be chained.
 */
package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.Book;
import com.meldano.model.Course;

import java.util.List;

/**
 * A course service.
 */
public interface ICourseService extends IMLService
{
    void getCourses(@NonNull Callback<List<Course>> cb);

    void getCourse(String courseId, @NonNull Callback<List<Book>> cb);

    void getBook(int id, @NonNull Callback<Book> cb);
}
