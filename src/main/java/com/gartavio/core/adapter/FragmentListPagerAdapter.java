/*
 * Supplies a view pager with a caller-owned list of product list fragments, using each fragment's
 * own name as its tab title.
 */
package com.gartavio.core.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.gartavio.core.fragment.ProductListFragment;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private final ArrayList<ProductListFragment> fragments;

    /**
     * The list is stored without copying, so getCount and getItem reflect later changes the caller
     * makes to it.
     */
    public FragmentListPagerAdapter(FragmentManager fm, ArrayList<ProductListFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getName();
    }
}
