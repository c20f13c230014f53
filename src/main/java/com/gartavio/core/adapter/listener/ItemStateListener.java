/*
 * Callback reporting a boolean state change for the row at a position.
 */
package com.gartavio.core.adapter.listener;

public interface ItemStateListener {
    void onItemStateChange(int position, boolean flag);
}
