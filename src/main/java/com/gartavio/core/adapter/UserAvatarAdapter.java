/*
 * Shows one small round avatar per user id in a RecyclerView. Each bound cell loads the image
 * address ConfigHelper derives from its id, falling back to the default avatar drawable. Avatar
 * taps go to the listener set through setClickListener, with the cell's position. The
 * constructor's list is read directly on every bind and count, so changes to it must be reported
 * to the RecyclerView.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.lovely.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import gartavio.library.utility.DisplayUtils;

public class UserAvatarAdapter extends RecyclerView.Adapter<UserAvatarAdapter.UserViewHolder> {

    private Context context;
    private ItemClickListener clickListener;
    private List<String> userIds;

    public UserAvatarAdapter(Context mContext, List<String> userIds) {
        this.context = mContext;
        this.userIds = userIds;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_user_small, parent, false);

        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, final int position) {
        String userId = userIds.get(position);

        // The image is requested at 30 by 30 dp, converted to pixels for this context.
        ImageLoader.setUserImage(holder.ivUserImage, ConfigHelper.getUserImageById(userId), R.drawable.ic_img_signin_defaultavatar, DisplayUtils.DpToPixel(context, 30), DisplayUtils.DpToPixel(context, 30));

        holder.ivUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any listener is set is ignored. The position reported is the one
                // captured at bind time.
                if (clickListener != null)
                    clickListener.onClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivUserImage;

        public UserViewHolder(View view) {
            super(view);

            ivUserImage = (CircleImageView) view.findViewById(R.id.ivUserImage);
        }
    }
}
