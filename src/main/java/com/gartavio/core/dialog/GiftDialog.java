/*
 * Shows a transparent gift picker: each gift row from LiveItemRepository becomes a page of a
 * DirectionalViewPager, every page a four-column RecyclerView grid, with a CirclePageIndicator for
 * the pages. A tap on any gift is forwarded to the GiftDialogListener, which also hears when the
 * dialog is dismissed. The header shows the logged-in user's diamond balance, refreshed on each
 * resume, and a button opens DiamondActivity. newInstance applies the transparent dialog style
 * that a plain constructor call does not.
 */
package com.gartavio.core.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import gartavio.library.layout.CirclePageIndicator;
import gartavio.library.layout.verticalViewPager.DirectionalViewPager;

import com.gartavio.core.DiamondActivity;
import com.gartavio.core.adapter.LiveItemAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.LiveItem;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.LiveItemRepository;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

public class GiftDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the last instance created by newInstance; each call replaces it.
     */
    static GiftDialog instance;
    public static GiftDialog newInstance() {
        instance = new GiftDialog();
        instance.setStyle(STYLE_NORMAL, R.style.Dialog_Transparent);
        return instance;
    }

    /**
     * One listener serves both gift taps, inherited from LiveItemAdapter's click listener, and
     * dismissal.
     */
    public interface GiftDialogListener extends LiveItemAdapter.OnLiveItemClickListener {
        void dismiss();
    }

    View rootView;
    DirectionalViewPager viewPager;
    CirclePageIndicator indicator;
    GiftPagerAdapter pagerAdapter;
    GiftDialogListener listener;
    /**
     * Each array is one page of gifts; onCreateView replaces this list with the repository's.
     */
    List<LiveItem[]> giftRows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.dialog_gift,container,false);
        rootView.findViewById(R.id.rlOutside).setOnClickListener(this);
        rootView.findViewById(R.id.rlClose).setOnClickListener(this);
        TextView tvDiamonds = (TextView)rootView.findViewById(R.id.tvDiamonds);

        // Without a login the balance reads 0; the same block runs again in onResume so the figure
        // updates after returning from DiamondActivity.
        if (ConfigHelper.isLogin()) {
            Login login = ConfigHelper.getLogin(getActivity());
            tvDiamonds.setText(login.diamond_unit);
        } else {
            tvDiamonds.setText("0");
        }

       Button btnDiamond = (Button)rootView.findViewById(R.id.btnDiamond);
        btnDiamond.setOnClickListener(this);

        giftRows = LiveItemRepository.getInstance().getList();
        pagerAdapter = new GiftPagerAdapter(giftRows);
        viewPager = (DirectionalViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The offscreen page limit is the number of pages, so with three gift rows the pager keeps
        // up to three pages on each side of the current one, which covers them all.
        viewPager.setOffscreenPageLimit(giftRows.size());
        pagerAdapter.notifyDataSetChanged();
        indicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.Dialog_Animation;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the login on every resume; rootView is already set because onCreateView runs
        // before onResume.
        TextView tvDiamonds = (TextView)rootView.findViewById(R.id.tvDiamonds);
        if (ConfigHelper.isLogin()) {
            Login login = ConfigHelper.getLogin(getActivity());
            tvDiamonds.setText(login.diamond_unit);
        } else {
            tvDiamonds.setText("0");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnDiamond:
                if (getActivity()!=null) {
                    Intent intent = new Intent(getActivity(), DiamondActivity.class);
                    // Started from the fragment with ActivityType.Diamond's value as request code,
                    // so the result returns to this fragment.
                    startActivityForResult(intent, ActivityType.Diamond.getValue());
                }
                break;
            case R.id.rlClose:
            case R.id.rlOutside:
                this.dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener hears every dismissal, whether from the close areas, an outside touch or
        // the host.
        if (listener != null) {
            listener.dismiss();
        }
    }


    public void setLiveItemAdapterListener(GiftDialogListener l)
    {
        listener = l;
    }


    private class GiftPagerAdapter extends PagerAdapter
    {
        private List<LiveItem[]> items;

        GiftPagerAdapter(List<LiveItem[]> liveItems) {
            this.items = liveItems;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets its own grid and adapter built from that row's array; the click
            // wrapper reads listener at tap time, so a listener set after the pages exist still
            // receives taps.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
            LiveItemAdapter adapter = new LiveItemAdapter(getActivity(), items.get(position));
            adapter.setClickListener(new LiveItemAdapter.OnLiveItemClickListener() {
                @Override
                public void onClick(LiveItem liveItem) {
                    if (listener != null) {
                        listener.onClick(liveItem);
                    }
                }
            });

            RecyclerView rvGift = new RecyclerView(getActivity());
            rvGift.setHasFixedSize(true);
            rvGift.setLayoutManager(gridLayoutManager);
            rvGift.setAdapter(adapter);
            // -1 for both width and height is MATCH_PARENT, so the grid fills the page.
            container.addView(rvGift, -1, -1);
            return rvGift;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the RecyclerView that instantiateItem returned, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's grid; instantiateItem builds a fresh one if that page is needed
            // again.
            container.removeView((View) object);
        }
    }
}
