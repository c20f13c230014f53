/*
 * Lists vendors through an ArrayAdapter, each row showing name, description, a formatted count, a
 * cropped image and a follow toggle. getView reuses rows through a VendorRowHolder stored as the
 * view tag, then attaches a new FollowClickListener tied to that row's holder and vendor. Tapping
 * the follow button calls the API to follow or unfollow; on success the vendor's isFollow flag
 * flips, the button is redrawn, and VendorFollowRepository gets the returned follow list and is
 * triggered. Tapping the row body passes the vendor to the listener given to setBauShopListener.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.core.models.vendorModel.VendorFollow;
import com.gartavio.core.repository.VendorFollowRepository;
import com.gartavio.lovely.R;
import gartavio.library.utility.DisplayUtils;

import java.util.List;

import retrofit.client.Response;

public class MyVendorAdapter extends ArrayAdapter<VendorData> {
    private final LayoutInflater inflater;
    private final Resources resources;
    private ProductActionListener shopListener;

    public MyVendorAdapter(Context context, List<VendorData> objects) {
        super(context, R.layout.list_item_my_vendor, objects);

        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VendorData vendorData = getItem(position);
        VendorRowHolder holder = null;

        // Only a new row inflates the layout and looks up its children; a recycled convertView
        // brings its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_my_vendor, parent, false);

            holder = new VendorRowHolder();
            holder.ivBrand = (ImageView) convertView.findViewById(R.id.ivBrand);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
            holder.btnFollow = (Button) convertView.findViewById(R.id.btnFollow);
            holder.llMyBrand = (LinearLayout) convertView.findViewById(R.id.llMyBrand);

            convertView.setTag(holder);
        } else {
            holder = (VendorRowHolder) convertView.getTag();
        }

        holder.tvName.setText(vendorData.getVendorName());
        holder.tvDescription.setText(vendorData.getVendorDescription());
        // The vendor's count is formatted into the adapter_mybrand_like_cnt string resource.
        holder.tvCount.setText(String.format(getContext().getString(R.string.adapter_mybrand_like_cnt), vendorData.count));

        // The button background is set on every bind because a recycled row still shows the
        // previous vendor's follow state.
        updateFollowButton(holder, vendorData);
        // A new listener per bind ties clicks to the vendor now shown; one object serves both the
        // button and the row, and onClick tells them apart by view id.
        FollowClickListener followShopCallback = new FollowClickListener(holder, vendorData);
        holder.btnFollow.setOnClickListener(followShopCallback);
        holder.llMyBrand.setOnClickListener(followShopCallback);

        // The vendor image is cropped into a 70dp square, converted to pixels for the screen
        // density.
        ImageLoader.setProductCropImage(holder.ivBrand, R.drawable.place_holder_product_small, vendorData.vendor_image, DisplayUtils.DpToPixel(getContext(), 70), DisplayUtils.DpToPixel(getContext(), 70));
        return convertView;
    }

    private void updateFollowButton(VendorRowHolder holder, VendorData vendorData) {
        if (vendorData.isFollow) {
            holder.btnFollow.setBackgroundResource(R.drawable.following_black);
        } else {
            holder.btnFollow.setBackgroundResource(R.drawable.follow_black);
        }
    }

    private class VendorRowHolder {
        public ImageView ivBrand;
        public TextView tvName;
        public TextView tvDescription;
        public TextView tvCount;
        public Button btnFollow;
        public LinearLayout llMyBrand;
    }

    /**
     * Has to be set before the row body is tapped, because the llMyBrand click calls this listener
     * directly.
     */
    public void setBauShopListener(ProductActionListener bauShopListener) {
        this.shopListener = bauShopListener;
    }

    private class FollowClickListener implements View.OnClickListener {
        VendorRowHolder holder;
        VendorData vendorData;

        /**
         * isFollow is flipped here rather than read from the response, so the flag and the button
         * change only after the server call succeeds. The returned list then replaces the
         * repository's follows, and trigger() is called on the repository.
         */
        ApiCallback<List<VendorFollow>> followCallback = new ApiCallback<List<VendorFollow>>() {
            @Override
            public void Success(List<VendorFollow> vendorFollows, Response response) {
                vendorData.isFollow = !vendorData.isFollow;
                updateFollowButton(holder, vendorData);
                VendorFollowRepository.getInstance().setVendorFollows(vendorFollows);
                VendorFollowRepository.getInstance().trigger();
            }

            @Override
            public void Failure(ApiError error) {

            }
        };

        public FollowClickListener(VendorRowHolder holder, VendorData vendorData) {
            this.holder = holder;
            this.vendorData = vendorData;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnFollow:
                    // Unfollow is sent with the vendor_follow_id stored on the vendor, while
                    // follow sends a new VendorFollow with only vendor_id set.
                    if (vendorData.isFollow) {
                        ApiClient.instance().unFollowVendor(vendorData.vendor_follow_id, followCallback);
                    } else {
                        VendorFollow follow = new VendorFollow();
                        follow.vendor_id = vendorData.vendor_id;
                        ApiClient.instance().followVendor(follow, followCallback);
                    }
                    break;
                case R.id.llMyBrand:
                    shopListener.vendorClick(vendorData);
                    break;
            }
        }
    }
}
