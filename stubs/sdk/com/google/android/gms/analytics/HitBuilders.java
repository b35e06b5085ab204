// Stand-in for Google Analytics v4's HitBuilders: builds the hit maps with the measurement
// protocol's parameter names.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each hit as a copied map of measurement-protocol keys; unlike Google Analytics, whose
 * builders share a HitBuilder base, only ScreenViewBuilder reads campaign parameters and neither
 * takes custom dimensions.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    public static class ScreenViewBuilder {
        private static final String[][] CAMPAIGN = {{"utm_source", "&cs"}, {"utm_medium", "&cm"},
                {"utm_campaign", "&cn"}, {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"gclid", "&gclid"}};
        private final Map<String, String> mHit = new HashMap<>();

        public ScreenViewBuilder() {
            mHit.put("&t", "screenview");
        }

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            for (String[] param : CAMPAIGN) {
                String value = uri.isHierarchical() ? uri.getQueryParameter(param[0]) : null;
                if (value != null) {
                    mHit.put(param[1], value);
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
