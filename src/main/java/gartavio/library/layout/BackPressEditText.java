/*
 * Passes the back key to a listener while this field has the input method up, by catching it in
 * onKeyPreIme before the keyboard consumes it; each setOnBackPressListener call replaces the one
 * listener.
 */
package gartavio.library.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key pressed while the keyboard is up, which an activity never
 * sees because the keyboard takes it first.
 */
public class BackPressEditText extends EditText {

    public interface OnBackPressListener {
        void onBackPress();
    }

    /**
     * The same listener under the other name some screens use.
     */
    public interface BackPressListener extends OnBackPressListener {
    }

    /**
     * Null means back presses are not reported; it is read on every key event, so a later set
     * takes effect at the next press.
     */
    private OnBackPressListener listener;

    public BackPressEditText(Context context) {
        super(context);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reported on release; the keyboard still closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onBackPress();
        }
        // The parent's result is always returned, so the press is never consumed here and the
        // input method still handles it.
        return super.onKeyPreIme(keyCode, event);
    }
}
