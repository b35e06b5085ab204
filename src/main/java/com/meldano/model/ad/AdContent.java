/*
 * Model holding a single advertisement content URL, exposed only through a read-only getter.
 */
package com.meldano.model.ad;

import com.meldano.model.Model;

public class AdContent extends Model {
    private String url;

    public AdContent() {
        super(PLACEHOLDER_ID);
    }

    public String getUrl() {
        return url;
    }
}
