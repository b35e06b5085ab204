/*
 * Read-only view of a license: name, banner URL, maximum uses and an optional LicenseType.
 * getLicenseType returns null when no type is set, so check hasType first.
 */
package com.meldano.model;

public class License extends Model {
    private String name;
    private String banner;
    private int max_uses;
    protected LicenseType type;

    public License() {
        super();
    }

    public String getName() {
        return name;
    }

    public LicenseType getLicenseType() {
        return type;
    }

    public boolean hasType() {
        return type != null;
    }

    public String getBannerUrl() {
        return banner;
    }

    public int getMaxUses() {
        return max_uses;
    }
}
