/*
 * Shows the user's level, current experience and experience to the next level, with a bar sized to
 * the share already earned. onCreateView binds the views and requests the level data.
 * levelCallback stores the result and calls updateLevelViews. updateLevelViews sets the texts and
 * posts the bar sizing so it runs once the total bar has a measured width.
 */
package com.gartavio.core.community.fragment.child;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.models.Level;
import com.gartavio.lovely.R;

import retrofit.client.Response;

public class LevelFragment extends CommunityBaseFragment {

    private TextView levelText;
    private ImageView expBar;
    private ImageView totalExpBar;
    private TextView currentExpText;
    private TextView nextExpText;
    private Level level;

    /**
     * Held as a field so the response can update this instance's level and views; Success stores
     * the level before updateLevelViews reads it.
     */
    ApiCallback<Level> levelCallback = new ApiCallback<Level>() {
        @Override
        public void Success(Level level, Response response) {
            super.Success(level, response);
            LevelFragment.this.level = level;
            updateLevelViews();
        }

        @Override
        public void Finish(boolean result) {
            super.Finish(result);
        }
    };

    /**
     * Returns a new instance of this fragment for the given section
     * name.
     */
    public static LevelFragment newInstance(String sectionName) {
        LevelFragment fragment = new LevelFragment();
        Bundle args = new Bundle();
        args.putString("section_name", sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    public LevelFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_level, container, false);
        setToolbar(rootView, R.string.fragment_level_title);

        levelText = (TextView) rootView.findViewById(R.id.tvLevel);
        expBar = (ImageView) rootView.findViewById(R.id.ivLevelExp);
        totalExpBar = (ImageView) rootView.findViewById(R.id.ivLevelTotalExp);
        currentExpText = (TextView) rootView.findViewById(R.id.tvCurrentExp);
        nextExpText = (TextView) rootView.findViewById(R.id.tvNextExp);
        //default invisible until measuring widths
        expBar.setVisibility(View.INVISIBLE);

        // A request is sent each time the view is created, and the callback writes into the views
        // bound just above.
        ApiClient.instance().getLevelInfo(levelCallback);

        return rootView;

    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void updateLevelViews() {
        levelText.setText("Lv. " + String.valueOf(level.user_level));
        currentExpText.setText(String.valueOf(level.current_exp));
        nextExpText.setText(String.valueOf(level.next_level_exp));
        // measuring for gage widths
        totalExpBar.post(new Runnable() {
            @Override
            public void run() {
                final int barWidth = totalExpBar.getWidth();
                // Width is current / (next + current) × bar width, or 0 when both are zero, which
                // avoids dividing by zero. Example: current 30, next 70 and a 200 px bar give 30 /
                // 100 × 200 = 60 px.
                int expWidth = (level.next_level_exp + level.current_exp) == 0 ? 0 : (int) (level.current_exp * 1.0 / (level.next_level_exp + level.current_exp) * barWidth);
                //if full level, make gage full.
                if (level.user_level == 50) {
                    // At user_level 50 this overrides the computed ratio, and the texts set in
                    // updateLevelViews are overwritten with '-'.
                    expWidth = barWidth;
                    //Next exp become '-'
                    nextExpText.setText("-");
                    currentExpText.setText("-");
                }
                // The bar stays invisible from onCreateView until its width is set here, so it
                // never appears at the layout's default width.
                ViewGroup.LayoutParams params = expBar.getLayoutParams();
                params.width = expWidth;
                expBar.setLayoutParams(params);
                expBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
