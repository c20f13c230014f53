/*
 * Lists vendors in a RecyclerView in one of three modes fixed at construction: follow, block or
 * select. Every vendor row shows a name and avatar. Follow mode adds a button that toggles
 * following through ApiClient, block mode adds a button that removes the block and then drops the
 * row, and select mode shows neither button. Only select mode creates an extra TextView, placed as
 * the last row after every vendor and reported as view type 1. Row taps go to the optional
 * ItemClickListener, while avatar taps in follow and select mode open a CustomerInfoDialog whose
 * callbacks update the same vendor and button.
 */
package com.gartavio.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.lovely.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import gartavio.library.utility.DisplayUtils;
import retrofit.client.Response;

public class VendorAdapter extends RecyclerView.Adapter<VendorAdapter.VendorViewHolder> {
    public enum VendorType { follow, block, select }

    private Context context;
    private List<VendorData> vendors;
    /**
     * Read on every bind to choose the buttons and the avatar id. No setter exists, so it stays as
     * passed to the constructor.
     */
    private VendorType vendorType;

    private ItemClickListener listener;
    /**
     * Created only in select mode. Its presence is what hasHeader tests, and it adds one row to
     * the count.
     */
    private TextView headerView = null;

    public VendorAdapter(Context context, List<VendorData> vendors, VendorType vendorType) {
        this.context = context;
        this.vendors = vendors;
        this.vendorType = vendorType;

        if ( vendorType == VendorType.select) {
            headerView = new TextView(context);
        }
    }

    class VendorViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivUserImage;
        public TextView tvUserName;
        public ImageButton ibFollow;
        public ImageButton ibBlock;

        public VendorViewHolder(View v, int viewType) {
            super(v);
            // Child views are looked up only for vendor rows. For the type 1 row these fields stay
            // null, which holds because onBindViewHolder skips that row.
            if (viewType == 0) {
                ivUserImage = (CircleImageView)v.findViewById(R.id.ivUserImage);
                tvUserName = (TextView) v.findViewById(R.id.tvUserName);
                ibFollow = (ImageButton) v.findViewById(R.id.ibFollow);
                ibBlock = (ImageButton) v.findViewById(R.id.ibBlock);
            }
        }
    }

    @Override
    public VendorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VendorViewHolder itemViewHolder;
        View v;
        switch (viewType) {
            case 1:
                // The single TextView built in the constructor is configured and wrapped each time
                // this type is created. It gets empty text, a height of 0 dp, a 6.5 pt text size,
                // centred gravity and full width.
                headerView.setText( "");
                headerView.setHeight(StringUtils.DpToPixel(context, 0));
                headerView.setGravity(Gravity.CENTER);
                headerView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6.5f);
                headerView.setTextColor(context.getResources().getColor(R.color.dim_gray));
                headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                itemViewHolder = new VendorViewHolder(headerView, viewType);
                break;

            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vendor, parent, false);
                itemViewHolder = new VendorViewHolder(v, viewType);
                break;
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final VendorViewHolder holder, final int position) {
        if (!isFooter(position)) {
            final VendorData vendor = vendors.get(position);
            // Set per mode below and used only for the avatar image: the blocked customer's id in
            // block mode, and the vendor's customer id in the other modes.
            String customer_id = "";

            View.OnClickListener userDialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerInfoDialog dialog = new CustomerInfoDialog();
                    dialog.setData(vendor.customer_id, "");
                    dialog.setListener(new CustomerInfoDialog.CustomerInfoListener() {
                        @Override
                        public void follow(String id) {
                            vendor.isFollow = true;
                            vendor.vendor_follow_id = id;
                            holder.ibFollow.setImageResource(R.drawable.icon_following_community);
                        }

                        @Override
                        public void unfollow() {
                            vendor.isFollow = false;
                            holder.ibFollow.setImageResource(R.drawable.icon_follow_community);
                        }
                    });
                    // The adapter's context must be an Activity, since the dialog is shown through
                    // its fragment manager; any other Context makes this cast throw.
                    dialog.show(((Activity) context).getFragmentManager(), null);
                }
            };

            holder.tvUserName.setText(vendor.getVendorName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // position is the value captured at this bind, unlike the block removal
                        // below, which looks the vendor up again.
                        listener.onClick(holder.itemView, position);
                    }
                }
            });

            switch (vendorType) {
                case block:
                    customer_id = vendor.block_customer_id;
                    holder.ibFollow.setVisibility(View.GONE);
                    holder.ibBlock.setVisibility(View.VISIBLE);
                    holder.ibBlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only a successful call removes the vendor from the shared list and
                            // notifies removal at its current position in that list.
                            ApiClient.instance().deleteBlock(vendor.block_customer_id, new ApiCallback<Void>() {
                                @Override
                                public void Success(Void result, Response response) {
                                    // Looking the vendor up again matters because earlier removals
                                    // shift rows without rebinding them, so the bind-time position
                                    // can be out of date. An index of -1 means the vendor is
                                    // already gone, and nothing happens.
                                    int index = vendors.indexOf(vendor);
                                    if (index >= 0) {
                                        vendors.remove(index);
                                        notifyItemRemoved(index);
                                    }
                                }
                            });
                        }
                    });
                    break;
                case follow:
                    customer_id = vendor.customer_id;
                    holder.ibBlock.setVisibility(View.GONE);
                    holder.ibFollow.setVisibility(View.VISIBLE);
                    if (vendor.isFollow) {
                        holder.ibFollow.setImageResource(R.drawable.icon_following_community);
                    } else {
                        holder.ibFollow.setImageResource(R.drawable.icon_follow_community);
                    }
                    holder.ibFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag and icon flip at once, before the request is sent. The
                            // success callback sets the same values again. A follow success also
                            // stores the returned vendor_follow_id, which a later unfollow sends.
                            if (vendor.isFollow) {
                                vendor.isFollow = false;
                                holder.ibFollow.setImageResource(R.drawable.icon_follow_community);
                                ApiClient.instance().setCustomerUnFollow(vendor.vendor_follow_id, new ApiCallback<Void>() {
                                    @Override
                                    public void Success(Void result, Response response) {
                                        vendor.isFollow = false;
                                        holder.ibFollow.setImageResource(R.drawable.icon_follow_community);
                                    }
                                });
                            } else {
                                vendor.isFollow = true;
                                holder.ibFollow.setImageResource(R.drawable.icon_following_community);
                                // The follow request carries both the vendor id and the customer
                                // id, while unfollow sends only the stored follow id.
                                VendorFollow data = new VendorFollow();
                                data.vendor_id = vendor.vendor_id;
                                data.customer_id = vendor.customer_id;
                                ApiClient.instance().setCustomerFollow(data, new ApiCallback<String>() {
                                    @Override
                                    public void Success(String vendor_follow_id, Response response) {
                                        vendor.isFollow = true;
                                        vendor.vendor_follow_id = vendor_follow_id;
                                        holder.ibFollow.setImageResource(R.drawable.icon_following_community);
                                    }
                                });
                            }
                        }
                    });
                    holder.ivUserImage.setOnClickListener(userDialogClickListener);
                    break;
                case select:
                    customer_id = vendor.customer_id;
                    holder.ibFollow.setVisibility(View.INVISIBLE);
                    holder.ibBlock.setVisibility(View.INVISIBLE);
                    holder.ivUserImage.setOnClickListener(userDialogClickListener);
                    break;
            }
            // The avatar is requested at 40 dp square, with the default avatar drawable as
            // placeholder.
            ImageLoader.setUserImage(holder.ivUserImage, ConfigHelper.getUserImageById(customer_id), R.drawable.ic_img_signin_defaultavatar, DisplayUtils.DpToPixel(context, 40), DisplayUtils.DpToPixel(context, 40));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With the extra row present, the last position is type 1; for example, 4 vendors give 5
        // rows, and position 4 is the extra TextView.
        return isFooter(position) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return hasHeader() ? vendors.size() + 1 : vendors.size();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    private boolean hasHeader() { return headerView != null;}

    private boolean isFooter(int position) {
        // In select mode this matches only position vendors.size(); in the other modes it is
        // always false.
        return hasHeader() && position == getItemCount() - 1;
    }
}
