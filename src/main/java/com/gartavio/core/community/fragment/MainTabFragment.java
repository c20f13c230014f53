/*
 * Hosts a bottom tab bar that switches among four child fragments (video feed, search, alarm,
 * profile). All four share one container, and the bar shows one and hides the rest rather than
 * replacing them. currentFragment tracks the visible child. selectTab deactivates the outgoing
 * child, activates the incoming one, restyles the bar and reports the tab index to the
 * MainTabListener. activate, deactivate, back presses and activity results are forwarded to
 * currentFragment. An inbox count request fills the alarm badge, and the camera button starts a
 * recording screen for result, staying disabled until that result arrives.
 */
package com.gartavio.core.community.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.core.RecordReadyActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.LevelUpDialog;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.enums.EditType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.notifyModel.NotifyCount;
import com.gartavio.lovely.R;

import retrofit.client.Response;

public class MainTabFragment extends CommunityBaseFragment implements View.OnClickListener {
    /**
     * May stay null; every call through it is guarded, so the tab bar works without a host
     * listener.
     */
    private MainTabListener mainTabListener;

    /**
     * change receives the tab index (0 feed, 1 search, 2 alarm, 3 me) only when the visible tab
     * actually switches; showShop is relayed from the video fragment's shop button.
     */
    public interface MainTabListener {
        void change(int index);

        void showShop();
    }

    private ImageView lineView;

    private ImageButton feedButton;
    private ImageButton searchButton;
    private ImageButton alarmButton;
    private ImageButton meButton;
    private ImageButton cameraButton;

    private TextView feedLabel;
    private TextView searchLabel;
    private TextView alarmLabel;
    private TextView meLabel;
    private TextView alarmBadge;

    private ProgressBar refreshProgress;

    private FragmentManager fragmentManager;

    /**
     * Null until onCreateView runs, which is why activate, deactivate, onBackPressed and
     * onActivityResult all check it; afterwards it is one of the four children.
     */
    private CommunityBaseFragment currentFragment;
    private MainVideoFragment videoFragment;
    private CommunitySearchFragment searchFragment;
    private CommunityAlarmFragment alarmFragment;
    private ProfileFragment accountFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_tab, container, false);

        lineView = (ImageView) rootView.findViewById(R.id.ivLine);
        lineView.setBackgroundResource(R.color.line_color);

        // Create
        videoFragment = new MainVideoFragment();
        // refreshFeed undoes what selectTab does when the feed tab is tapped again: it hides the
        // spinner and brings the feed button back.
        videoFragment.setMainVideoListener(new MainVideoFragment.MainVideoListener() {
            @Override
            public void showShop() {
                if (mainTabListener != null)
                    mainTabListener.showShop();
            }

            @Override
            public void refreshFeed() {
                refreshProgress.setVisibility(View.INVISIBLE);
                feedButton.setVisibility(View.VISIBLE);
            }
        });

        // notifyInbox asks the server for the count again; clear only resets the badge text to "0"
        // and leaves its visibility unchanged.
        alarmFragment = CommunityAlarmFragment.newInstance("my_alarm");
        alarmFragment.setAlarmFragmentListener(new CommunityAlarmFragment.AlarmFragmentListener() {
            @Override
            public void notifyInbox() {
                updateNotifyBadge();
            }

            @Override
            public void clear() {
                alarmBadge.setText("0");
            }
        });

        searchFragment = CommunitySearchFragment.newInstance("search");
        // Built with the login read at creation; an AccountEdit result later refreshes it with the
        // login read again.
        accountFragment = ProfileFragment.newInstance(ConfigHelper.getLogin(getContext()), EditType.EDIT);

        // Add
        fragmentManager = this.getChildFragmentManager();
        // All four children are added in one transaction and later toggled with show/hide, so each
        // keeps its view and scroll state across tab switches instead of being recreated.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.flContainer, videoFragment);
        transaction.add(R.id.flContainer, searchFragment);
        transaction.add(R.id.flContainer, alarmFragment);
        transaction.add(R.id.flContainer, accountFragment);
        transaction.show(videoFragment);
        transaction.hide(searchFragment);
        transaction.hide(alarmFragment);
        transaction.hide(accountFragment);

        transaction.commit();

        // Current
        currentFragment = videoFragment;

        // 하단 버튼 이벤트 지정
        rootView.findViewById(R.id.rlFeed).setOnClickListener(this);
        rootView.findViewById(R.id.rlSearch).setOnClickListener(this);
        rootView.findViewById(R.id.rlAlarm).setOnClickListener(this);
        rootView.findViewById(R.id.rlMe).setOnClickListener(this);

        refreshProgress = (ProgressBar) rootView.findViewById(R.id.refreshFeed);
        refreshProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        refreshProgress.setVisibility(View.INVISIBLE);

        feedButton = (ImageButton) rootView.findViewById(R.id.btnFeed);
        feedButton.setOnClickListener(this);
        searchButton = (ImageButton) rootView.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);
        cameraButton = (ImageButton) rootView.findViewById(R.id.btnCamera);
        cameraButton.setOnClickListener(this);
        alarmButton = (ImageButton) rootView.findViewById(R.id.btnMyAlarm);
        alarmButton.setOnClickListener(this);

        final Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf");

        feedLabel = (TextView) rootView.findViewById(R.id.tvFeed);
        feedLabel.setTypeface(font);
        searchLabel = (TextView) rootView.findViewById(R.id.tvSearch);
        searchLabel.setTypeface(font);
        alarmLabel = (TextView) rootView.findViewById(R.id.tvMyAlarm);
        alarmLabel.setTypeface(font);
        meLabel = (TextView) rootView.findViewById(R.id.tvMe);
        meLabel.setTypeface(font);

        alarmBadge = (TextView) rootView.findViewById(R.id.tvAlarmBadge);
        alarmBadge.setVisibility(View.INVISIBLE);

        meButton = (ImageButton) rootView.findViewById(R.id.btnMe);
        meButton.setOnClickListener(this);

        // Styles the feed tab as selected. currentFragment is already videoFragment here, so
        // isChange is false: no second transaction is built and change is not reported. Instead
        // the refresh branch runs, and it shows the spinner only if videoFragment.refresh()
        // returns true, which requires its view to exist.
        onClick(feedButton);

        // The badge stays hidden until this response reports a nonzero count.
        updateNotifyBadge();

        return rootView;
    }

    public void setMainTabListener(MainTabListener listener) {
        mainTabListener = listener;
    }

    @Override
    public void activate() {
        super.activate();
        // Only the visible child is activated, so hidden tabs do not start their own work, such as
        // video playback.
        if (currentFragment != null) currentFragment.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (currentFragment != null) currentFragment.deactivate();
    }

    /**
     * The visible child gets the first chance to consume back. Otherwise any tab other than the
     * feed returns to the feed and consumes the press, and only on the feed tab does false let the
     * host handle it.
     */
    @Override
    public boolean onBackPressed() {
        if (currentFragment != null) {
            if (currentFragment.onBackPressed()) return true;
            if (currentFragment != videoFragment) {
                selectTab(feedButton);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the dialog is shown, so later resumes do not show it again.
        // The 500 ms post goes through alarmBadge only to get a delay on the UI thread. Left
        // within that time, the flag stays for the next resume.
        if (ConfigHelper.getLevelUp()) {
            alarmBadge.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) return;
                    ConfigHelper.setLevelUp(false);

                    LevelUpDialog dialog = new LevelUpDialog();
                    dialog.show(getChildFragmentManager(), null);
                }
            }, 500);
        }
    }

    /**
     * The child is re-activated after every result whatever the request code, because launching
     * the camera deactivated it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (currentFragment != null) {
            currentFragment.activate();
        }

        // ConvertInt maps the request code back to the ActivityType used when the activity was
        // started.
        ActivityType type = ActivityType.ConvertInt(requestCode);

        switch (type) {
            case RecordReady:
                // Undoes the disable done when the camera was launched, so the button cannot start
                // a second recording screen while one is open.
                cameraButton.setEnabled(true);
                break;
            case AccountEdit:
                // The profile is only reloaded when it is the visible tab; otherwise the result is
                // ignored here.
                if (currentFragment == accountFragment)
                    accountFragment.refreshCustomer(ConfigHelper.getLogin(getContext()));
                break;
            default:
                break;
        }
    }

    public void shopButtonEnable(boolean value) {
        // The null check covers calls that arrive before onCreateView has created the video
        // fragment.
        if (videoFragment != null)
            videoFragment.shopButtonEnable(value);
    }

    /**
     * Only Success is handled, so a failed request leaves the badge as it was. A count of 3 shows
     * the badge with "3"; a count of 0 hides it and leaves the old text in place. The same count
     * is also passed to the alarm fragment.
     */
    private void updateNotifyBadge() {
        ApiClient.instance().getInboxTypeCount(new ApiCallback<NotifyCount>() {
            @Override
            public void Success(NotifyCount notifyCount, Response response) {
                if (notifyCount.getCount() == 0) {
                    alarmBadge.setVisibility(View.INVISIBLE);
                } else {
                    alarmBadge.setVisibility(View.VISIBLE);
                    alarmBadge.setText(String.valueOf(notifyCount.getCount()));
                }

                if (alarmFragment != null) {
                    alarmFragment.setNotifyCount(notifyCount);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCamera:
                // Without a login the camera tap is silently ignored.
                if (!ConfigHelper.isLogin()) break;

                // The current child is deactivated before the recording screen opens, and
                // onActivityResult re-activates it when that screen returns.
                if (currentFragment != null) currentFragment.deactivate();
                Intent intent = new Intent(getActivity(), RecordReadyActivity.class);
                startActivityForResult(intent, ActivityType.RecordReady.getValue());
                cameraButton.setEnabled(false);
                break;
            case R.id.btnFeed:
            case R.id.btnSearch:
            case R.id.btnMyAlarm:
            case R.id.btnMe:
            case R.id.rlFeed:
            case R.id.rlSearch:
            case R.id.rlAlarm:
            case R.id.rlMe:
                // The icon buttons and their surrounding layouts map to the same tabs, so tapping
                // either selects the tab.
                selectTab(view);
                break;
        }
    }

    /**
     * Every icon and label is first reset to its off style, then only the chosen tab is set on.
     * isChange is true when the target differs from currentFragment, and only then do the
     * show/hide transaction, line color update and change callback run.
     */
    private void selectTab(View view) {
        boolean isChange = false;
        int index = -1;

        feedButton.setImageResource(R.drawable.btn_feed_icon);
        searchButton.setImageResource(R.drawable.btn_search_icon);
        alarmButton.setImageResource(R.drawable.btn_alarm_icon);
        meButton.setImageResource(R.drawable.btn_profile_icon);

        feedLabel.setTextColor(getResources().getColor(R.color.lovely_transparent_black));
        searchLabel.setTextColor(getResources().getColor(R.color.lovely_transparent_black));
        alarmLabel.setTextColor(getResources().getColor(R.color.lovely_transparent_black));
        meLabel.setTextColor(getResources().getColor(R.color.lovely_transparent_black));

        switch (view.getId()) {
            case R.id.btnFeed:
            case R.id.rlFeed:
                index = 0;
                isChange = currentFragment != videoFragment;

                // Tapping feed while already on feed refreshes it instead of switching. When
                // refresh() returns true, the feed button is swapped for a spinner until the video
                // fragment calls refreshFeed.
                if (currentFragment != null && isChange) {
                    currentFragment.deactivate();
                } else {
                    if (videoFragment.refresh()) {
                        refreshProgress.setVisibility(View.VISIBLE);
                        feedButton.setVisibility(View.INVISIBLE);
                    }
                }

                feedButton.setImageResource(R.drawable.ic_main_feed_on);
                feedLabel.setTextColor(Color.WHITE);
                currentFragment = videoFragment;
                break;
            case R.id.btnSearch:
            case R.id.rlSearch:
                index = 1;
                isChange = currentFragment != searchFragment;

                if (currentFragment != null && isChange)
                    currentFragment.deactivate();
                searchButton.setImageResource(R.drawable.ic_main_inspiration_on);
                searchLabel.setTextColor(Color.WHITE);
                currentFragment = searchFragment;
                break;
            case R.id.btnMyAlarm:
            case R.id.rlAlarm:
                index = 2;
                isChange = currentFragment != alarmFragment;

                if (currentFragment != null && isChange)
                    currentFragment.deactivate();

                // Opening the alarm tab clears the badge locally without a server call.
                alarmBadge.setVisibility(View.INVISIBLE);
                alarmBadge.setText("0");

                alarmButton.setImageResource(R.drawable.ic_main_alarm_on);
                alarmLabel.setTextColor(Color.WHITE);
                currentFragment = alarmFragment;
                break;
            case R.id.btnMe:
            case R.id.rlMe:
                index = 3;
                isChange = currentFragment != accountFragment;

                if (currentFragment != null && isChange)
                    currentFragment.deactivate();
                meButton.setImageResource(R.drawable.ic_main_profile_on);
                meLabel.setTextColor(Color.WHITE);
                currentFragment = accountFragment;
                break;
        }

        // selectTab is reached only with the eight tab ids above, so currentFragment is set by one
        // of the cases. activate runs even when the tab did not change.
        currentFragment.activate();

        if (isChange) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(videoFragment);
            transaction.hide(searchFragment);
            transaction.hide(alarmFragment);
            transaction.hide(accountFragment);

            transaction.show(currentFragment);

            transaction.commit();

            // The divider color depends on whether the feed tab is showing.
            if (currentFragment instanceof MainVideoFragment)
                lineView.setBackgroundResource(R.color.line_color);
            else
                lineView.setBackgroundResource(R.color.lovely_default_line_color);

            if (mainTabListener != null)
                mainTabListener.change(index);
        }
    }
}
