/*
 * Named school model, with a reserved id marking a school that is not available.
 */
package com.meldano.model;

public class School extends Model {
    protected static final String TAG = "com.meldano.model.School";
    /**
     * Integer.MAX_VALUE is positive, so isValidId still accepts such a school; use isUnknownSchool
     * to tell it apart.
     */
    public static final int SCHOOL_UNAVAILABLE_ID = Integer.MAX_VALUE;
    protected String name;

    public School() {
        super();
    }

    public School(int id, String name) {
        super(id);
        setName(name);
    }

    public String getName() {
        return name;
    }

    public boolean isUnknownSchool() {
        return getId() == SCHOOL_UNAVAILABLE_ID;
    }

    public void setName(String name) {
        this.name = name;
    }
}
