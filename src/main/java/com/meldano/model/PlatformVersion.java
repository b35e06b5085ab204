/*
 * Describes a released app version and compares its build number with the installed version code.
 */
package com.meldano.model;

import android.content.Context;

import com.meldano.util.MLUtil;

public class PlatformVersion extends Model {
    private String name;
    private String build;
    private boolean latest;

    public boolean isNewerThanCurrentVersion(Context context) {
        int currentBuild = MLUtil.getVersionCode(context);
        try {
            // A null or non-numeric build throws and yields false. E.g. installed code 40 and
            // build "41" gives true.
            return currentBuild < Integer.parseInt(this.build);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLatest() {
        return latest;
    }

    public String getName() {
        return name;
    }
}
