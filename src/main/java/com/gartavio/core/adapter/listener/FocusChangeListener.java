/*
 * Callback taking a row's view and a boolean flag on focus change.
 */
package com.gartavio.core.adapter.listener;

import android.view.View;

public interface FocusChangeListener {
    void onFocusChange(View itemView, boolean flag);
}
