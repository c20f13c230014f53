/*
 * Shows selectable hashtag chips for a list of TagCloud models, storing the selection on the
 * models themselves so it survives recycling and can be read back with getSelectTag. Each tap
 * flips the model's select flag, swaps the chip between the enabled and disabled background and
 * text color, and moves selectCount up or down by one.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.models.tagCloudModel.TagCloud;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class TagCloudAdapter extends RecyclerView.Adapter<TagCloudAdapter.TagCloudViewHolder> {
    private Context context;
    /**
     * Starts at 0 and moves by one per tap, while getSelectTag reads each model's flag directly.
     */
    private int selectCount = 0;
    private List<TagCloud> tagClouds;

    public TagCloudAdapter(Context context, List<TagCloud> tagClouds) {
        this.tagClouds = tagClouds;
        this.context = context;
    }

    @Override
    public TagCloudViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tag_cloud, parent, false);
        return new TagCloudViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TagCloudViewHolder holder, int position) {
        final TagCloud tagCloud = tagClouds.get(position);
        // Upper-casing is for display only: the vendor tag "summer" shows as "#SUMMER", while
        // getSelectTag returns "summer".
        holder.tagText.setText("#" + tagCloud.getVendor_tag().toUpperCase());

        // Styling comes from the model's flag at bind time, so a recycled chip shows the state of
        // its new tag.
        if (!tagCloud.isSelect()) {
            holder.container.setBackgroundResource(R.drawable.bg_button_tag_cloud_disable);
            holder.tagText.setTextColor(context.getResources().getColor(R.color.lovely));
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_button_tag_cloud_enable);
            holder.tagText.setTextColor(context.getResources().getColor(R.color.white));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is restyled directly before the flag is flipped, so no notify call is
                // needed for the change to show.
                if (tagCloud.isSelect()) {
                    holder.container.setBackgroundResource(R.drawable.bg_button_tag_cloud_disable);
                    holder.tagText.setTextColor(context.getResources().getColor(R.color.lovely));
                    selectCount--;
                } else {
                    holder.container.setBackgroundResource(R.drawable.bg_button_tag_cloud_enable);
                    holder.tagText.setTextColor(context.getResources().getColor(R.color.white));
                    selectCount++;
                }
                tagCloud.setSelect(!tagCloud.isSelect());
            }
        });
    }

    @Override
    public int getItemCount() {
        return tagClouds.size();
    }

    public int getSelectCount() {
        return selectCount;
    }

    /**
     * Walks every model in list order and returns the unmodified vendor tag of each selected one,
     * or an empty list when none is selected.
     */
    public List<String> getSelectTag() {
        List<String> tags = new ArrayList<String>();
        for (TagCloud tag : tagClouds) {
            if (tag.isSelect()) {
                tags.add(tag.getVendor_tag());
            }
        }
        return tags;
    }

    public class TagCloudViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView tagText;

        public TagCloudViewHolder(View itemView) {
            super(itemView);
            this.container = (LinearLayout) itemView.findViewById(R.id.llTagCloud);
            this.tagText = (TextView) itemView.findViewById(R.id.tvTagCloud);
        }
    }
}
