/*
 * Builds the search result tabs, creating a fresh fragment per page whose result type is chosen by
 * position, and tracks the attached fragments so callers can reach them by page. A pending search
 * text set through setInitStrSearch is handed to the next fragment created and then cleared, so
 * only one page receives it.
 */
package com.gartavio.core.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gartavio.core.community.fragment.child.SearchResultRenewalFragment;
import com.gartavio.core.helper.StringUtils;

public class SearchPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    private int tabCount;
    private String searchText;

    /**
     * Maps page position to the fragment currently attached; entries are added in instantiateItem
     * and removed in destroyItem.
     */
    SparseArray<SearchResultRenewalFragment> registeredFragments = new SparseArray<>();

    public SearchPagerAdapter(FragmentManager supportFragmentManager, int tabCount) {
        super(supportFragmentManager);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        SearchResultRenewalFragment searchResultRenewalFragment = new SearchResultRenewalFragment();
        // Positions 0 to 3 map to crew, user, tag and music; any other position falls back to
        // crew.
        switch (position) {
            case 0:
                searchResultRenewalFragment.setSearchResultType(SearchResultRenewalFragment.SearchResultType.CREW);
                break;
            case 1:
                searchResultRenewalFragment.setSearchResultType(SearchResultRenewalFragment.SearchResultType.USER);
                break;
            case 2:
                searchResultRenewalFragment.setSearchResultType(SearchResultRenewalFragment.SearchResultType.TAG);
                break;
            case 3:
                searchResultRenewalFragment.setSearchResultType(SearchResultRenewalFragment.SearchResultType.MUSIC);
                break;
            default:
                searchResultRenewalFragment.setSearchResultType(SearchResultRenewalFragment.SearchResultType.CREW);
                break;
        }

        // The text is consumed once: after the first new fragment takes it, searchText is set to
        // empty so pages created later start without it.
        if (!StringUtils.IsNullOrWhiteSpace(searchText)) {
            searchResultRenewalFragment.setInitStrSearch(searchText);
            searchText = "";
        }
        return searchResultRenewalFragment;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment it already holds without calling getItem, so the
        // map is filled here to cover both paths.
        SearchResultRenewalFragment fragment = (SearchResultRenewalFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Remove item from list If you destroy or update that item
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Returns null for a page that is not currently instantiated.
     */
    public SearchResultRenewalFragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    public void setInitStrSearch(String initStrSearch) {
        searchText = initStrSearch;
    }
}
