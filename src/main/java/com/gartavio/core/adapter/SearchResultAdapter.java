/*
 * Renders one kind of search result per adapter instance: the type fixed at construction picks
 * both the row layout and how each item is cast and bound. The list is untyped, so items must be
 * VendorData for USER, Product for TAG, Download for MUSIC and HashTag for CREW, or binding throws
 * ClassCastException. Every row forwards taps to the single ItemClickListener set through
 * setClickListener, passing the row view and its position. The list is shared with the caller, and
 * clear empties it in place.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.community.fragment.child.SearchResultRenewalFragment;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.vendorModel.VendorData;
import com.gartavio.lovely.R;

import gartavio.library.utility.DisplayUtils;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private SearchResultRenewalFragment.SearchResultType searchResultType;
    private ItemClickListener clickListener;
    /**
     * The raw ArrayList from the constructor is stored unchecked, so its element type is enforced
     * only by the casts in onBindViewHolder.
     */
    private ArrayList<Object> items;


    public SearchResultAdapter(Context context, SearchResultRenewalFragment.SearchResultType searchResultType, ArrayList items) {
        this.context = context;
        this.searchResultType = searchResultType;
        this.items = items;
    }

    /**
     * Delegates to the default, which returns 0 for every position; layout choice depends on
     * searchResultType alone.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        // The adapter-wide searchResultType, not viewType, selects the layout and holder class, so
        // the casts in onBindViewHolder match what is created here.
        switch (searchResultType) {
            case USER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_user, parent, false);
                viewHolder = new UserViewHolder(view);
                break;
            case TAG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_tag, parent, false);
                viewHolder = new TagViewHolder(view);
                break;
            case MUSIC:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_music, parent, false);
                viewHolder = new MusicViewHolder(view);
                break;
            case CREW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_crew, parent, false);
                viewHolder = new CrewViewHolder(view);
                break;
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The click listeners below capture this bind-time position and report it when tapped.
        final Object item = items.get(position);
        switch (searchResultType) {
            case USER:
                final VendorData vendorData = (VendorData) item;
                final UserViewHolder userHolder = (UserViewHolder) holder;

                // The avatar is looked up by customer id through ConfigHelper and loaded at 45dp
                // square, converted to pixels for the screen density.
                ImageLoader.setUserImage(
                        userHolder.avatar,
                        ConfigHelper.getUserImageById(vendorData.customer_id),
                        DisplayUtils.DpToPixel(context, 45), DisplayUtils.DpToPixel(context, 45)
                );

                // Appending an empty string turns a null first name into the text "null" instead
                // of passing null to setText.
                userHolder.name.setText(vendorData.getFirstname() + "");

                String cntFans = vendorData.getCntFans();
                String cntFollowing = vendorData.getCntFollowing();

                // Builds two count-and-label pairs separated by three spaces; with 12 fans and 3
                // following it reads "12", the fans label, then "3" and the following label.
                String content = String.format("%s %s   %s %s", cntFans, context.getString(R.string.list_item_search_result_user_fans), cntFollowing, context.getString(R.string.list_item_search_result_user_following));

                userHolder.info.setText(content);
                userHolder.right.setText(vendorData.total_count + " " + context.getString(R.string.list_item_search_result_user_videos));

                // The listener reads clickListener at tap time, so a listener set after binding
                // still receives taps from rows already shown.
                userHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClick(userHolder.itemView, position);
                        }
                    }
                });
                break;

            case TAG:
                final Product product = (Product) item;
                final TagViewHolder tagHolder = (TagViewHolder) holder;
                ImageLoader.setProductDetailImage(
                        tagHolder.thumbnail,
                        R.drawable.place_holder_product_small,
                        product.image,
                        DisplayUtils.DpToPixel(context, 55), DisplayUtils.DpToPixel(context, 55)
                );

                // Assumes product.vendor is non-null, since getVendorName is called on it
                // directly.
                tagHolder.name.setText("@" + product.vendor.getVendorName());

                // Joins hashtags as "#name " with a trailing space after each, so tags a and b
                // give "#a #b "; a null or empty list leaves the string empty and hides the crew
                // view.
                String strTag = "";
                if (product.hashTags != null && !product.hashTags.isEmpty()) {
                    for (HashTag hashTag : product.hashTags) {
                        String tagName = "#" + hashTag.name + " ";
                        strTag += tagName;
                    }
                }

                if (strTag.equals("")) {
                    tagHolder.crew.setVisibility(View.GONE);
                } else {
                    tagHolder.crew.setVisibility(View.VISIBLE);
                }

                tagHolder.crew.setText(strTag);

                // getTag must not return null, because equals is called on its result; an empty
                // tag hides the content view.
                if (product.getTag().equals("")) {
                    tagHolder.content.setVisibility(View.GONE);
                } else {
                    tagHolder.content.setVisibility(View.VISIBLE);
                }

                tagHolder.content.setText(product.getTag());

                // Uses the same three-space layout as the user row, so 4 likes and 2 comments read
                // "4", the likes label, then "2" and the comments label.
                String content1 = String.format("%s %s   %s %s", product.liked, context.getString(R.string.list_item_search_result_tag_likes), product.review_count, context.getString(R.string.list_item_search_result_tag_comments));
                tagHolder.info.setText(content1);
                tagHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClick(tagHolder.itemView, position);
                        }
                    }
                });
                break;

            case MUSIC:
                final Download music = (Download) item;
                final MusicViewHolder musicHolder = (MusicViewHolder) holder;

                // The music artwork loads from music.image at 45dp square, with no placeholder
                // argument, unlike the tag row.
                ImageLoader.setWebImage(
                        musicHolder.thumbnail,
                        music.image,
                        DisplayUtils.DpToPixel(context, 45), DisplayUtils.DpToPixel(context, 45)
                );

                musicHolder.musicName.setText(music.title);
                musicHolder.artistName.setText(music.name);
                musicHolder.right.setText(music.getMusicCount() + " " + context.getString(R.string.list_item_search_result_music_uses));

                musicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClick(musicHolder.itemView, position);
                        }
                    }
                });
                break;


            // CREW rows bind only the hashtag's name and count; no image is loaded.
            case CREW:
                final HashTag hashTag = (HashTag) item;
                final CrewViewHolder crewHolder = (CrewViewHolder) holder;
                crewHolder.name.setText(hashTag.name);
                crewHolder.right.setText(hashTag.count + " " + context.getString(R.string.list_item_search_result_crew_videos));

                crewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClick(crewHolder.itemView, position);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter reports 0 items instead of throwing.
        return items == null ? 0 : items.size();
    }

    /**
     * This one listener serves every row type; it receives the tapped row view and its bind-time
     * position.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView crew;
        TextView content;
        TextView info;

        TagViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivThumb);
            name = (TextView) itemView.findViewById(R.id.tvName);
            crew = (TextView) itemView.findViewById(R.id.tvCrew);
            content = (TextView) itemView.findViewById(R.id.tvContent);
            info = (TextView) itemView.findViewById(R.id.tvInfo);
        }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView info;
        TextView right;

        UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.ivUser);
            name = itemView.findViewById(R.id.tvName);
            info = itemView.findViewById(R.id.tvInfo);
            right = itemView.findViewById(R.id.tvRight);
        }
    }

    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView musicName;
        TextView artistName;
        TextView right;

        MusicViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivThumb);
            musicName = (TextView) itemView.findViewById(R.id.tvMusicName);
            artistName = (TextView) itemView.findViewById(R.id.tvArtistName);
            right = itemView.findViewById(R.id.tvRight);
        }
    }

    public static class CrewViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView right;

        CrewViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            right = itemView.findViewById(R.id.tvRight);
        }
    }

    /**
     * Empties the shared list in place, so the caller's list is emptied too; a null list is left
     * alone.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }
}
