/*
 * Callbacks for a fragment's creation, view production and destruction.
 */
package com.gartavio.core.layout.fragment;

import android.view.View;

public interface FragmentCallback {
    public void onCreateFragment();
    public void onProduce(View view);
    public void onDestroyFragment();
}
