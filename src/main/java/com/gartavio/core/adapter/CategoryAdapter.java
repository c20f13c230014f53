/*
 * Shows a RecyclerView list of categories, one row each with the category name in Roboto Bold and
 * a button whose look reflects the category's isSelect flag. The adapter keeps the list it was
 * given and reads it again on every bind, so callers change that list and notify the adapter to
 * redraw. A tap anywhere on a row goes to the listener set through setClickListener, if there is
 * one, with the row's position and its category.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.core.helper.CustomTypefaceSpan;
import com.gartavio.core.models.Category;
import com.gartavio.lovely.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private List<Category> categories;
    private Context context;
    /**
     * Optional; while it is null, row taps do nothing.
     */
    private OnCategoryClickListener listener;


    public interface OnCategoryClickListener {
        void onClick(int position, Category category);
    }

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_live_category, parent, false);

        CategoryViewHolder viewHolder = new CategoryViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        // The span covers the whole name, from 0 to its length, so CustomTypefaceSpan draws all of
        // it with the Roboto Bold asset loaded here on each bind.
        final Category category = categories.get(position);

        //set category name
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        SpannableString newstype = new SpannableString(category.name);
        newstype.setSpan(new CustomTypefaceSpan("", typeface), 0, newstype.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.nameText.setText(newstype);

        // Both branches set the text color and the background, so a recycled row never keeps the
        // previous category's look: selected is black text on the white enabled background,
        // unselected is white text on the transparent disabled one.
        if (category.isSelect) {
            holder.selectButton.setTextColor(Color.BLACK);
            holder.selectButton.setBackgroundResource(R.drawable.bg_button_white_enable);
        } else {
            holder.selectButton.setTextColor(Color.WHITE);
            holder.selectButton.setBackgroundResource(R.drawable.bg_button_white_disable_trans);
        }

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position, category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        TextView nameText;
        Button selectButton;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.llRoot);
            nameText = (TextView) itemView.findViewById(R.id.tvCategoryName);
            selectButton = (Button) itemView.findViewById(R.id.btnSelect);
            // With the button not clickable, a touch on it is not consumed there and reaches the
            // row, so the row's listener also handles taps on the button.
            selectButton.setClickable(false);
        }
    }
}
