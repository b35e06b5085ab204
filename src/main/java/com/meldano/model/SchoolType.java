/*
 * School category with a name and a school count; the id-and-name constructor leaves the count at
 * 0.
 */
package com.meldano.model;

public class SchoolType extends Model {
    protected int numberOfSchools;
    protected String name;

    public SchoolType() {
        super();
    }

    public SchoolType(int id, String name) {
        super(id);
        this.name = name;
    }

    public int getNumberOfSchools() {
        return numberOfSchools;
    }

    public String getName() {
        return name;
    }


}
