/*
 * Displays a customer card dialog that, once its view is created, requests the customer's info
 * from the backend and, on success, opens ProfileActivity with that info as JSON and closes
 * itself. The same view offers a report menu, a follow toggle and an avatar tap. Reporting and
 * blocking go through a list of reasons from ReportRepository, a ConfirmDialog, and a
 * ProgressDialog that the API callback closes. Following keeps the id the backend returns so a
 * later unfollow can send it, and the optional CustomerInfoListener hears about each successful
 * follow or unfollow. setData must supply the ids before the view is created.
 */
package com.gartavio.core.dialog;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.ProfileActivity;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.LoadingAnimationView;
import com.gartavio.core.models.Report;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.ReportRepository;
import com.gartavio.lovely.R;
import com.google.gson.Gson;

import gartavio.library.utility.DisplayUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit.client.Response;

public class CustomerInfoDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Lets the host react to follow changes; follow receives the id the backend returned for the
     * new follow.
     */
    public interface CustomerInfoListener {
        void follow(String followId);

        void unfollow();
    }

    private CustomerInfoListener listener;

    private View rootView;
    private LoadingAnimationView loadingView;
    private CircleImageView avatarView;
    private TextView levelText,nameText,beansText,diamondsText,followingText,fansText;
    private ImageView sexIcon,countryIcon,followIcon;
    private LinearLayout followLayout;
    private Login customer;
    /**
     * customerId and productId come from setData; vendorId is filled only by the info callback and
     * followId only by a successful follow, so both stay null until then.
     */
    private String customerId,productId,vendorId,followId;
    /**
     * Starts false, so the first tap on the follow area sends a follow request.
     */
    private boolean following = false;
    public CustomerInfoDialog(){}

    public void setData(String customerId,String productId){
        this.customerId = customerId;
        this.productId = productId;
    }

    public void setListener(CustomerInfoListener l) { this.listener = l;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Clears the window background so only the inflated layout is visible, and lets a touch
        // outside the dialog cancel it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        rootView = inflater.inflate(R.layout.dialog_customer,container,false);

        // rlOutside is a second close area alongside ibClose; onClick dismisses for both.
        rootView.findViewById(R.id.rlOutside).setOnClickListener(this);

        loadingView = (LoadingAnimationView)rootView.findViewById(R.id.loadingView);

        avatarView = (CircleImageView)rootView.findViewById(R.id.ivUserImage);
        avatarView.setOnClickListener(this);
        // The avatar is loaded from the id alone, so it can appear before the info request
        // returns; a 50 dp square is requested, converted to pixels for this screen.
        ImageLoader.setUserImage(avatarView, ConfigHelper.getUserImageById(customerId), R.drawable.ic_img_signin_defaultavatar,
                DisplayUtils.DpToPixel(getActivity(), 50), DisplayUtils.DpToPixel(getActivity(), 50));
        levelText = (TextView)rootView.findViewById(R.id.tvLevel);
        nameText = (TextView)rootView.findViewById(R.id.tvName);
        sexIcon = (ImageView)rootView.findViewById(R.id.ivSex);
        countryIcon = (ImageView)rootView.findViewById(R.id.ivCountry);
        beansText = (TextView)rootView.findViewById(R.id.tvBeans);
        diamondsText = (TextView)rootView.findViewById(R.id.tvDiamonds);

        followingText = (TextView)rootView.findViewById(R.id.tvFollowing);
        fansText = (TextView)rootView.findViewById(R.id.tvFans);
        followLayout = (LinearLayout)rootView.findViewById(R.id.llFollow);
        followLayout.setOnClickListener(this);
        followIcon = (ImageView)rootView.findViewById(R.id.ivFollow);

        ImageButton ibClose = (ImageButton)rootView.findViewById(R.id.ibClose);
        ibClose.setOnClickListener(this);
        ImageButton ibReport = (ImageButton)rootView.findViewById(R.id.ibReport);
        ibReport.setOnClickListener(this);
        // The report request sends productId, so the report button is hidden when productId is
        // null or blank; INVISIBLE rather than GONE keeps its space in the layout.
        if (StringUtils.IsNullOrWhiteSpace(productId)) ibReport.setVisibility(View.INVISIBLE);

        // The request starts every time the view is created, and both outcomes dismiss the dialog
        // unless the fragment has lost its activity by the time success arrives.
        ApiClient.instance().getCustomerInfo(customerId, new ApiCallback<Login>() {
            @Override
            public void Success(Login customerInfo, Response response) {
                // show the detail of customer ...
                if (getActivity() == null) return;
                // The early return just above keeps a late callback from touching views or
                // building an Intent once the fragment has no activity.
                loadingView.setVisibility(View.INVISIBLE);
                // The response is stamped with the requested id so the JSON handed to
                // ProfileActivity carries it.
                customerInfo.customer_id = customerId;
                // Block and follow send the customer's vendor id.
                vendorId = customerInfo.vendor_id;
                // The info is serialised with the project's Gson builder and passed under the
                // "customer" extra with ActivityType.Profile's value as request code; the dialog
                // dismisses right after launching.
                Gson gson = StringUtils.CreateGsonBuilder();
                String jsonString = gson.toJson(customerInfo);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("customer", jsonString);
                startActivityForResult(intent, ActivityType.Profile.getValue());
                dismiss();
            }

            @Override
            public void Failure(ApiCallback.ApiError error) {
                // On failure the dialog just closes, with no message shown.
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibClose:
            case R.id.rlOutside:
                dismiss();
                break;
            case R.id.ibReport:
                // The menu lists the entries ReportRepository builds for this customer; the tapped
                // index is looked up again with getReport, and a null result is handled as the
                // block choice.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setItems(ReportRepository.getInstance().getReports(getActivity(), customerId),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final Report report = ReportRepository.getInstance().getReport(which);
                                final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                // The ConfirmDialog is shown before its listener is set, which
                                // works because ConfirmDialog reads the listener only when a
                                // button is tapped; passing true gives it a visible No button.
                                if (report==null)
                                    confirmDialog.show(getString(R.string.dialog_block_text),getString(R.string.dialog_yes),getString(R.string.dialog_no),true);
                                else
                                    confirmDialog.show(getString(R.string.dialog_report_text),getString(R.string.dialog_yes),getString(R.string.dialog_no),true);
                                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                                    @Override
                                    public void confirm() {
                                        // A modal indeterminate spinner covers the API call and is
                                        // closed in the Finish method of whichever callback runs.
                                        final ProgressDialog processDialog =
                                                ProgressDialog.show(getActivity(), "", getActivity().getText(R.string.progress_Wait), true);
                                        if (report==null){
                                            // Blocking targets the vendor id saved by the info
                                            // callback, not the customer id, and sends an empty
                                            // string as the second argument.
                                            ApiClient.instance().setBlock(vendorId,"",
                                                    new ApiCallback<Void>() {
                                                        @Override
                                                        public void Finish(boolean isSuccess) {
                                                            processDialog.dismiss();
                                                        }
                                                    });
                                        }else{
                                            // The Report returned by the repository is modified in
                                            // place: its own id becomes the reason id, the product
                                            // is this dialog's productId, and the reason text,
                                            // live URL and chat fields are sent empty.
                                            report.setReason_id(report.getId());
                                            report.setReason_text("");
                                            report.setProduct_id(productId);
                                            report.setLive_url("");
                                            report.setChat_id("");
                                            ApiClient.instance().setCustomerReport(customerId,report,
                                                    new ApiCallback<Void>() {
                                                        @Override
                                                        public void Finish(boolean isSuccess) {
                                                            processDialog.dismiss();
                                                        }
                                                    });
                                        }
                                    }
                                });
                            }
                        });
                builder.show();

                break;
            case R.id.ivUserImage:
                if (getActivity()!=null) {
                    Gson gson = StringUtils.CreateGsonBuilder();
                    // Serialises the customer field into the same "customer" extra and request
                    // code used by the info callback.
                    String jsonString = gson.toJson(customer);
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("customer", jsonString);
                    startActivityForResult(intent, ActivityType.Profile.getValue());
                }
                break;
            case R.id.llFollow:
                // following picks the request: unfollow sends the id saved from the earlier
                // follow, follow sends a new VendorFollow pairing vendorId with customerId.
                if (following){
                    ApiClient.instance().setCustomerUnFollow(followId,
                            new ApiCallback<Void>() {
                                @Override
                                public void Success(Void aVoid, Response response) {
                                    // State and listener change only in Success, while Finish
                                    // repaints from whatever following now holds, so a request
                                    // that never reaches Success leaves both the flag and the look
                                    // unchanged.
                                    following = false;
                                    if (listener != null) {
                                        listener.unfollow();
                                    }
                                }

                                @Override
                                public void Finish(boolean isSuccess) {
                                    updateFollowState();
                                }
                            });
                } else {
                    VendorFollow vendorFollow = new VendorFollow();
                    vendorFollow.vendor_id = vendorId;
                    vendorFollow.customer_id = customerId;
                    ApiClient.instance().setCustomerFollow(vendorFollow,
                            new ApiCallback<String>() {
                                @Override
                                public void Success(String id, Response response) {
                                    following = true;
                                    // The string returned by a successful follow is the id that
                                    // setCustomerUnFollow needs later.
                                    followId = id;
                                    if (listener != null) {
                                        listener.follow(followId);
                                    }
                                }

                                @Override
                                public void Finish(boolean isSuccess) {
                                    updateFollowState();
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * The artwork offers the opposite action: after a successful follow, following is true and the
     * unfollow background and icon appear.
     */
    private void updateFollowState() {
        if (this.following) {
            this.followLayout.setBackgroundResource(R.drawable.bg_customer_unfollow);
            this.followIcon.setImageResource(R.drawable.icon_user_unfollow);
        } else {
            this.followLayout.setBackgroundResource(R.drawable.bg_customer_follow);
            this.followIcon.setImageResource(R.drawable.icon_user_follow);
        }
    }

}
