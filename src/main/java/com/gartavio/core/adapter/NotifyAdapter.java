/*
 * Shows notification rows in four layouts chosen from each Notify's type code: product, music,
 * crew and a normal fallback. getItemViewType maps the code to a view type, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder maps it again so its cast fits the
 * holder created. Every row shows the sender's avatar, a read or unread marker, the message and
 * the date, and reports taps with its position through ItemClickListener. Normal rows also show an
 * optional product image and open a CustomerInfoDialog when the avatar is tapped.
 */
package com.gartavio.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.dialog.CustomerInfoDialog;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.notifyModel.Notify;
import com.gartavio.lovely.R;
import com.etsy.android.grid.util.DynamicHeightTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Parameterised with the base ViewHolder because four unrelated holder classes share the one list.
 */
public class NotifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list object itself; positions index straight into it, so changes to it must be
     * followed by the adapter's notify calls.
     */
    private ArrayList<Notify> notifies;
    private ItemClickListener clickListener;


    public NotifyAdapter(Context context, ArrayList<Notify> notifies) {
        this.context = context;
        this.notifies = notifies;
    }

    @Override
    public int getItemViewType(int position) {
        Notify notify = notifies.get(position);

        int viewType;

        // Switching on a String calls equals on the type, so the type must not be null. For
        // example, "1006" gives 1 (product), "1005" gives 2 (music), "1004" gives 0 (crew), and
        // any other code gives 3 (normal).
        switch (notify.getType()) {
            case "1006":
                viewType = 1;
                break;
            case "1005":
                viewType = 2;
                break;
            case "1004":
                viewType = 0;
                break;
            default:
                viewType = 3;
                break;
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        View itemView;

        // Each number from getItemViewType selects one layout and its holder. The default branch
        // repeats case 3, so an unexpected number still yields a normal row.
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_alarm_system_product, parent, false);
                holder = new NotifyProductHolder(itemView);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_alarm_system_music, parent, false);
                holder = new NotifyMusicHolder(itemView);
                break;
            case 0:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_alarm_system_crew, parent, false);
                holder = new NotifyCrewHolder(itemView);
                break;
            case 3:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_alarm_normal, parent, false);
                holder = new NotifyNormalHolder(itemView);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_alarm_normal, parent, false);
                holder = new NotifyNormalHolder(itemView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Recomputed from the same item, so it matches the type used when this holder was created,
        // and each cast below succeeds.
        int viewType = getItemViewType(position);

        final Notify notify = notifies.get(position);
        // May be null. Only the product branch dereferences it without a check; the normal branch
        // tests it first.
        Product product = notify.getProduct();

        // Avatar target size and unread border width, converted from dp once per bind and shared
        // by all four branches.
        final float size = DisplayUtils.DpToPixel(context, 40);
        float borderW = DisplayUtils.DpToPixel(context, 1.5f);

        switch (viewType) {
            case 1:
                final NotifyProductHolder alarmSystemProductHolder = (NotifyProductHolder) holder;
                // The avatar image is resolved from the sender's customer id through ConfigHelper,
                // with the default avatar drawable as placeholder.
                ImageLoader.setUserImage(alarmSystemProductHolder.userImageView, ConfigHelper.getUserImageById(notify.getCustomer_id()), R.drawable.ic_img_signin_defaultavatar, size, size);

                // Only "1" counts as read; any other value shows the border and the dot. Both
                // branches set both properties because a recycled holder may come from a row in
                // the other state.
                if (notify.getRead_check().equals("1")) {
                    alarmSystemProductHolder.userImageView.setBorderWidth(0);
                    alarmSystemProductHolder.pointView.setVisibility(View.INVISIBLE);
                } else {
                    alarmSystemProductHolder.userImageView.setBorderWidth((int) borderW);
                    alarmSystemProductHolder.pointView.setVisibility(View.VISIBLE);
                }

                // A product notification must carry a product with a vendor; the vendor's name
                // becomes the row title.
                alarmSystemProductHolder.nameView.setText(product.vendor.getVendorName());
                alarmSystemProductHolder.contentView.setText(notify.getMessage());
                alarmSystemProductHolder.timeView.setText(notify.getDate());
                // The product image is cropped to a 50 dp square.
                ImageLoader.setProductCropImage(alarmSystemProductHolder.thumbView, R.drawable.place_holder_product_large, product.image, com.gartavio.core.helper.StringUtils.DpToPixel(context, 50), StringUtils.DpToPixel(context, 50));

                alarmSystemProductHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the position captured at bind time, together with the row view,
                        // to the click listener.
                        if (clickListener != null) clickListener.onClick(holder.itemView, position);
                    }
                });
                break;
            case 0:
                final NotifyCrewHolder alarmSystemCrewHolder = (NotifyCrewHolder) holder;
                ImageLoader.setUserImage(alarmSystemCrewHolder.userImageView, ConfigHelper.getUserImageById(notify.getCustomer_id()), R.drawable.ic_img_signin_defaultavatar, size, size);

                if (notify.getRead_check().equals("1")) {
                    alarmSystemCrewHolder.userImageView.setBorderWidth(0);
                    alarmSystemCrewHolder.pointView.setVisibility(View.INVISIBLE);
                } else {
                    alarmSystemCrewHolder.userImageView.setBorderWidth((int) borderW);
                    alarmSystemCrewHolder.pointView.setVisibility(View.VISIBLE);
                }

                // Crew rows use the name of the notification's HashTag as their title, so that
                // HashTag must be present.
                HashTag hashtag = notify.getFilter();
                alarmSystemCrewHolder.nameView.setText(hashtag.name);
                alarmSystemCrewHolder.contentView.setText(notify.getMessage());
                alarmSystemCrewHolder.timeView.setText(notify.getDate());

                alarmSystemCrewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) clickListener.onClick(holder.itemView, position);
                    }
                });
                break;
            case 2:
                final NotifyMusicHolder alarmMusicHolder = (NotifyMusicHolder) holder;
                ImageLoader.setUserImage(alarmMusicHolder.userImageView, ConfigHelper.getUserImageById(notify.getCustomer_id()), R.drawable.ic_img_signin_defaultavatar, size, size);

                if (notify.getRead_check().equals("1")) {
                    alarmMusicHolder.userImageView.setBorderWidth(0);
                    alarmMusicHolder.pointView.setVisibility(View.INVISIBLE);
                } else {
                    alarmMusicHolder.userImageView.setBorderWidth((int) borderW);
                    alarmMusicHolder.pointView.setVisibility(View.VISIBLE);
                }

                // Music rows need the Download from getMusic; its name fills the title and its
                // image fills the thumbnail.
                Download music = notify.getMusic();
                alarmMusicHolder.nameView.setText(music.name);
                alarmMusicHolder.contentView.setText(notify.getMessage());
                alarmMusicHolder.timeView.setText(notify.getDate());
                ImageLoader.setProductCropImage(alarmMusicHolder.thumbView, R.drawable.place_holder_product_large, music.image, com.gartavio.core.helper.StringUtils.DpToPixel(context, 50), StringUtils.DpToPixel(context, 50));

                alarmMusicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) clickListener.onClick(holder.itemView, position);
                    }
                });
                break;
            default:
                // The instanceof check guards the cast; only type 3, which onCreateViewHolder
                // builds as a NotifyNormalHolder, reaches this branch.
                if (holder instanceof NotifyNormalHolder) {
                    final NotifyNormalHolder alarmNormalHolder = (NotifyNormalHolder) holder;
                    ImageLoader.setUserImage(alarmNormalHolder.userImageView, ConfigHelper.getUserImageById(notify.getCustomer_id()), R.drawable.ic_img_signin_defaultavatar, size, size);

                    if (notify.getRead_check().equals("1")) {
                        alarmNormalHolder.userImageView.setBorderWidth(0);
                        alarmNormalHolder.pointView.setVisibility(View.INVISIBLE);
                    } else {
                        alarmNormalHolder.userImageView.setBorderWidth((int) borderW);
                        alarmNormalHolder.pointView.setVisibility(View.VISIBLE);
                    }

                    // Normal rows take their title from the sender's first name rather than from
                    // an attached object.
                    alarmNormalHolder.nameView.setText(notify.getFirstname());
                    alarmNormalHolder.contentView.setText(notify.getMessage());
                    alarmNormalHolder.timeView.setText(notify.getDate());

                    alarmNormalHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onClick(holder.itemView, position);
                        }
                    });

                    // Hidden first and then set on both paths, so a recycled row never keeps a
                    // product image from an earlier item.
                    alarmNormalHolder.thumbView.setVisibility(View.GONE);
                    if (product != null) {
                        alarmNormalHolder.thumbView.setVisibility(View.VISIBLE);
                        ImageLoader.setProductCropImage(alarmNormalHolder.thumbView, R.drawable.place_holder_product_large, product.image, com.gartavio.core.helper.StringUtils.DpToPixel(context, 50), StringUtils.DpToPixel(context, 50));
                    } else {
                        alarmNormalHolder.thumbView.setVisibility(View.GONE);
                    }

                    // Only normal rows open a profile dialog from the avatar; the dialog gets the
                    // sender's customer id and an empty second argument.
                    alarmNormalHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomerInfoDialog customerInfoDialog = new CustomerInfoDialog();
                            customerInfoDialog.setData(notify.getCustomer_id(), "");
                            // Requires the adapter's context to be an Activity, whose platform
                            // FragmentManager shows the dialog.
                            customerInfoDialog.show(((Activity) context).getFragmentManager(), null);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return notifies.size();
    }

    /**
     * Read when a row is tapped, so it may be set after binding; without a listener, row taps do
     * nothing.
     */
    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Each holder looks up tvName, tvContent, tvTime, ivUser and vPoint by id, so every row layout
     * must contain those ids with view types matching these casts.
     */
    private static class NotifyNormalHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        DynamicHeightTextView contentView;
        TextView timeView;
        ImageView thumbView;
        CircleImageView userImageView;
        View pointView;

        NotifyNormalHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tvName);
            contentView = (DynamicHeightTextView) itemView.findViewById(R.id.tvContent);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            thumbView = (ImageView) itemView.findViewById(R.id.ivThumb);
            userImageView = (CircleImageView) itemView.findViewById(R.id.ivUser);
            pointView = itemView.findViewById(R.id.vPoint);
        }
    }

    /**
     * Has the same fields as the normal and product holders but is a separate type, so the bind
     * switch can cast it by view type.
     */
    private static class NotifyMusicHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        DynamicHeightTextView contentView;
        TextView timeView;

        ImageView thumbView;
        CircleImageView userImageView;
        View pointView;

        NotifyMusicHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tvName);
            contentView = (DynamicHeightTextView) itemView.findViewById(R.id.tvContent);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);

            thumbView = (ImageView) itemView.findViewById(R.id.ivThumb);
            userImageView = (CircleImageView) itemView.findViewById(R.id.ivUser);
            pointView = itemView.findViewById(R.id.vPoint);
        }
    }

    private static class NotifyProductHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        DynamicHeightTextView contentView;
        TextView timeView;

        ImageView thumbView;
        CircleImageView userImageView;
        View pointView;

        NotifyProductHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tvName);
            contentView = (DynamicHeightTextView) itemView.findViewById(R.id.tvContent);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);

            thumbView = (ImageView) itemView.findViewById(R.id.ivThumb);
            userImageView = (CircleImageView) itemView.findViewById(R.id.ivUser);
            pointView = itemView.findViewById(R.id.vPoint);
        }
    }

    /**
     * Swaps the thumbnail of the other holders for btnJoin, which the crew layout must provide as
     * a Button.
     */
    private static class NotifyCrewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        DynamicHeightTextView contentView;
        TextView timeView;

        Button joinButton;
        CircleImageView userImageView;
        View pointView;

        NotifyCrewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tvName);
            contentView = (DynamicHeightTextView) itemView.findViewById(R.id.tvContent);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);

            joinButton = (Button) itemView.findViewById(R.id.btnJoin);
            userImageView = (CircleImageView) itemView.findViewById(R.id.ivUser);
            pointView = itemView.findViewById(R.id.vPoint);
        }
    }


}
