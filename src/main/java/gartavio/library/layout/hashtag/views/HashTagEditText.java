/*
 * Recolours the whole text after every edit: a TextWatcher strips the spans it added before and
 * adds one foreground span per TAG_PATTERN match. HashTagView uses the same pattern, so typed and
 * shown tags are found the same way. In "a#b #c_1 @x!" only #c_1 and @x match, because the '#'
 * after 'a' follows a letter.
 */
package gartavio.library.layout.hashtag.views;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EditText that colours #tags and @names (in the link colour) as they are typed.
 */
public class HashTagEditText extends EditText {

    /**
     * A '#' or '@' at the start or after a character that is not a letter or digit, then the
     * tag's letters, digits and underscores. Group 1 is the prefix, group 2 the tag.
     */
    static final Pattern TAG_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}_])([#@])([\\p{L}\\p{N}_]+)");

    public HashTagEditText(Context context) {
        super(context);
        // The watcher field is already set here, because field initialisers run before the
        // constructor body even though it is declared below.
        addTextChangedListener(colourer);
    }

    public HashTagEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(colourer);
    }

    private final TextWatcher colourer = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only this class's own span type is removed, so spans of other types on the text
            // stay.
            for (TagColourSpan span : s.getSpans(0, s.length(), TagColourSpan.class)) {
                s.removeSpan(span);
            }
            int colour = getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : getCurrentTextColor();
            // The link colour is read on each edit, so a changed link colour takes effect from the
            // next keystroke.
            Matcher matcher = TAG_PATTERN.matcher(s);
            while (matcher.find()) {
                s.setSpan(new TagColourSpan(colour), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    };

    private static class TagColourSpan extends ForegroundColorSpan {
        TagColourSpan(int colour) {
            super(colour);
        }
    }
}
