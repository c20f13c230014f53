/*
 * Shows the reviews of one product, whose id arrives as an intent extra, in a bottom-anchored
 * reversed list, and lets a logged-in customer post a review or delete their own. Reviews load in
 * pages of 20 through getReview, triggered on resume when the list is empty, by the endless scroll
 * listener and after a successful post. All these paths share the reviews list, which backs the
 * adapter, and the loading flag, which stops a second page request from starting while one is in
 * flight. Long-pressing one's own review offers a single delete item, and a successful delete
 * removes that row locally without reloading.
 */
package com.gartavio.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import gartavio.library.layout.EndlessScrollListener;

import com.gartavio.core.adapter.ReviewAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.CustomTypefaceSpan;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.ProductInfo;
import com.gartavio.core.models.Review;
import com.gartavio.core.models.ReviewGroup;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.util.ArrayList;

import retrofit.client.Response;

public class ReviewActivity extends Activity {
    public static final String TAG_PRODUCT_ID = "product_id";
    /**
     * Product whose reviews are listed and posted; null if the launching intent did not set
     * TAG_PRODUCT_ID.
     */
    private String productId;
    private Toolbar toolbar;

    private RecyclerView reviewList;
    private ReviewAdapter adapter;
    private InputMethodManager inputMethodManager;
    private EditText reviewInput;
    private ImageButton sendButton;
    /**
     * Backing list handed to ReviewAdapter by reference, so every change here must be followed by
     * an adapter notify call.
     */
    private ArrayList<Review> reviews = new ArrayList<>();
    /**
     * Set true before each page request and cleared when it ends, so the scroll listener skips
     * onLoadMore while a page is still loading.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        productId = getIntent().getStringExtra(TAG_PRODUCT_ID);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setNavigationIcon(R.drawable.actionbar_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The title is built with a Roboto Thin span; if loading the font asset or building the
        // span throws, it falls back to the plain title text.
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
            SpannableString s = new SpannableString(getText(R.string.activity_review_title).toString());
            s.setSpan(new CustomTypefaceSpan("" , tf), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            toolbar.setTitle(s);
        }catch(Exception e){
            e.printStackTrace();
            toolbar.setTitle(getText(R.string.activity_review_title).toString());
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout plus stack-from-end puts position 0 at the bottom, so rows appended to
        // the list are drawn above the existing ones.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        adapter = new ReviewAdapter(getApplicationContext(), reviews);
        adapter.setClickListener(new ReviewAdapter.ReviewClickListener() {
            @Override
            public void onClick(View view, int position) {
                hideKeyboard();
            }

            @Override
            public void onLongClick(View view, final int position) {
                // Deletion is offered only when someone is logged in and their customer_id equals
                // the review's; for anyone else the long press does nothing.
                if(ConfigHelper.isLogin()){
                    final Review review = reviews.get(position);
                    Login login = ConfigHelper.getLogin(getApplicationContext());
                    if(login.customer_id.equals(review.getCustomer_id())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReviewActivity.this);
                        builder.setItems(new CharSequence[]{getText(R.string.dialog_delete)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialog processDialog = ProgressDialog.show(ReviewActivity.this, "", getText(R.string.progress_Wait), true);
                                ApiClient.instance().deleteReview(review.getProduct_id(), review.getReview_id(), new ApiCallback<ProductInfo>() {
                                    @Override
                                    public void Success(ProductInfo productInfo, Response response) {
                                        // Uses the position captured at long-press time to drop
                                        // the row locally rather than refetching the page.
                                        reviews.remove(position);
                                        adapter.notifyItemRemoved(position);
                                    }

                                    @Override
                                    public void Finish(boolean success) {
                                        processDialog.dismiss();
                                    }
                                });
                            }
                        });
                        builder.show();
                    }
                }
            }

            @Override
            public void customerPopup(String customer_id) {
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                dialog.setData(customer_id, "");
                dialog.show(getFragmentManager(), null);
            }
        });
        reviewList = (RecyclerView) findViewById(R.id.rvReview);
        reviewList.setLayoutManager(linearLayoutManager);
        reviewList.setAdapter(adapter);

        reviewList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // Skips the request while one is already running; the page number comes from
                // EndlessScrollListener's own counter.
                if(!loading){
                    getReview(current_page);
                }
            }
        });

        reviewList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // rows still get clicks.
                return false;
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        reviewInput = (EditText) findViewById(R.id.etReview);
        sendButton = (ImageButton) findViewById(R.id.ibReview);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored, and no request is sent.
                if(!StringUtils.IsNullOrWhiteSpace(reviewInput.getText().toString())) {
                    final Review review = new Review();
                    Login login = ConfigHelper.getLogin(getApplicationContext());
                    review.setName(login.firstname);

                    review.setText(reviewInput.getText().toString());
                    // The rating is always sent as "5"; this screen has no rating input.
                    review.setRating("5");

                    final ProgressDialog processDialog = ProgressDialog.show(ReviewActivity.this, "", getString(R.string.progress_Wait), true);
                    ApiClient.instance().setReview(productId, review, new ApiCallback<ProductInfo>() {
                        @Override
                        public void Success(ProductInfo productInfo, Response response) {
                            inputMethodManager.hideSoftInputFromWindow(reviewInput.getWindowToken(), 0);

                            reviewInput.setText("");
                            // After a successful post the list is emptied and page 1 is fetched
                            // again, so the new review appears along with the current server
                            // state.
                            reviews.clear();
                            adapter.notifyDataSetChanged();
                            getReview(1);
                        }

                        @Override
                        public void Finish(boolean success) {
                            processDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only when nothing is shown yet, so returning to the screen does not append page 1
        // a second time.
        if(reviews.size() == 0){
            getReview(1);
        }
    }

    private void hideKeyboard(){
        inputMethodManager.hideSoftInputFromWindow(reviewInput.getWindowToken(), 0);
    }

    /**
     * Requests one page of 20 reviews for productId. Each page is appended in reverse, so its last
     * entry takes the lowest new position. Example: with 20 rows present and a page [a, b, c], c
     * lands at 20, b at 21 and a at 22, and the list scrolls to position 20, the first new row.
     */
    public void getReview(int page){
        loading = true;
        ApiClient.instance().getReview(productId, 20, page, new ApiCallback<ReviewGroup>() {
            @Override
            public void Success(ReviewGroup reviewGroup, Response response) {
                int index = reviews.size();
                for(int i = reviewGroup.getList().size() - 1; i >= 0; i--){
                    reviews.add(reviewGroup.getList().get(i));
                    adapter.notifyItemInserted(reviews.size() - 1);
                }
                reviewList.scrollToPosition(index);
                loading = false;
            }

            @Override
            public void Finish(boolean success) {
                // Also cleared here so that a failed request does not block later page loads.
                loading = false;

            }
        });
    }
}
