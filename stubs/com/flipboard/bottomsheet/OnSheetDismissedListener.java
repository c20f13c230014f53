// Stand-in for flipboard bottomsheet's OnSheetDismissedListener (library not served).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {

    /**
     * Called after the sheet view has been removed from the layout.
     */
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
