package com.meldano.model.ad;

import com.meldano.model.Model;

import java.util.List;

/**
 * represents a set of advertisements, i.e. contains several banners.
 */
public class AdCampaign extends Model {
    /**
     * Ads in the order they are served by getNextAd.
     */
    protected List<Ad> items;
    protected int time;
    private int currentAdIndex = 0;
    private int slots;
    private int initial;

    public AdCampaign() {
        super(PLACEHOLDER_ID);
    }

    /**
     * slots and initial are fixed here; the no-argument constructor leaves both at 0.
     */
    public AdCampaign(int slots, int initial) {
        super(PLACEHOLDER_ID);
        this.slots = slots;
        this.initial = initial;
    }

    public boolean hasAd() {
        return items != null && items.size() > 0;
    }

    public int getInterval() {
        if (!hasAd()) {
            return 0;
        }
        // Rounded to the nearest whole number: 10 slots and 3 ads give 3, 10 and 4 give 3.
        return (int) ((double) getSlots() / getItems().size() + 0.5);
    }

    public List<Ad> getItems() {
        return items;
    }

    public void setItems(List<Ad> items) {
        this.items = items;
    }

    private int getSlots() {
        return slots;
    }

    public int getInitial() {
        return initial;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Returns an Ad contained in the campaign incrementally.
     * If no new Ads exist, Ads are returned from the beginning.
     * If there is no Ad, null is returned.
     * @return the ad
     */
    public Ad getNextAd() {
        if (!hasAd()) return null;
        // Also catches an index left past the end after setItems swapped in a shorter list.
        if (items.size() <= currentAdIndex) {
            currentAdIndex = 0;
        }
        Ad ad = items.get(currentAdIndex);
        currentAdIndex++;
        return ad;
    }

}
