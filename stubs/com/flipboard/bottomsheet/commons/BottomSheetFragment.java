// Stand-in for flipboard bottomsheet's commons.BottomSheetFragment (library not served): a support
// Fragment whose view is shown as the sheet of the activity's BottomSheetLayout.
package com.flipboard.bottomsheet.commons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.ViewTransformer;

public class BottomSheetFragment extends Fragment {

    private int bottomSheetLayoutId;
    private BottomSheetLayout bottomSheetLayout;

    /**
     * Adds this fragment without a container; once its view exists it becomes the sheet of the
     * BottomSheetLayout with the given id.
     */
    public void show(FragmentManager manager, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        manager.beginTransaction().add(this, String.valueOf(bottomSheetLayoutId)).commit();
    }

    /**
     * Slides the sheet away; the fragment is removed once it is gone.
     */
    public void dismiss() {
        if (bottomSheetLayout != null && bottomSheetLayout.getSheetView() == getView()) {
            bottomSheetLayout.dismissSheet();
        } else {
            removeSelf();
        }
    }

    /**
     * The transformer for this sheet; null uses the layout's default one.
     */
    public ViewTransformer getViewTransformer() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view == null || getActivity() == null) {
            return;
        }
        bottomSheetLayout = (BottomSheetLayout) getActivity().findViewById(bottomSheetLayoutId);
        if (bottomSheetLayout != null && bottomSheetLayout.getSheetView() != view) {
            bottomSheetLayout.showWithSheetView(view, getViewTransformer(), new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout layout) {
                    removeSelf();
                }
            });
        }
    }

    private void removeSelf() {
        FragmentManager manager = getFragmentManager();
        if (manager != null && isAdded()) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
