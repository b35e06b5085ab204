/*
 * Fetches school types per country and schools per school type from the server. Both are kept in
 * static SparseArray caches that every instance shares for the life of the process. A cached entry
 * answers the callback at once without a request; otherwise the fetched list is stored first and
 * then passed on. School lists always start with a placeholder for an unknown school, and failures
 * are wrapped in MLException carrying the fetch-failed message.
 */
package com.meldano.service.api;

import android.content.Context;
import android.util.SparseArray;

import com.meldano.R;
import com.meldano.exception.MLException;
import com.meldano.model.School;
import com.meldano.model.SchoolType;
import com.meldano.service.IMLService;
import com.meldano.service.ISchoolService;
import com.meldano.service.ISettingsService;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class SchoolService extends NetworkService implements ISchoolService {
    private ISettingsService mSettings;
    /**
     * Keyed by school type id; it holds only non-empty server lists, without the placeholder.
     */
    private static SparseArray<List<School>> mCacheSchools;
    private static SparseArray<List<SchoolType>> mCacheSchoolTypes;

    public SchoolService(Context context) {
        super(context);
    }

    /***************************************
     * Public Interface
     ***************************************/

    public ISchoolService getSchools(final IMLService.Callback<List<SchoolType>> callback) {
        // Each country's school types are kept under the country code's hash code.
        final String country = getSettings().getCountry();
        if (getCacheSchoolTypes().get(country.hashCode()) != null) {
            callback.done(getCacheSchoolTypes().get(country.hashCode()));
            return this;
        }

        // Unlike school lists, an empty school-type list is cached too, so later calls get it
        // without a request.
        enqueue(getService(IApi.class).getSchools(country), new IDefaultCallback<List<SchoolType>>() {
            @Override
            public void done(List<SchoolType> schoolTypes) {
                // Stored under the key that the cache check reads back.
                getCacheSchoolTypes().append(country.hashCode(), schoolTypes);
                callback.done(schoolTypes);
            }

            @Override
            public void fail(Throwable t) {
                callback.fail(new MLException(t).setResId(R.string.MessageFailedToFetchSchools));
            }
        });

        return this;
    }

    /**
     * Builds a new list on each call, so callers can change it without touching the cache.
     * Example: with three cached schools for type 4, the callback gets four entries, with the
     * unknown placeholder first.
     */
    public ISchoolService getSchools(final int schoolTypeId, final IMLService.Callback<List<School>> callback) {
        final List<School> schools = new ArrayList<>();
        schools.add(getSchoolUnknown());

        List<School> schoolsPrefetch = getCacheSchools().get(schoolTypeId);
        if (schoolsPrefetch != null) {
            schools.addAll(schoolsPrefetch);
            callback.done(schools);
            return this;
        }

        // The country is only a query parameter; the cache key is the type id alone, so a cached
        // list is reused whatever the current country is.
        String country = getSettings().getCountry();
        enqueue(getService(IApi.class).getSchools(schoolTypeId, country), new IDefaultCallback<List<School>>() {
            @Override
            public void done(List<School> schoolsFetched) {
                // Cached before the placeholder is added to it, so the cache never holds the
                // placeholder.
                cacheSchools(schoolTypeId, schoolsFetched);
                schools.addAll(schoolsFetched);
                callback.done(schools);
            }

            @Override
            public void fail(Throwable t) {
                callback.fail(new MLException(t).setResId(R.string.MessageFailedToFetchSchools));
            }
        });

        return this;
    }

    private School getSchoolUnknown() {
        // Built anew on each call from the localized label, with the SCHOOL_UNAVAILABLE_ID id.
        return new School(School.SCHOOL_UNAVAILABLE_ID, getContext().getString(R.string.LabelSchoolUnknown));
    }

    private static SparseArray<List<School>> getCacheSchools() {
        // Created on first use and kept for later calls from any instance.
        if (mCacheSchools == null) {
            mCacheSchools = new SparseArray<>();
        }

        return mCacheSchools;
    }

    private static SparseArray<List<SchoolType>> getCacheSchoolTypes() {
        if (mCacheSchoolTypes == null) {
            mCacheSchoolTypes = new SparseArray<>();
        }

        return mCacheSchoolTypes;
    }

    private void cacheSchools(int schoolTypeId, List<School> schools) {
        // Null or empty results are not cached, so the next call for that type asks the server
        // again.
        if (schools != null && !schools.isEmpty()) {
            getCacheSchools().append(schoolTypeId, schools);
        }
    }

    protected ISettingsService getSettings() {
        if (mSettings == null) {
            mSettings = Injecter.settings(getContext());
        }

        return mSettings;
    }

    /***************************************
     * Api Interface
     ***************************************/

    public interface IApi {
        /**
         * Both are GETs with the country as a query parameter; the second one also puts the type
         * id in the path.
         */
        @GET("/school")
        Call<List<SchoolType>> getSchools(@Query("country") String country);

        @GET("/school/{id}")
        Call<List<School>> getSchools(@Path("id") int schoolTypeId, @Query("country") String country);
    }
}
