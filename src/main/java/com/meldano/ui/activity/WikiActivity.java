/*
 * Shows a wiki article in a fragment container, building it from an incoming link, a saved state
 * or retry extras. setupFragments reads the article's identity from the Intent's URI path, and may
 * pick a country- and language-specific WikiService from the host. getArticle then resolves it in
 * a fixed order: an existing article object, then a title lookup, then a numeric ID, then a bare
 * URL. Once an article arrives, onArticleReady either builds a tab bar and ViewPager of web
 * fragments for its navigation subjects, or hands the single article to the base container. The
 * article fields are shared by the save and restore code, getCustomTitle and the callbacks, and
 * dialog answers are routed back through onActivityResult by request code.
 */
package com.meldano.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meldano.AccountLoginLanding;
import com.meldano.AccountOverview;
import com.meldano.AccountWizard;
import com.meldano.R;
import com.meldano.WikiFragment;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wordpress.WP_User;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.service.IWikiService;
import com.meldano.service.api.WikiService;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.ui.util.ViewPagerAdapter;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.io.Serializable;
import java.util.List;

public class WikiActivity extends MLFragmentContainer {

    /**
     * Bundle keys used both in the saved instance state and in the bundles passed to getArticle;
     * KEY_PARAM_ARTICLE also carries the article into the base container's setupFragments.
     */
    public static final String KEY_PARAM_ID = "pageid";
    public static final String KEY_PARAM_TITLE = "title";
    public static final String KEY_PARAM_TITLE_DISPLAY = "displayTitle";
    public static final String KEY_PARAM_URL = "url";
    public static final String KEY_PARAM_ARTICLE = "article";

    /**
     * All five fields are written, but on restore a stored WikiArticle wins, so the separate ID,
     * title and URL values are only read when no article object was saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Numeric ID of article
        outState.putInt(KEY_PARAM_ID, mArticleId);
        // Title of article, "namespace:title" or just "title" in normal topics
        outState.putString(KEY_PARAM_TITLE, mArticleTitle);
        // displayTitle of article
        outState.putString(KEY_PARAM_TITLE_DISPLAY, mArticleDisplayTitle);
        // URL of actual web content
        outState.putString(KEY_PARAM_URL, mArticleUrl);
        // Existing article object
        outState.putSerializable(KEY_PARAM_ARTICLE, mArticle);

        super.onSaveInstanceState(outState);
    }

    /**
     * The URI title is written into the bundle and then read back by the same restore branch as a
     * saved state, so links and recreated activities share one path into getArticle.
     */
    @Override
    protected void setupFragments(Bundle savedInstanceState) {
        String articleTitle = null;

        // Params may come from the Intent's URI. The article is looked up by "namespace:title"
        // (or just "title"), then by ID number, and as a last resort the URL is passed on directly.

        Intent intent;
        Uri uri = null;

        if ((intent = getIntent()) != null) {
            uri = intent.getData();
        }

        if (uri != null) {
            List<String> paths = uri.getPathSegments();

            // URIs with fewer than two path segments are ignored, so the activity falls back to
            // whatever saved state exists.
            if (paths != null && paths.size() > 1) {

                // A four-segment path with "kb" as the second segment becomes "namespace:title",
                // e.g. segments [x, kb, Help, Page] give "Help:Page"; any other path uses its last
                // segment, e.g. [wiki, Page] gives "Page".
                if (paths.size() == 4 && "kb".equals(paths.get(1))) {
                    //noinspection ConstantConditions
                    articleTitle = paths.get(2) + ":" + paths.get(paths.size() - 1);
                }

                else {
                    //noinspection ConstantConditions
                    articleTitle = paths.get(paths.size() - 1);
                }

                // A bundle is created so the title can be stored, but a saved WikiArticle already
                // in an existing bundle still takes precedence over this title at the restore
                // step.
                if (savedInstanceState == null) {
                    savedInstanceState = new Bundle();
                }

                // Special pages are never fetched. The title is lowercased, its underscores are
                // removed and it is URL-decoded so percent-encoded letters match the literal
                // prefixes, e.g. "Special:Choose_Course" becomes "special:choosecourse" and opens
                // AccountWizard. Any other special page navigates up, and the activity finishes
                // before any fragment is set up.
                if (articleTitle.toLowerCase().startsWith("special:")) {

                    String articleSlug = MLUtil.urlDecode(articleTitle.toLowerCase().replaceAll("_", ""));

                    // Do same for Swedish title
                    if (articleSlug.startsWith("special:choosecourse") || articleSlug.startsWith("special:väljkurs")) {
                        getNav().navigateTo(AccountWizard.class);

                    } else {
                        getNav().navigateUp(this);
                    }

                    supportFinishAfterTransition();
                    return;
                }

                savedInstanceState.putString(KEY_PARAM_TITLE, articleTitle);
                setBackNavigationOnUp(false);

                // The host chooses the service locale before any lookup, because getApi caches
                // whatever is in mWikiService. For any other host the field stays null and getApi
                // falls back to Injecter.wiki().
                if ("meldano.se".equals(uri.getHost())) {

                    WikiService wikiService = new WikiService();
                    wikiService.setCountryCode("se");
                    wikiService.setLanguageCode("sv");
                    mWikiService = wikiService;

                }

                else if ("meldano.com".equals(uri.getHost())) {

                    WikiService wikiService = new WikiService();
                    wikiService.setCountryCode("us");
                    wikiService.setLanguageCode("en");
                    mWikiService = wikiService;

                }

            }

        }

        if (savedInstanceState != null) {

            // The instanceof check also rejects null, so a missing article falls through to the
            // separate fields. The ID defaults to -1, which fails every "> 0" test in getArticle.
            Serializable articleOrExercise = savedInstanceState.getSerializable(KEY_PARAM_ARTICLE);

            if (articleOrExercise instanceof WikiArticle) {
                mArticle = (WikiArticle) articleOrExercise;
            }

            else {
                mArticleUrl = savedInstanceState.getString(KEY_PARAM_URL, null);
                mArticleId = savedInstanceState.getInt(KEY_PARAM_ID , -1);
                mArticleTitle = savedInstanceState.getString(KEY_PARAM_TITLE, null);
                mArticleDisplayTitle = savedInstanceState.getString(KEY_PARAM_TITLE_DISPLAY, null);
            }

            // getArticle returns false only when it has already set up the base container with the
            // bundle; in that case the base is set up here a second time with no bundle.
            if (!getArticle(savedInstanceState)) {
                super.setupFragments(null);
            }

        } else {
            super.setupFragments(null);
        }

    }

    /**
     * Sets the loading state first; onArticleReady and onArticleFailed clear it. Returns true when
     * the article was shown or an asynchronous lookup started. On the URL path the bundle must be
     * non-null, since the placeholder article is put into it.
     */
    private boolean getArticle(final Bundle savedInstanceState) {
        setLoadingState(true);

        if (mArticle != null) {
            onArticleReady(mArticle);

            return true;

        } else {

            final String articleTitle = mArticleTitle;

            if (!TextUtils.isEmpty(articleTitle)) {
                // This anonymous ArticleCallback overrides only fail, so a successful title lookup
                // still stores the article and calls onArticleReady through the inherited done.
                getArticle(articleTitle, new ArticleCallback() {
                    @Override
                    public void fail(Throwable error) {
                        // Presume title didn't exist, attempt again, with ID
                        if (mArticleId > 0) {
                            // The ID retry uses a plain ArticleCallback, so if it fails as well
                            // the error goes straight to onArticleFailed and nothing further is
                            // tried.
                            getArticle(mArticleId, new ArticleCallback());

                        } else {
                            onArticleFailed(error);
                        }
                    }
                });

                return true;

            } else if (mArticleId > 0) {
                getArticle(mArticleId, new ArticleCallback());
                return true;

            } else if (!TextUtils.isEmpty(mArticleUrl)) {
                // The placeholder holds only the URL, and the base container receives it under the
                // same key as a fetched article.
                WikiArticle dummyArticle = new WikiArticle();
                dummyArticle.setUrl(mArticleUrl);
                savedInstanceState.putSerializable(KEY_PARAM_ARTICLE, dummyArticle);
                super.setupFragments(savedInstanceState);
                return false;
            }
        }

        super.setupFragments(savedInstanceState);

        return false;
    }

    @Override
    protected boolean allowFragmentsTopBarControl() {
        return false;
    }

    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_container;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.wikiactivity_menu;
    }

    /**
     * Created on first use and cached, so every menu callback shares one account service.
     */
    protected IAccountService getAccountService() {
        if (mWordpressService == null) {
            mWordpressService = Injecter.account(getContext());
        }

        return mWordpressService;
    }

    /**
     * Both overloads go through getApi, so a host-specific service chosen in setupFragments is
     * also used for the ID fallback.
     */
    private void getArticle(String title, ArticleCallback callback) {
        getApi().getArticle(title, callback);
    }

    private void getArticle(int id, ArticleCallback callback) {
        getApi().getArticle(id, callback);
    }

    /**
     * Set only when onArticleReady builds tabs; while it is null, back and up navigation use the
     * base behaviour.
     */
    private ViewPager mViewPager;

    /**
     * If wiki has subjects attached, generate tabs
     *
     * @param article  WikiArticle object to parse.
     */
    protected void onArticleReady(WikiArticle article) {
        // If the layout lacks the viewpager or tabs view, the method only clears the loading state
        // and adds no fragments. Without navigation, the article goes to the base container under
        // KEY_PARAM_ARTICLE.
        updateTitle();

        if (article.hasNavigation()) {

            ViewPager viewPager;
            TabLayout tabs;

            if (   (viewPager = findViewById(R.id.viewpager)) == null
                || (tabs = findViewById(R.id.tabs)) == null) {
                setLoadingState(false);
                return;
            }

            // Fixed, fill-width tabs are the default; the subject count can switch them to
            // scrollable below.
            tabs.setTabGravity(TabLayout.GRAVITY_FILL);
            tabs.setTabMode(TabLayout.MODE_FIXED);

            mViewPager = viewPager;

            // Load the web content of the page following the selected one
            final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
            final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Fetches the page after the selected one, e.g. selecting tab 0 preloads tab
                    // 1. The selected page itself was marked with setLoadWhenVisible when it was
                    // added.
                    Fragment fragment = adapter.getItem(position + 1);

                    if (fragment instanceof MLFragmentWeb) {
                        ((MLFragmentWeb) fragment).loadUrlIfNotLoaded();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            };

            viewPager.addOnPageChangeListener(onPageChangeListener);

            List<WikiArticle> subjects = article.getNavigation();

            // Many subjects don't fit as fixed tabs, so make them scrollable
            if (subjects.size() > 3) {
                tabs.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            }

            // Each subject supplies its own fragment bundle. getFragment fills in WikiFragment (or
            // a subclass's default) when the bundle names no class, and each tab is labelled with
            // the subject's display title.
            for (WikiArticle subject : subjects) {
                Bundle fragmentBundle = subject.getNavigationBundle();
                fragmentBundle.putBoolean(MLFragmentWeb.FIELD_ALLOW_NESTED_SCROLLING, true);
                Fragment fragment = getFragment(fragmentBundle);
                fragment.setRetainInstance(true);

                if (fragment instanceof MLFragmentWeb) {
                    ((MLFragmentWeb) fragment).setLoadWhenVisible();
                }

                adapter.addFragment(fragment, subject.getDisplayTitle());
            }

            viewPager.setAdapter(adapter);

            // Keep up to 5 pages in memory
            viewPager.setOffscreenPageLimit(5);

            // Attach the tabs to the pager
            tabs.setupWithViewPager(viewPager);

            // Trigger the page change listener for the initial page once the pager is ready
            // The listener does not fire for the page shown first. Posting the call also lets the
            // pager finish setting up the adapter before getCurrentItem is read.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    onPageChangeListener.onPageSelected(viewPager.getCurrentItem());
                }
            });

            viewPager.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_PARAM_ARTICLE, article);
            super.setupFragments(bundle);
        }
        setLoadingState(false);
    }

    /**
     * Clears the loading state and offers a retry dialog. onActivityResult handles RC_DIALOG_RETRY
     * by looking up the article again with the returned extras, or by closing the activity.
     */
    protected void onArticleFailed(Throwable error) {
        setLoadingState(false);
        MLDialogHelper.getRetryDialog(this, error.getLocalizedMessage()).show();
    }

    /**
     * Hook read by getCustomTitle; a subclass returns false to keep the base container's title.
     */
    protected boolean useArticleTitleAsCustomTitle() {
        return true;
    }

    /**
     * Only fills in the class name when it is absent, so a subclass that sets its own default
     * before calling super keeps it.
     */
    @Override
    protected Fragment getFragment(Bundle fragmentBundle) {
        if (!fragmentBundle.containsKey(KEY_PARAM_FRAGMENT_NAME)) {
            fragmentBundle.putString(KEY_PARAM_FRAGMENT_NAME, WikiFragment.class.getName());
        }

        return super.getFragment(fragmentBundle);
    }

    @Override
    protected String getCustomTitle() {

        // Precedence is the saved display title, then the loaded article, then the raw
        // "namespace:title"; if none is set, or the hook is off, the base title is used.
        if (useArticleTitleAsCustomTitle()) {

            if (mArticleDisplayTitle != null) {
                return WikiArticle.getDisplayTitle(mArticleDisplayTitle);
            }

            else if (mArticle != null) {
                return mArticle.getDisplayTitle();
            }

            else if (mArticleTitle != null) {
                return WikiArticle.getDisplayTitle(mArticleTitle);
            }
        }

        return super.getCustomTitle();
    }

    private IWikiService mWikiService;

    /**
     * Lazily falls back to the injected default service unless setupFragments already chose one by
     * host.
     */
    protected IWikiService getApi() {
        if (mWikiService == null) {
            mWikiService = Injecter.wiki();
        }

        return mWikiService;
    }

    @Override
    public boolean onOptionsItemSelected(int itemId) {

        if (itemId == R.id.menu_account_overview) {
            return getNav().navigateTo(AccountOverview.class);
        }

        else if (itemId == R.id.wikiactivity_menu_account_overview) {

            // This branch does not return, so after starting the login check the item is also
            // passed to the base handler. A failed login check shows nothing.
            getAccountService().isLoggedIn(new IMLService.Callback2<Boolean, Throwable>() {

                @Override
                public void done(Boolean loggedIn, Throwable error) {

                    if (loggedIn) {
                        getAccountService().getUser(new IMLService.Callback<WP_User>() {
                            @Override
                            public void done(WP_User user) {
                                if (user != null) {

                                    // Premium status comes from the local settings, not from the
                                    // fetched user; only non-premium users get the activate button
                                    // under request code 1305.
                                    boolean userHasPaid = getSettings().isAppPremium();
                                    String message = String.format(
                                        getString(R.string.MessageMyAccount),
                                        user.getLogin(),
                                        getString(userHasPaid ? R.string.LabelHasPremium : R.string.LabelHasPremiumNot)
                                    );

                                    if (userHasPaid) {
                                        new MLDialogHelper(getActivity())
                                            .setBinaryChoice()
                                            .setMessage(message)
                                            .setTitle(R.string.LabelTitleMyAccount)
                                            .setButtonText(R.string.ButtonLabelClose, 0)
                                            .show();
                                    } else {
                                        new MLDialogHelper(getActivity())
                                            .setBinaryChoice()
                                            .setMessage(message)
                                            .setTitle(R.string.LabelTitleMyAccount)
                                            .setButtonText(R.string.ButtonLabelClose, 0)
                                            .setButtonText(R.string.LabelTitleActivate, 1)
                                            .setRequestCode(1305)
                                            .show();
                                    }
                                }

                            }

                            @Override
                            public void fail(Throwable error) {
                                // Just show the error message
                                MLUtil.showMessageDialog(getContext(), error.getLocalizedMessage());
                            }
                        });
                    } else {
                        // Prompt for logging in
                        new MLDialogHelper(getActivity())
                            .setBinaryChoice()
                            .setMessage(R.string.LabelTitleNoAccountMessage)
                            .setTitle(R.string.LabelTitleNoMyAccount)
                            .setButtonText(R.string.ButtonLabelClose, 0)
                            .setButtonText(R.string.LabelTitleNoAccount, 1)
                            .setRequestCode(1306)
                            .show();
                    }

                }

                @Override
                public void fail(Throwable error) {}
            });

        }

        else if (itemId == R.id.wikiactivity_menu_logout) {
            // Choosing "Log out" returns request code 1300, which logs out in onActivityResult.
            return new MLDialogHelper(getActivity())
                .setBinaryChoice()
                .setMessage(R.string.MessageLogoutQuestion)
                .setButtonText(R.string.ButtonLabelCancel, 0)
                .setButtonText(R.string.MenuLogout, 1)
                .setRequestCode(1300)
                .show();
        }

        return super.onOptionsItemSelected(itemId);
    }

    /**
     * Stores the fetched article in mArticle before showing it, so getCustomTitle and
     * onSaveInstanceState see it; every failure goes to onArticleFailed.
     */
    private class ArticleCallback implements IMLService.Callback<WikiArticle> {
        @Override
        public void done(WikiArticle article) {
            mArticle = article;
            onArticleReady(mArticle);
        }

        @Override
        public void fail(Throwable error) {
            onArticleFailed(error);
        }
    }

    protected WikiArticle mArticle;
    private String mArticleTitle;
    private String mArticleDisplayTitle;
    private String mArticleUrl;
    /**
     * Stays 0 unless restored or passed in, and lookups by ID only run when it is above 0.
     */
    private int mArticleId;

    private IAccountService mWordpressService;

    /**
     * On any tab but the first, back jumps to tab 0 instead of leaving; only from tab 0, or
     * without tabs, does the base back handling run.
     */
    @Override
    protected boolean onSystemBack() {

        // If ViewPager is active and not on Theory page, simply return to first page
        if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
            return false;
        }

        return super.onSystemBack();
    }

    /**
     * Applies the same first-tab rule to the title bar's up button.
     */
    @Override
    protected boolean onNavigateUpSelected() {

        // If ViewPager is active and not on Theory page, simply return to first page
        if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
            return true;
        }

        return super.onNavigateUpSelected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For RC_DIALOG_RETRY, result 1 carries extras that are run through the same lookup as a saved state.
        // Any other result closes the activity.
        if (requestCode == MLDialogHelper.RC_DIALOG_RETRY) {
            if (resultCode == 1) {
                Bundle extras = data.getExtras();
                getArticle(extras);

            } else {
                getActivity().supportFinishAfterTransition();
            }
        }

        else if (requestCode == 1300) {
            if (resultCode == 1) {
                showProgressModal();
                getAccountService().logout(new IMLService.Callback<Void>() {
                    @Override
                    public void done(Void object) {
                        getNav().navigateTo(AccountLoginLanding.class);
                    }

                    @Override
                    public void fail(Throwable error) {
                        showProgressModal(false);
                        MLUtil.showMessageDialog(getContext(), error.getLocalizedMessage());
                    }
                });
            }
        }

        else if (requestCode == 1305) {
            if (resultCode == 1) {
                getNav().navigateToSales();
            }
        }

        else if (requestCode == 1306) {
            if (resultCode == 1) {
                getNav().navigateTo(AccountLoginLanding.class);
            }
        }
    }
}
