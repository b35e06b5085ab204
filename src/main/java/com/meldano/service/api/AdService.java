/*
 * Decides on each request whether an ad is due and hands back the next ad from a campaign that is
 * fetched once per process and then kept in a static field. getNextAd skips premium users and then
 * asks getCampaign, which answers from the stored campaign or fetches one for the stored country.
 * A per-instance counter spaces the ads by the campaign interval. It is reset to the campaign's
 * initial value after a fetch and after each shown ad. The caller hears back through done, skip or
 * fail.
 */
package com.meldano.service.api;

import android.content.Context;

import com.meldano.model.ad.Ad;
import com.meldano.model.ad.AdCampaign;
import com.meldano.service.IAdService;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Service for managing advertising.
 */
public class AdService extends NetworkService implements IAdService {

    protected static final String TAG = AdService.class.getName();

    /**
     * The advertising campaign.
     */
    private static AdCampaign campaign;

    /**
     * The counter used when calculating advertising frequency.
     */
    private int counter = 0;

    /**
     * Creates a new {@code AdService} object that is a part of the specified
     * context.
     *
     * @param context the context.
     */
    public AdService(Context context) {
        super(context);
    }

    @Override
    public IAdService getNextAd(final GetNextAd callback) {
        // Premium users skip before the campaign lookup, so their requests neither fetch nor
        // advance the counter.
        if (getSettings().isAppPremium()) {
            callback.skip();
            return this;
        }
        getCampaign(new IDefaultCallback<AdCampaign>() {
            @Override
            public void done(AdCampaign campaign) {
                // A null campaign comes from an empty fetch, and a campaign without ads also
                // skips; neither case touches the counter.
                if (campaign == null || !campaign.hasAd()) {
                    callback.skip();
                    return;
                }
                final int interval = campaign.getInterval();
                // Example: with initial 0 and interval 3, the first three calls give skip, skip,
                // ad, and the counter then restarts at 0, so every third call shows an ad. With
                // initial 2, the very next call shows one.
                counter++;
                if (counter >= interval) {
                    counter = campaign.getInitial();
                    final Ad ad = campaign.getNextAd();
                    ad.setTime(campaign.getTime());
                    callback.done(ad);
                } else {
                    callback.skip();
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });
        return this;
    }

    private void getCampaign(final IDefaultCallback<AdCampaign> callback) {
        // Once set, the static campaign is shared by every instance and no further fetch is made.
        if (campaign != null) {
            callback.done(campaign);
            return;
        }
        final String country = getSettings().getCountry();
        final Call<List<AdCampaign>> call = getService(IApi.class).getCampaign(country);
        enqueue(call, new IDefaultCallback<List<AdCampaign>>() {
            @Override
            public void done(List<AdCampaign> campaigns) {
                // Only the first campaign in the list is kept, and the counter starts from its
                // initial value so spacing begins fresh after a fetch.
                if (!campaigns.isEmpty()) {
                    campaign = campaigns.get(0);
                    counter = campaign.getInitial();
                    callback.done(campaign);
                } else {
                    // An empty list stores a new AdCampaign so later calls stop fetching, while
                    // this call reports null and getNextAd skips.
                    campaign = new AdCampaign();
                    callback.done(null);
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });
    }

    /**
     * Api endpoints for advertising.
     */
    interface IApi {

        @GET("/ad/campaign")
        Call<List<AdCampaign>> getCampaign(@Query("country") String country);
    }
}
