/*
 * Common base for community fragments. It tracks an active flag, wires a toolbar whose back arrow
 * reports to a CommunityFragmentListener, and forwards activity results to the fragment on top of
 * its own stack. Subclasses must implement onBackPressed.
 */
package com.gartavio.core.community.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gartavio.core.listener.ProductActionListener;
import com.gartavio.lovely.R;

import java.util.Stack;

public abstract class CommunityBaseFragment extends Fragment {

    protected ProductActionListener shopListener;
    /**
     * Only the top entry receives forwarded activity results.
     */
    protected Stack<CommunityBaseFragment> fragmentStack = new Stack<>();
    protected boolean isActive = false;
    protected CommunityFragmentListener communityListener;

    public abstract boolean onBackPressed();

    protected void setToolbarTitle(View v, int resourceId) {
        setupToolbar(v, getText(resourceId).toString());
    }

    // Same toolbar as setToolbarTitle: back arrow (onBackEvent) and title.
    protected void setToolbar(View v, int resourceId) {
        setToolbarTitle(v, resourceId);
    }

    /**
     * Expects the view to contain R.id.toolbar and R.id.toolbarTitle; the back icon is wrapped
     * before tinting so it can take the theme font colour.
     */
    protected void setupToolbar(View v, String title) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        Drawable d = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_back_24dp));
        DrawableCompat.setTint(d, getResources().getColor(R.color.theme_font_color));
        toolbar.setNavigationIcon(d);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackEvent();
            }
        });
        setTitleText(v, title);
    }

    protected void setTitleText(View v, String title) {
        TextView toolbarTitle = (TextView) v.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
        toolbarTitle.setTextColor(getResources().getColor(R.color.theme_font_color));
    }

    /**
     * activate and deactivate only flip isActive; subclasses extend deactivate with their own
     * work.
     */
    public void activate() {
        isActive = true;
    }

    public void deactivate() {
        isActive = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are not passed to super, so with an empty stack they go nowhere.
        if (!fragmentStack.isEmpty()) {
            CommunityBaseFragment fragment = fragmentStack.peek();
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With no listener set, the back arrow does nothing.
     */
    public void onBackEvent() {
        if (communityListener != null)
            communityListener.onBackEvent();
    }

    public final void setBauShopListener(ProductActionListener bauShopListener) {
        this.shopListener = bauShopListener;
    }

    public void setCommunityFragmentListener(CommunityFragmentListener listener) {
        this.communityListener = listener;
    }

    public interface CommunityFragmentListener {
        void onBackEvent();
    }
}
