/*
 * Supplies one alarm list page per pager tab, giving each new AlarmListFragment a list type chosen
 * by its position. It also tracks the fragments the pager currently holds, keyed by position, so
 * callers can reach a live page through getRegisteredFragment.
 */
package com.gartavio.core.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gartavio.core.community.fragment.AlarmListFragment;

public class AlarmPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    SparseArray<AlarmListFragment> registeredFragments = new SparseArray<>();
    private int tabCount;

    public AlarmPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to FOLLOW, LIKE, COMMENT and SYSTEM; any other position returns
        // null.
        AlarmListFragment fragment = new AlarmListFragment();

        switch (position) {
            case 0:
                fragment.setAlarmListType(AlarmListFragment.AlarmListType.FOLLOW);
                break;
            case 1:
                fragment.setAlarmListType(AlarmListFragment.AlarmListType.LIKE);
                break;
            case 2:
                fragment.setAlarmListType(AlarmListFragment.AlarmListType.COMMENT);
                break;
            case 3:
                fragment.setAlarmListType(AlarmListFragment.AlarmListType.SYSTEM);
                break;
            default:
                fragment = null;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either returns a fragment restored from saved state or calls getItem;
        // recording its result here covers both cases.
        AlarmListFragment fragment = (AlarmListFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass drops the page, so the map holds only fragments that are
        // currently instantiated.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    public AlarmListFragment getRegisteredFragment(int position) {
        // Returns null for a position whose page is not currently instantiated.
        return registeredFragments.get(position);
    }

}
