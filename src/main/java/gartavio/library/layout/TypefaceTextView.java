/*
 * Declares a TextView subclass that adds nothing beyond the two usual constructors, so it behaves
 * exactly as a TextView and can be inflated by name from layouts.
 */
package gartavio.library.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the brand banners. Its font is the app's default one, which ShopApplication puts in
 * place of the platform's default typefaces.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
