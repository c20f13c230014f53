/*
 * Turns each TAG_PATTERN match in the text given to setText into a clickable span covering the
 * prefix and the tag. LinkMovementMethod routes taps on those spans to TagSpan.onClick, which
 * calls whatever listener is set then.
 */
package gartavio.library.layout.hashtag.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

import gartavio.library.layout.hashtag.listener.OnHashTagClickListener;

/**
 * TextView whose #tags and @names are tappable. The text is scanned on every setText; a tap
 * reaches the listener set at the time of the tap.
 */
public class HashTagView extends TextView {

    private OnHashTagClickListener onHashTagClickListener;

    public HashTagView(Context context) {
        super(context);
        // Without a movement method, clickable spans get no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public HashTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnHashTagClickListener(OnHashTagClickListener listener) {
        this.onHashTagClickListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text is passed straight through without a scan.
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = HashTagEditText.TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            final char prefix = matcher.group(1).charAt(0);
            final String tag = matcher.group(2);
            // Group 1's start to group 2's end is the whole match, so in "hi #sale" the span
            // covers "#sale" and a tap reports '#' and "sale".
            spannable.setSpan(new TagSpan(prefix, tag), matcher.start(1), matcher.end(2),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Always stored as SPANNABLE, whatever type the caller asked for, so the spans are kept.
        super.setText(spannable, BufferType.SPANNABLE);
    }

    private class TagSpan extends ClickableSpan {
        private final char prefix;
        private final String tag;

        TagSpan(char prefix, String tag) {
            this.prefix = prefix;
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            // With no listener set, a tap on a tag does nothing here.
            if (onHashTagClickListener != null) {
                onHashTagClickListener.onClick(HashTagView.this, prefix, tag);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Tags are drawn in the link colour and without the underline that ClickableSpan adds
            // by default.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
