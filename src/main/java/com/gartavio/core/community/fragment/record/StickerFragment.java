/*
 * Shows a bottom sheet holding a six-column grid of sticker images and hands item taps to a
 * listener the host supplies. The host fills the sticker list with setResourceList and sets the
 * listeners. The click listener only reaches the adapter if it is set before the view is created.
 * The adapter reads the same list object the fragment owns, and view creation and fragment
 * destruction are reported through the lifecycle callback.
 */
package com.gartavio.core.community.fragment.record;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartavio.core.adapter.StickerAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.helper.GuideHelper;
import com.gartavio.core.layout.fragment.FragmentCallback;
import com.gartavio.lovely.R;
import com.flipboard.bottomsheet.ViewTransformer;
import com.flipboard.bottomsheet.commons.BottomSheetFragment;

import java.util.ArrayList;

public class StickerFragment extends BottomSheetFragment {

    public static StickerFragment newInstance() {
        return new StickerFragment();
    }

    /**
     * Stays null until onCreateView runs, so setResourceList called earlier only fills the list
     * and skips the refresh.
     */
    private StickerAdapter adapter;
    private RecyclerView recyclerView;

    // 이미지의 리소스 아이디들을 가진곳
    private ArrayList<StickerAdapter.StickerItem> resourceList = new ArrayList<>();

    // 클릭 리스너
    private ItemClickListener clickListener;

    // 생명주기 리스너
    private FragmentCallback lifeCycleListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sticker, container, false);

        GuideHelper.showGuide(getContext(), (LinearLayout) rootView.findViewById(R.id.llGuide03), R.drawable.guide_record_sticker_01, "record_sticker_01", null);

        // 어댑터 초기화
        adapter = new StickerAdapter(getContext(), resourceList);
        // The listener is handed to the adapter only here, so calling setClickListener after the
        // view exists does not change the current adapter.
        if(clickListener != null)
            adapter.setClickListener(clickListener);

        // 레이아웃 매니저 초기화
        GridLayoutManager manager = new GridLayoutManager(getContext(), 6);
        // With six spans, positions 0 to 14 take two spans each, so they fill five rows of three.
        // From position 15 on, each item takes one span, giving six per row.
        manager.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup(){
            public int getSpanSize(int _position) {
                return _position < 15 ? 2 : 1;
            }
        });

        // RecyclerView 초기화
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvItem);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // 갱신
        adapter.notifyDataSetChanged();

        if(lifeCycleListener != null)
            lifeCycleListener.onCreateFragment();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // recyclerView is null if the view was never created; otherwise every resume scrolls the
        // grid back to the first item.
        if(recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(lifeCycleListener != null)
            lifeCycleListener.onDestroyFragment();
    }

    @Override
    public ViewTransformer getViewTransformer() {
        return super.getViewTransformer();
    }

    /**
     * The list object given to the adapter is cleared and refilled in place, never replaced, so
     * the adapter's reference keeps seeing the new items.
     */
    public void setResourceList(ArrayList<StickerAdapter.StickerItem> _resourceList) {
        // 이미지 리소스 목록 세팅
        resourceList.clear();
        resourceList.addAll(_resourceList);

        // 어댑터 변경
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    /** 리스너 정의 */
    public void setClickListener(ItemClickListener _recyclerViewClickListener) {
        clickListener = _recyclerViewClickListener;
    }

    public void setLifeCycleListener(FragmentCallback _fragmentCallback) {
        lifeCycleListener = _fragmentCallback;
    }

}
