package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meldano.ui.base.MLActivity;
import com.meldano.ui.base.MLFragment;
import com.meldano.ui.util.ViewPagerAdapter;

/**
 * The landing screen that MainActivity opens after the account check: tabs with the book home, the
 * wiki carousel, chat, forum, search, bookmarks and history pages.
 */
public class LandingActivity extends MLActivity {

    private ViewPager mViewPager;
    private LandingSearch mLandingSearch;
    private int mSearchPosition;

    @Override
    protected void setupFragments(Bundle savedInstanceState) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mLandingSearch = new LandingSearch();
        adapter.addFragment(new LandingBooks(), getString(R.string.LabelTabBooks));
        adapter.addFragment(new LandingWiki(), getString(R.string.LabelTabWiki));
        adapter.addFragment(new LandingChat(), getString(R.string.LabelTitleChat));
        adapter.addFragment(new LandingForum(), getString(R.string.LabelTitleForum));
        mSearchPosition = adapter.getCount();
        adapter.addFragment(mLandingSearch, getString(R.string.LabelTabSearch));
        adapter.addFragment(new LandingBookmark(), getString(R.string.LabelTabBookmarks));
        adapter.addFragment(new LandingHistory(), getString(R.string.LabelTabHistory));

        mViewPager = (ViewPager) findViewById(R.id.content_main_viewpager);
        mViewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.content_main_tabs)).setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.landing_menu_search);
        if (item != null) {
            // Searching shows the search page, where the results are listed.
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    mViewPager.setCurrentItem(mSearchPosition);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    return true;
                }
            });
            mLandingSearch.setSearchView((SearchView) item.getActionView());
        }
        return shown;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the first page that reports them consumed, as MLFragmentContainer does.
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof MLFragment && ((MLFragment) fragment).onActivityResultFragment(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean onSystemBack() {
        // The splash lies below this screen and would open it again, so Back at the root asks to
        // quit the app instead.
        if (super.onSystemBack()) {
            showExitAppConfirmDialog();
        }
        return false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.landing;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.landing_menu;
    }
}
