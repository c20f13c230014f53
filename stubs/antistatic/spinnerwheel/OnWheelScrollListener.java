// Stand-in for android-spinnerwheel's OnWheelScrollListener (library not served).
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    /**
     * Called once the wheel has settled on an item; getCurrentItem() returns it.
     */
    void onScrollingFinished(AbstractWheel wheel);
}
