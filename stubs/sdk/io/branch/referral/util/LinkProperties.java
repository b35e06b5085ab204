// Stand-in for the Branch SDK's LinkProperties (io.branch.sdk.android:library): the feature and
// control parameters that the stand-in link carries.
package io.branch.referral.util;

import java.util.LinkedHashMap;

public class LinkProperties {
    private final LinkedHashMap<String, String> mControlParams = new LinkedHashMap<>();
    private String mFeature;

    public LinkProperties setFeature(String feature) {
        mFeature = feature;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        mControlParams.put(key, value);
        return this;
    }

    public String getFeature() {
        return mFeature;
    }

    public LinkedHashMap<String, String> getControlParams() {
        return mControlParams;
    }
}
