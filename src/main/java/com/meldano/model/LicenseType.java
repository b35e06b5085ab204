/*
 * License category whose Type is worked out from its name on first request and then cached. UNSET
 * marks a type not yet computed. getType replaces it with a mapped value or UNKNOWN, so later
 * calls return the cache without matching again.
 */
package com.meldano.model;

import com.google.gson.annotations.Expose;

public class LicenseType extends Model {
    public LicenseType() {
        super();
    }

    public LicenseType(String name) {
        super();
        this.name = name;
    }

    public enum Type {
        UNKNOWN,
        UNSET,
        WOOCOMMERCE,
        SCHOOL,
        IAP
    }

    protected String name;
    @Expose private Type mType = Type.UNSET;

    public String getName() {
        return name;
    }

    /**
     * Matching ignores case. Five names map to three types, and a null or unmatched name gives
     * UNKNOWN. After one call mType is never UNSET again.
     */
    public Type getType() {
        if(mType != Type.UNSET) {
            return mType;
        }

        if("Meldano.se".equalsIgnoreCase(name)) {
            mType = Type.WOOCOMMERCE;
        } else if("Woocommerce".equalsIgnoreCase(name)) {
            mType = Type.WOOCOMMERCE;
        } else if("School".equalsIgnoreCase(name)) {
            mType = Type.SCHOOL;
        } else if("App Store".equalsIgnoreCase(name)) {
            mType = Type.IAP;
        } else if("IAP".equalsIgnoreCase(name)) {
            mType = Type.IAP;
        } else {
            mType = Type.UNKNOWN;
        }

        return mType;
    }
}
