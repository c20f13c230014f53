/*
 * Shows music categories in a RecyclerView, each row an image and a title, and reports taps to one
 * ItemClickListener by position. Each bind loads the category image at an 80dp square and sets a
 * new click listener on the row root. setClickListener has to be called before rows can be tapped,
 * because onClick calls the listener directly.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.lovely.R;

import java.util.List;

public class MusicCategoryAdapter extends RecyclerView.Adapter<MusicCategoryAdapter.CategoryViewHolder> {
    public static final String TAG = "MusicCategoryAdapter";
    /**
     * Held by reference; changes to the caller's list show only after the adapter is notified.
     */
    private List<Category> categories;
    private Context context;
    private ItemClickListener clickListener;

    public MusicCategoryAdapter(Context context, List<Category> categoryNames) {
        this.context = context;
        this.categories = categoryNames;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_music_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        Category category = categories.get(position);
        ImageLoader.setWebImage(holder.categoryImage, category.image, StringUtils.DpToPixel(context, 80), StringUtils.DpToPixel(context, 80));
        holder.categoryTitle.setText(category.name);
        // The listener captures the position passed to this bind; if items move without a rebind,
        // the index reported is the one from when the row was last bound.
        holder.categoryRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout categoryRoot;
        ImageView categoryImage;
        TextView categoryTitle;


        CategoryViewHolder(View itemView) {
            super(itemView);
            categoryRoot = (RelativeLayout) itemView.findViewById(R.id.rlMusicCategory);
            categoryImage = (ImageView) itemView.findViewById(R.id.ivMusicCategory);
            categoryTitle = (TextView) itemView.findViewById(R.id.tvMusicCategoryTitle);
        }
    }
}
