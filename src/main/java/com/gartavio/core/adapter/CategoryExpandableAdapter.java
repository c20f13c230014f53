/*
 * Feeds an animated expandable list in which each group row is a Category and its children are the
 * entries of that category's categories list. setData must be called with a list before the view
 * asks for counts, because every lookup reads data directly. Group rows get a title, an optional
 * text color, an icon from either a bundled drawable or an image loaded through ImageLoader, and
 * an optional divider line. Child rows only show a name. Both kinds of row reuse inflated views
 * through a holder stored in the view's tag.
 */
package com.gartavio.core.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartavio.library.layout.AnimatedExpandableListView;

import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.models.Category;
import com.gartavio.lovely.R;

import java.util.List;

public class CategoryExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    public static class ChildViewHolder {
        TextView titleView;
    }

    public static class GroupViewHolder {
        LinearLayout rootLayout;
        ImageView categoryIcon;
        TextView titleView;
        ImageView arrowIcon;
        ImageView lineIcon;
    }

    private final Resources resources;

    /**
     * Side length in pixels of the square menu image: 35 dp, converted once for this context.
     */
    private final int imageSize;

    private LayoutInflater inflater;

    /**
     * The same list reference the caller passed to setData, read as it is on every call.
     */
    private List<Category> data;

    public CategoryExpandableAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        imageSize = StringUtils.DpToPixel(context, 35);
        resources = context.getResources();
    }

    public void setData(List<Category> items) {
        data = items;
    }

    @Override
    public Category getChild(int groupPosition, int childPosition) {
    	return data.get(groupPosition).categories.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions. Because hasStableIds returns true, the list treats each
        // position as the item's identity.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
        ChildViewHolder holder;
        Category item = getChild(groupPosition, childPosition);
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.list_item_category_child, parent, false);
            
            holder.titleView = (TextView) convertView.findViewById(R.id.textTitle);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        
        holder.titleView.setText(item.name);

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
    	// A group whose categories list is null counts as having no children, so it expands to
    	// nothing. getChild does not make this check.
    	return data.get(groupPosition).categories == null ? 0 : data.get(groupPosition).categories.size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        Category item = getGroup(groupPosition);
        // Only a freshly inflated row looks up its views. A recycled row takes the holder back
        // from its tag.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.list_item_category, parent, false);
            
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.llRoot);
            holder.categoryIcon = (ImageView) convertView.findViewById(R.id.ivCategory);
            holder.titleView = (TextView) convertView.findViewById(R.id.textTitle);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.ivArrow);
            holder.lineIcon = (ImageView) convertView.findViewById(R.id.ivLine);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        
        holder.titleView.setText(item.name);
        // A text_color of 0 means no color was set, and the view keeps whatever color it already
        // has.
        if (item.text_color != 0) {
            holder.titleView.setTextColor(item.text_color);
        }

    	// Single categories show a bundled drawable and record its id as a string in the view's
    	// tag. Other categories load item.image through ImageLoader at imageSize on both sides,
    	// for example 70 px at a density of 2.
    	if (item.isSingle) {
            holder.categoryIcon.setImageResource(item.resourceId);
            holder.categoryIcon.setTag(String.valueOf(item.resourceId));
    	} else {
            ImageLoader.setMenuImage(holder.categoryIcon, item.image, imageSize, imageSize);
    	}

    	// The divider's visibility is set in both branches so that a recycled row matches the
    	// current item.
    	if (item.isLine) {
    		holder.lineIcon.setVisibility(View.VISIBLE);
    	} else {
    		holder.lineIcon.setVisibility(View.GONE);
    	}

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child row can be selected, so child clicks reach the list's child click listener.
        return true;
    }
}
