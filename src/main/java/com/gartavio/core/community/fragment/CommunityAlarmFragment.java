/*
 * Hosts the four notification categories as tabs over a ViewPager. It keeps each tab's icon, label
 * colour and unread badge in step with the selection and with the counts in notifyCount.
 * onCreateView builds the tab views, adds them in the order user, heart, comment, system, and
 * links swipes and tab taps so both end in updateTabSelection. setNotifyCount takes new counts
 * from outside and only turns badges on. deactivate has every loaded page mark its items read,
 * then asks the server to mark the inbox read and tells the listener when the second call
 * finishes.
 */
package com.gartavio.core.community.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.adapter.AlarmPagerAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.models.notifyModel.NotifyCount;
import com.gartavio.lovely.R;

public class CommunityAlarmFragment extends CommunityBaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AlarmPagerAdapter pagerAdapter;
    private ImageView systemIcon;
    private ImageView userIcon;
    private ImageView heartIcon;
    private ImageView commentIcon;
    private TextView systemLabel;
    private TextView userLabel;
    private TextView heartLabel;
    private TextView commentLabel;
    private View systemBadge;
    private View userBadge;
    private View heartBadge;
    private View commentBadge;
    /**
     * Per-tab unread counts; updateTabSelection zeroes the selected tab's count and derives every
     * badge from the rest.
     */
    private NotifyCount notifyCount;
    private AlarmFragmentListener listener;

    /**
     * The section name is kept in the arguments under "section_name", so it survives the fragment
     * being recreated.
     */
    public static CommunityAlarmFragment newInstance(String sectionName) {
        CommunityAlarmFragment fragment = new CommunityAlarmFragment();
        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_alarm, container, false);
        notifyCount = new NotifyCount();

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.vpContent);
        // A limit of 4 with four pages keeps every page alive, so each list keeps its loaded items
        // while the user switches tabs.
        viewPager.setOffscreenPageLimit(4);
        // All four tabs share one layout, and each starts with its off icon, grey label and hidden
        // badge until updateTabSelection restyles it.
        LinearLayout rlTab1 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_alarm, null);
        systemIcon = (ImageView) rlTab1.findViewById(R.id.ivIcon);
        systemIcon.setImageResource(R.drawable.ic_alarm_system_off);
        systemLabel = (TextView) rlTab1.findViewById(R.id.tvName);
        systemLabel.setText(R.string.fragment_alarm_system);
        systemLabel.setTextColor(getResources().getColor(R.color.gray));
        systemBadge = rlTab1.findViewById(R.id.tvBadge);
        systemBadge.setVisibility(View.INVISIBLE);

        LinearLayout rlTab2 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_alarm, null);
        userIcon = (ImageView) rlTab2.findViewById(R.id.ivIcon);
        userIcon.setImageResource(R.drawable.ic_alarm_user_off);
        userLabel = (TextView) rlTab2.findViewById(R.id.tvName);
        userLabel.setText(R.string.fragment_alarm_user);
        userLabel.setTextColor(getResources().getColor(R.color.gray));
        userBadge = rlTab2.findViewById(R.id.tvBadge);
        userBadge.setVisibility(View.INVISIBLE);

        LinearLayout rlTab3 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_alarm, null);
        heartIcon = (ImageView) rlTab3.findViewById(R.id.ivIcon);
        heartIcon.setImageResource(R.drawable.ic_alarm_heart_off);
        heartLabel = (TextView) rlTab3.findViewById(R.id.tvName);
        heartLabel.setText(R.string.fragment_alarm_like);
        heartLabel.setTextColor(getResources().getColor(R.color.gray));
        heartBadge = rlTab3.findViewById(R.id.tvBadge);
        heartBadge.setVisibility(View.INVISIBLE);

        LinearLayout rlTab4 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_alarm, null);
        commentIcon = (ImageView) rlTab4.findViewById(R.id.ivIcon);
        commentIcon.setImageResource(R.drawable.ic_alarm_comment_off);
        commentLabel = (TextView) rlTab4.findViewById(R.id.tvName);
        commentLabel.setText(R.string.fragment_alarm_comment);
        commentLabel.setTextColor(getResources().getColor(R.color.gray));
        commentBadge = rlTab4.findViewById(R.id.tvBadge);
        commentBadge.setVisibility(View.INVISIBLE);

        // Positions follow this add order, not the rlTab numbering: 0 user, 1 heart, 2 comment, 3
        // system. updateTabSelection and setNotifyCount both rely on it.
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab2));
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab3));
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab4));
        tabLayout.addTab(tabLayout.newTab().setCustomView(rlTab1));

        viewPager = (ViewPager) rootView.findViewById(R.id.vpContent);
        // The page count comes from the tabs, so the adapter must be created after all four are
        // added.
        pagerAdapter = new AlarmPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);

        // Swipes select the matching tab through this listener, and tab taps move the pager in
        // onTabSelected, so both paths reach updateTabSelection.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                updateTabSelection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab listener was attached after the tabs were added, so the initial selection never
        // reached it; this draws tab 0 as selected and zeroes its count.
        updateTabSelection(0);

        return rootView;
    }

    private void updateTabSelection(int position) {

        // For example, with follow 2, heart 0, comment 5 and system 1, selecting position 2 zeroes
        // comment and turns that tab on and white. Badges then stay visible on positions 0 and 3
        // only.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        ImageView ivIcon = (ImageView) tab.getCustomView().findViewById(R.id.ivIcon);
        switch (position) {
            case 0:
                ivIcon.setImageResource(R.drawable.ic_alarm_user_on);
                notifyCount.setFollow(0);
                break;
            case 1:
                ivIcon.setImageResource(R.drawable.ic_alarm_heart_on);
                notifyCount.setHeart(0);
                break;
            case 2:
                ivIcon.setImageResource(R.drawable.ic_alarm_comment_on);
                notifyCount.setComment(0);
                break;
            case 3:
                ivIcon.setImageResource(R.drawable.ic_alarm_system_on);
                notifyCount.setSystem(0);
                break;
        }

        TextView tvName = (TextView) tab.getCustomView().findViewById(R.id.tvName);
        tvName.setTextColor(getResources().getColor(R.color.white));

        // Every badge is hidden first and shown only for a count above zero, so stale badges are
        // cleared on each selection.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab mTab = tabLayout.getTabAt(i);
            View tvBadge = (View) mTab.getCustomView().findViewById(R.id.tvBadge);
            tvBadge.setVisibility(View.INVISIBLE);
            switch (mTab.getPosition()) {
                case 0:
                    tvBadge.setVisibility(notifyCount.getFollow() > 0 ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 1:
                    tvBadge.setVisibility(notifyCount.getHeart() > 0 ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 2:
                    tvBadge.setVisibility(notifyCount.getComment() > 0 ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 3:
                    tvBadge.setVisibility(notifyCount.getSystem() > 0 ? View.VISIBLE : View.INVISIBLE);
                    break;
            }

            // Every tab except the selected one goes back to its off icon and grey label, so only
            // one tab looks selected.
            if (tab.getPosition() != mTab.getPosition()) {
                int icon = R.drawable.ic_alarm_system_off;
                ImageView mIvIcon = (ImageView) mTab.getCustomView().findViewById(R.id.ivIcon);
                switch (mTab.getPosition()) {
                    case 0:
                        icon = R.drawable.ic_alarm_user_off;
                        break;
                    case 1:
                        icon = R.drawable.ic_alarm_heart_off;
                        break;
                    case 2:
                        icon = R.drawable.ic_alarm_comment_off;
                        break;
                    case 3:
                        icon = R.drawable.ic_alarm_system_off;
                        break;
                }
                mIvIcon.setImageResource(icon);
                TextView mTvName = (TextView) mTab.getCustomView().findViewById(R.id.tvName);
                mTvName.setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }


    /**
     * Needs onCreateView to have run, as it reads viewPager and the badge views. Badges are only
     * switched on, and the current page's badge is left alone; its count is still stored and shows
     * once another tab is selected.
     */
    public void setNotifyCount(NotifyCount notifyCount) {
        this.notifyCount = notifyCount;
        if (viewPager.getCurrentItem() != 3 && notifyCount.getSystem() > 0) {
            systemBadge.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() != 0 && notifyCount.getFollow() > 0) {
            userBadge.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() != 1 && notifyCount.getHeart() > 0) {
            heartBadge.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() != 2 && notifyCount.getComment() > 0) {
            commentBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Each registered page marks its loaded items read locally; a null result from
        // getRegisteredFragment is skipped.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            AlarmListFragment f = pagerAdapter.getRegisteredFragment(i);
            if (f != null) {
                f.deactivate();
            }
        }
        // Both read-all requests go out without waiting for each other. Only the second one's
        // Finish notifies the listener, whatever its outcome, and the first one's result is
        // ignored.
        ApiClient.instance().readInboxAll("", new ApiCallback<Void>() {
            @Override
            public void Finish(boolean isSuccess) {
            }
        });
        ApiClient.instance().readMyInboxAll("", new ApiCallback<Void>() {
            @Override
            public void Finish(boolean isSuccess) {
                if (listener != null) listener.notifyInbox();
            }
        });
    }

    public void setAlarmFragmentListener(AlarmFragmentListener listener) {
        this.listener = listener;
    }

    public interface AlarmFragmentListener {
        void clear();

        void notifyInbox();
    }
}
