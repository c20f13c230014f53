/*
 * Shows a product's reviews in a transparent full-screen dialog, loads more pages as the list
 * scrolls, and lets the user post a comment with tagged customers or delete reviews with a long
 * press. The reviews list is shared with CommentAdapter. loadReviews appends each page to it, and
 * a successful post clears it and reloads from page 1. Typing '@' or pressing the tag button opens
 * VendorSearchActivity. Its result in onActivityResult adds a CustomerTag and rewrites the comment
 * text, and the collected tags are sent with the next post. Instances come from newInstance, and
 * the product is restored from the arguments when the system recreates the fragment. The active
 * flag and the DismissListener let callers follow the dialog's lifecycle.
 */
package com.gartavio.core.dialog;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.layout.EndlessScrollListener;

import com.gartavio.core.VendorSearchActivity;
import com.gartavio.core.adapter.CommentAdapter;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.listener.DismissListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.ProductInfo;
import com.gartavio.core.models.Review;
import com.gartavio.core.models.ReviewGroup;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class CommentDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Each newInstance call replaces this, so it refers only to the most recent dialog.
     */
    private static CommentDialog instance;
    private Product product;
    private RecyclerView recyclerView;
    private EditText commentInput;
    private TextView titleView;
    /**
     * Set true once the view is built and false in onDestroy. isActive returns it.
     */
    private boolean active = false;
    private List<Review> reviews = new ArrayList<>();
    private CommentAdapter adapter;
    private DismissListener dialogListener;
    /**
     * Stops overlapping page loads. It is set in loadReviews and cleared only in that request's
     * Success callback.
     */
    private boolean loading = false;
    /**
     * Customers tagged in the comment being written. Duplicates are rejected by customer_id in
     * onActivityResult, and the list is cleared after a successful post.
     */
    private List<CustomerTag> customerTags = new ArrayList<>();
    private Toast toast;
    /**
     * Records whether the search was opened by typing '@' or by the button, and is passed to
     * makeAtTagText.
     */
    private VendorSearchActivity.AddMode addMode;

    /**
     * Sets the transparent dialog style and keeps the product both in a field and as JSON in the
     * arguments.
     */
    public static CommentDialog newInstance(Product product) {
        instance = new CommentDialog();
        instance.setStyle(STYLE_NORMAL, R.style.Dialog_Transparent);
        instance.product = product;
        // Kept in the arguments too, for a dialog that the system recreates.
        Bundle args = new Bundle();
        args.putString("product", StringUtils.CreateGsonBuilder().toJson(product));
        instance.setArguments(args);

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The field is null when the fragment was rebuilt without newInstance, so the product is
        // parsed back from the "product" argument.
        if (product == null) {
            product = StringUtils.CreateGsonBuilder().fromJson(getArguments().getString("product"), Product.class);
        }
        View rootView = inflater.inflate(R.layout.dialog_comment, container, false);
        rootView.findViewById(R.id.rlOutside).setOnClickListener(this);

        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        rootView.findViewById(R.id.rlClose).setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setReverseLayout(true);
        // Reverse layout draws index 0 at the bottom. Together with loadReviews adding each page
        // in reverse, a page [A, B, C] is stored as C, B, A and reads A, B, C from top to bottom,
        // and later pages appear above earlier ones.
        linearLayoutManager.setStackFromEnd(true);

        adapter = new CommentAdapter(getActivity(), reviews);
        adapter.setClickListener(new CommentAdapter.CommentClickListener() {
            @Override
            public void onClick(View view, int position) {
                hideKeyboard();
            }

            @Override
            public void onLongClick(View view, int position) {
                if (!ConfigHelper.isLogin()) {
                    return;
                }
                final Review review = reviews.get(position);
                Login login = ConfigHelper.getLogin(getActivity());
                // Deletion is offered to admins, to the review's author, and to the product's
                // owner.
                if (login.admin || login.customer_id.equals(review.getCustomer_id()) || product.getCustomerId().equals(login.customer_id)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(new CharSequence[]{getText(R.string.dialog_delete)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getText(R.string.progress_Wait), true);
                            ApiClient.instance().deleteReview(review.getProduct_id(), review.getReview_id(), new ApiCallback<ProductInfo>() {
                                @Override
                                public void Success(ProductInfo productInfo, Response response) {
                                    // Removes by the position captured at the long press.
                                    // review_count is kept as a string, so "12" becomes "11".
                                    reviews.remove(position);
                                    adapter.notifyItemRemoved(position);

                                    product.review_count = String.valueOf(Integer.valueOf(product.review_count) - 1);

                                    updateTitle();
                                }

                                @Override
                                public void Finish(boolean isSuccess) {
                                    processDialog.dismiss();
                                }
                            });
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void customerPopup(String customerId) {
                CustomerInfoDialog dialog = new CustomerInfoDialog();
                // The second argument to setData is passed as an empty string.
                dialog.setData(customerId, "");
                dialog.show(getFragmentManager(), null);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvComment);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                // The library listener supplies the page number, and requests are skipped while a
                // load is pending.
                if (!loading) {
                    loadReviews(page);
                }
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false hides the keyboard without consuming the touch, so scrolling
                // still works.
                return false;
            }
        });

        commentInput = (EditText) rootView.findViewById(R.id.etComment);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count == 1 means exactly one character was inserted at start. A typed '@' opens
                // the search, while pasting several characters that include '@' does not.
                if (count == 1) {
                    if (s.charAt(start) == '@') {
                        addMode = VendorSearchActivity.AddMode.AT_CHAR;
                        openVendorSearch();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rootView.findViewById(R.id.rlAddUserTag).setOnClickListener(this);
        rootView.findViewById(R.id.rlSend).setOnClickListener(this);
        updateTitle();
        active = true;
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the window draws the system bar background so that the status
            // bar can be transparent.
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.Dialog_Animation;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads the first page only while the list is empty, so resuming after the vendor search
        // does not reload the list.
        if (reviews.size() == 0) {
            loadReviews(1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dialogListener != null) {
            dialogListener.onDismiss();
        }

        active = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is mapped to an ActivityType. Only resultCode 1000 is used, and data is
        // read only in that branch.
        ActivityType type = ActivityType.ConvertInt(requestCode);
        switch (type) {
            case VendorSearch:
                if (resultCode == 1000) {
                    String vendorData = data.getStringExtra("vendor_data");
                    if (!StringUtils.IsNullOrWhiteSpace(vendorData)) {
                        Gson gson = StringUtils.CreateGsonBuilder();
                        CustomerTag tag = gson.fromJson(vendorData, CustomerTag.class);
                        for (CustomerTag item : customerTags) {
                            // A customer already tagged is refused with a toast, and the text is
                            // left unchanged.
                            if (item.customer_id.equals(tag.customer_id)) {
                                if (toast != null) {
                                    toast.cancel();
                                }
                                toast = Toast.makeText(getActivity(), R.string.dialog_comment_already, Toast.LENGTH_SHORT);
                                toast.show();

                                return;
                            }
                        }

                        customerTags.add(tag);

                        String input = commentInput.getText().toString();
                        String name = tag.getFirstname();
                        // makeAtTagText builds the new text from the current input, the customer's
                        // first name and addMode, and the whole field is replaced.
                        commentInput.setText(VendorSearchActivity.makeAtTagText(input, name, addMode));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlClose:
            case R.id.rlOutside:
                dismiss();
                break;
            case R.id.rlAddUserTag:
                addMode = VendorSearchActivity.AddMode.BUTTON;
                openVendorSearch();
                break;
            case R.id.rlSend:
                // submitComment repeats this blank check, so a blank comment is refused in both
                // places.
                if (StringUtils.IsNullOrWhiteSpace(commentInput.getText().toString())) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getActivity(), R.string.dialog_comment_comment_empty, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    submitComment();
                }
                break;
        }
    }

    public void setDialogLifeCycleListener(DismissListener listener) {
        this.dialogListener = listener;
    }

    public boolean isActive() {
        return active;
    }

    private void hideKeyboard() {
        // commentInput is null before the view is created, for example when onStop runs that
        // early.
        if (commentInput != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    private void updateTitle() {
        String title = getString(R.string.activity_review_title);
        // With review_count "12", the title becomes the string resource followed by "(12)".
        title += "(" + product.review_count + ")";
        titleView.setText(title);
    }

    private void loadReviews(int page) {
        loading = true;
        // Requests 20 reviews per page. Pages start at 1.
        ApiClient.instance().getReview(product.id, 20, page, new ApiCallback<ReviewGroup>() {
            @Override
            public void Success(ReviewGroup reviewGroup, Response response) {
                // Saved before appending, so the scroll below jumps to the first item added from
                // this page.
                int index = reviews.size();
                for (int i = reviewGroup.getList().size() - 1; i >= 0; i--) {
                    reviews.add(reviewGroup.getList().get(i));
                    adapter.notifyItemInserted(reviews.size() - 1);
                }

                recyclerView.scrollToPosition(index);

                loading = false;
            }

            @Override
            public void Finish(boolean isSuccess) {
            }
        });
    }

    private void submitComment() {
        if (StringUtils.IsNullOrWhiteSpace(commentInput.getText().toString())) {
            return;
        }
        final Review review = new Review();
        Login login = ConfigHelper.getLogin(getActivity());
        review.setName(login.firstname);
        review.setText(commentInput.getText().toString());
        // The rating is always "5". review.customers is the same list object as customerTags, not
        // a copy, so clearing customerTags in Success also empties it.
        review.setRating("5");
        review.customers = customerTags;
        // This local variable shadows the loading field, which this method does not change.
        final ProgressDialog loading = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
        ApiClient.instance().setReview(product.id, review, new ApiCallback<ProductInfo>() {
            @Override
            public void Success(ProductInfo productInfo, Response response) {
                hideKeyboard();
                commentInput.setText("");
                customerTags.clear();
                // The count is raised locally rather than read from productInfo. Clearing the list
                // and loading page 1 then shows the new comment in order.
                product.review_count = String.valueOf(Integer.valueOf(product.review_count) + 1);
                updateTitle();
                reviews.clear();
                adapter.notifyDataSetChanged();
                loadReviews(1);


                // Uses the review object's text, because the input was already cleared above.
                AnalyticsHelper.comment(product.id, ConfigHelper.getLogin(getActivity()).customer_id, review.getText());
            }

            @Override
            public void Finish(boolean isSuccess) {
                loading.dismiss();
            }
        });
    }

    private void openVendorSearch() {
        // Started from this fragment, so the result returns to onActivityResult with the
        // VendorSearch request code.
        Intent intent = new Intent(getActivity().getApplicationContext(), VendorSearchActivity.class);
        startActivityForResult(intent, ActivityType.VendorSearch.getValue());
    }
}
