/*
 * Tag picking screen that shows tags from getCustomerTagCloud in a two-column staggered grid. It
 * finishes with RESULT_OK without asking anything when the server returns no tags or the load
 * fails. Confirm needs at least three selected tags, sends them with setCustomerTagCloud, and
 * stores the returned vendor follows in VendorFollowRepository before triggering it. It then
 * finishes with RESULT_OK whether that request succeeds or fails. The back button only repeats the
 * selection message, so the screen closes only through these paths.
 */
package com.gartavio.core;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.TagCloudAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.ConfirmDialog;
import com.gartavio.core.models.tagCloudModel.TagCloud;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class TagCloudActivity extends AbstractBaseActivity implements View.OnClickListener
{
    public static final String TAG = "TagCloudActivity";

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TagCloudAdapter adapter;
    /**
     * The adapter holds this same list, so items added in the load callback appear once
     * notifyDataSetChanged runs in Finish.
     */
    private List<TagCloud> tagClouds = new ArrayList<TagCloud>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_cloud);

        this.applyTitleFont(getString(R.string.title_tag_cloud));

        progressBar = (ProgressBar) findViewById(R.id.spinner);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.apptheme_primary), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) findViewById(R.id.rvTagCloud);
        recyclerView.addItemDecoration(new SpacingItemDecoration(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new TagCloudAdapter(getApplicationContext(), tagClouds);
        recyclerView.setAdapter(adapter);

        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        ApiClient client = ApiClient.instance();
        client.getCustomerTagCloud(new ApiCallback<List<TagCloud>>(){
            @Override
            public void Success(List<TagCloud> tagClouds, Response response) {
                // The parameter shadows the field, so the add goes through TagCloudActivity.this
                // to fill the adapter's list. An empty response adds nothing and closes the screen
                // at once.
                TagCloudActivity.this.tagClouds.addAll(tagClouds);
                if(tagClouds.size() == 0) {
                    TagCloudActivity.this.setResult(RESULT_OK);
                    TagCloudActivity.this.finish();
                }
            }

            @Override
            public void Failure(ApiError error) {
                TagCloudActivity.this.setResult(RESULT_OK);
                TagCloudActivity.this.finish();
            }

            @Override
            public void Finish(boolean success) {
                // Finish runs after success or failure, so the spinner is always hidden and the
                // grid refreshed, even while the activity is finishing.
                progressBar.setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btnConfirm:
                // Fewer than three selections only shows the message. For example, with two tags
                // ticked no request is sent.
                if(adapter.getSelectCount() < 3) {
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.show(getString(R.string.dialog_tag_cloud_message));
                } else {
                    ApiClient client = ApiClient.instance();
                    client.setCustomerTagCloud(adapter.getSelectTag(), new ApiCallback<List<VendorFollow>>(){
                        @Override
                        public void Success(List<VendorFollow> follows, Response response) {
                            VendorFollowRepository.getInstance().setVendorFollows(follows);
                            VendorFollowRepository.getInstance().trigger();
                        }

                        // A failed save is ignored here, because Finish closes the screen with
                        // RESULT_OK either way.
                        @Override
                        public void Failure(ApiError error) {}

                        @Override
                        public void Finish(boolean success) {
                            TagCloudActivity.this.setResult(RESULT_OK);
                            TagCloudActivity.this.finish();
                        }
                    });
                }
                break;
            default: break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen. It only shows the selection
        // message.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.show(getString(R.string.dialog_tag_cloud_message));
    }

    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Every item gets 5dp on each side, so neighbouring items sit 10dp apart, 5dp from each,
         * while the grid edges get 5dp. On a 2x density screen that is 10 pixels per side.
         */
        private int spacing = DisplayUtils.DpToPixel(TagCloudActivity.this.getApplicationContext(), 5);

        public SpacingItemDecoration(Context context) {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }
}
