package com.meldano.model.ad;

import com.meldano.model.Model;

import java.util.List;

/**
 * An advertisement of a campaign, shown for time milliseconds; it holds several contents (banners).
 */
public class Ad extends Model {
    /**
     * Contents in the order they are served by getNextContent.
     */
    protected List<AdContent> items;
    protected String name;
    protected int time;
    private int currentContentIndex = 0;

    public Ad() {
        super(PLACEHOLDER_ID);
    }

    public String getName() {
        return name;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Returns the contents in turn, starting again after the last; null when there is none.
     * @return the content
     */
    public AdContent getNextContent() {
        if (items == null || items.isEmpty()) return null;
        if (items.size() <= currentContentIndex) {
            currentContentIndex = 0;
        }
        return items.get(currentContentIndex++);
    }
}
