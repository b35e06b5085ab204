package com.meldano.service;

import com.meldano.model.IModel;
import com.meldano.model.IStorageBookmark;
import com.meldano.model.Model;
import com.meldano.model.Solution;

/**
 * An interface for analytics services
 */
public interface IAnalyticsService extends IMLService
{
    /**
     * Each event returns the service, so calls can be chained.
     */
    IAnalyticsService modelShown(IModel model);

    IAnalyticsService modelShown(IModel model, String action);

    IAnalyticsService bookChosen();

    IAnalyticsService bookUnchosen();

    IAnalyticsService schoolChosen();

    IAnalyticsService schoolUnchosen();

    IAnalyticsService report(Model model);

    IAnalyticsService forumPost(Solution solution);

    IAnalyticsService searchDone(String terms);

    IAnalyticsService searchMistaken(String terms);

    IAnalyticsService bookWikiTests();

    IAnalyticsService bookWikiButtonClicked(Solution solution);

    IAnalyticsService bookWikiTestButtonClicked(Solution solution);

    IAnalyticsService activated();

    IAnalyticsService deactivated();

    /**
     * Register, login and logout each take the user's email.
     */
    IAnalyticsService register(String email);

    IAnalyticsService login(String email);

    IAnalyticsService logout(String email);

    IAnalyticsService referralShared();

    IAnalyticsService favourite(IStorageBookmark bookmark);

    /**
     * The three ad events each take the ad id plus its title, so events for one ad can be
     * matched.
     */
    IAnalyticsService adShown(int adId, String title);

    IAnalyticsService adClicked(int adId, String title);

    IAnalyticsService adUpsellPressed(int adId, String title);
}
