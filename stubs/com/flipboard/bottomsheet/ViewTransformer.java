// Stand-in for flipboard bottomsheet's ViewTransformer (library not served).
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {

    /**
     * Called each time the sheet moves. translation is the visible sheet height in pixels, view is
     * the content view behind the sheet.
     */
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
