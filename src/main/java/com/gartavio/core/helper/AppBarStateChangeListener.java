/*
 * Subclasses implement both callbacks; between offsets the listener keeps only the last reported
 * state.
 */
package com.gartavio.core.helper;

import android.support.design.widget.AppBarLayout;

/**
 * Turns AppBarLayout offsets into states: EXPANDED at offset 0, COLLAPSED at the full scroll
 * range, IDLE between. onStateChanged is called when the state changes, offsetChanged on every
 * offset.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starting at IDLE means a first offset between the two ends reports no state change, while a
     * first offset at 0 or at the full range does.
     */
    private State currentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        State state;
        // Offset 0 is tested first, so a bar with a zero scroll range always reads EXPANDED.
        if (verticalOffset == 0)
            state = State.EXPANDED;
        else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
            state = State.COLLAPSED;
        else
            state = State.IDLE;

        if (state != currentState) {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }

        // Runs after onStateChanged, so on a change subclasses see the new state in both
        // callbacks.
        offsetChanged(appBarLayout, state, verticalOffset);
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);

    public abstract void offsetChanged(AppBarLayout appBarLayout, State state, int verticalOffset);
}
