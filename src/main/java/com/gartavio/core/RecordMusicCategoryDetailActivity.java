/*
 * Hosts the music category fragment in a full-screen activity that slides up on open and down on
 * close. The fragment's back event closes the activity. Results are forwarded to the fragment, and
 * code 13456 is passed on to this activity's caller.
 */
package com.gartavio.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.record.MusicCategoryFragment;
import com.gartavio.lovely.R;

import gartavio.library.utility.DeviceInfo;

public class RecordMusicCategoryDetailActivity extends AbstractBaseActivity {

    public static final int RESULT_RELOAD = 1000;

    MusicCategoryFragment recordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_up_in, R.anim.activity_hold);
        setContentView(R.layout.activity_record_music_category_detail);
        DeviceInfo.setFullScreen(this, true);


        getSupportActionBar().hide();

        // The "select_music" extra is passed to the fragment and defaults to false when absent.
        boolean selectMusic = false;
        if(getIntent() != null){
            selectMusic = getIntent().getBooleanExtra("select_music", false);
        }

        recordFragment = MusicCategoryFragment.newInstance(selectMusic);
        recordFragment.setCommunityFragmentListener(new CommunityBaseFragment.CommunityFragmentListener() {
            @Override
            public void onBackEvent() {
                RecordMusicCategoryDetailActivity.this.finish();
            }
        });

        FragmentTransaction fm = this.getSupportFragmentManager().beginTransaction();
        fm.replace(R.id.flRoot, recordFragment);
        fm.commit();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish so it applies to this close.
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_down_out);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Results for requests the fragment started are routed back to it here.
        recordFragment.onActivityResult(reqCode, resultCode, data);

        switch (resultCode){
            // Result 13456 is relayed to this activity's caller, and the screen closes.
            case 13456:
                setResult(13456);
                finish();
                break;
        }
    }
}
