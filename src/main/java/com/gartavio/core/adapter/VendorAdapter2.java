/*
 * Shows vendors in a RecyclerView, one cell per VendorData, each with the vendor's first name and
 * a round avatar. It inflates the same list_item_story layout as StoryAdapter's item cells but has
 * no leading create cell, so adapter positions equal list indices. Avatar taps go to the listener
 * set through setClickListener, with that index.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import gartavio.library.utility.DisplayUtils;

public class VendorAdapter2 extends RecyclerView.Adapter<VendorAdapter2.VendorViewHolder> {
    private Context context;
    private List<VendorData> vendors;
    private ItemClickListener clickListener;

    public VendorAdapter2(Context context, List<VendorData> vendorDatas) {
        this.context = context;
        this.vendors = vendorDatas;
    }

    @Override
    public VendorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_story, parent, false);

        return new VendorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VendorViewHolder holder, final int position) {
        final VendorData vendor = vendors.get(position);

        holder.tvUserName.setText(vendor.getFirstname());
        // The avatar address comes from ConfigHelper using the vendor's customer_id. It is loaded
        // at 40 dp square, with the default avatar as fallback.
        ImageLoader.setUserImage(holder.ivUserImage, ConfigHelper.getUserImageById(vendor.customer_id), R.drawable.ic_img_signin_defaultavatar, DisplayUtils.DpToPixel(context, 40), DisplayUtils.DpToPixel(context, 40));

        holder.ivUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the avatar takes the click, but the whole itemView is passed to the
                // listener.
                if (clickListener != null)
                    clickListener.onClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from the constructor's list on every call, so the count follows that list as long
        // as changes are reported to the RecyclerView.
        return vendors.size();
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    class VendorViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivUserImage;
        public TextView tvUserName;

        public VendorViewHolder(View view) {
            super(view);
            ivUserImage = (CircleImageView) view.findViewById(R.id.ivUserImage);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        }
    }
}
