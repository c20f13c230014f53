/*
 * Lets callers of BlurBehind.execute know when setBackground can use the new picture.
 */
package gartavio.library.utility.blurbehind;

/**
 * Called on the UI thread once BlurBehind.execute has the blurred picture ready.
 */
public interface BlurCompleteListener {
    void onBlurComplete();
}
