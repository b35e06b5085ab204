/*
 * Lists school types, then the schools of one type chosen by its id; the two getSchools overloads
 * differ only in that id.
 */
package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.School;
import com.meldano.model.SchoolType;

import java.util.List;

/**
 * School service
 */
public interface ISchoolService extends IMLService
{
    ISchoolService getSchools(@NonNull Callback<List<SchoolType>> cb);

    ISchoolService getSchools(int schoolTypeID, @NonNull Callback<List<School>> cb);
}
