/*
 * Implements an editable text view drawn as a sticker: behind each text line it paints a colored
 * block with rounded corners, so lines next to each other form one connected shape. Changes to
 * size, gravity, background mode or sticker color all go through refreshStyle, which picks the
 * text color, clears the background and calls drawBackground. drawBackground gets per-line pixel
 * widths from measureLines and wrapLineWidths. It places each row by gravity, compares
 * neighbouring widths to decide which corners to round, and paints the rows through
 * createBackgroundPath into a bitmap that becomes the background. Touches are ignored unless
 * editable is set, and a back key press goes to the registered callback.
 */
package com.gartavio.core.layout.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.lovely.R;

import java.util.ArrayList;

public class TextSticker extends AppCompatEditText {

    /// <summary>
    /// 1 : Default text sticker. Text alignment is sticked to each other.
    /// 2 : Text sticked to left side and text-alignment is sticked to other lines on right side.
    /// 3 : Text sticked to right side and text-alignment is sticked to other lines on left side.
    /// </summary>
    public static final int TEXT_SORT_VALUE_LEFT = Gravity.LEFT|Gravity.TOP;
    public static final int TEXT_SORT_VALUE_RIGHT = Gravity.RIGHT|Gravity.TOP;
    /**
     * Index order matches the summary's 1, 2 and 3. drawBackground compares getGravity() against
     * these exact combined values, so any other gravity value gets the centered layout and the
     * general corner rule.
     */
    public static final int[] TEXT_SORT_VALUES = {
            Gravity.CENTER,
            TEXT_SORT_VALUE_LEFT,
            TEXT_SORT_VALUE_RIGHT
    };

    /// <summary>
    /// Transparent : Text is drawn in the sticker color over a nearly invisible background.
    /// Opaque, Translucent : Background is drawn in the sticker color and text is black or white.
    /// </summary>
    public enum BackgroundMode {
        /**
         * Painted at alpha 1 out of 255, while the text itself takes the sticker color.
         */
        TRANSPARENT,
        /**
         * OPAQUE paints at alpha 255 and TRANSLUCENT at alpha 128.
         */
        OPAQUE,
        TRANSLUCENT
    }

    /// <summary>
    /// Called when the back key is pressed before the IME handles it.
    /// </summary>
    public interface TextStickerCallback {
        void onCallbackTextSticker();
    }

    /**
     * Gates dispatchTouchEvent only; changing it does not restyle the view.
     */
    private boolean editable;
    private int stickerColor;
    private BackgroundMode backgroundMode;
    private TextStickerCallback callback;
    /**
     * Radius in pixels, set to 5dp in initDefaults and passed as both radii to
     * createBackgroundPath.
     */
    private int cornerRadius = 0;

    public TextSticker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs after super so getContext() and resources are available for the dp conversion and
        // the background resource.
        this.initDefaults();
    }

    public TextSticker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initDefaults();
    }

    public TextSticker(Context context) {
        this(context, null);

        this.initDefaults();
    }

    /// <summary>
    /// Default values. not editable, transparent, white sticker color, corner-radius 5dp.
    /// </summary>
    private void initDefaults() {
        this.editable = false;
        this.backgroundMode = BackgroundMode.TRANSPARENT;
        this.stickerColor = Color.WHITE;
        this.cornerRadius = StringUtils.DpToPixel(getContext(), 5);

        // White text matches the TRANSPARENT rule in refreshStyle for the default white sticker
        // color. The resource background stays until refreshStyle first runs after layout.
        this.setTextColor(Color.WHITE);
        this.setBackgroundResource(R.drawable.bg_text_view_text_sticker);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Restyles once the size is known. Before the first layout getWidth() is still 0 and
        // refreshStyle returns early, so later measure passes do the drawing.
        this.refreshStyle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When not editable the event is reported as unhandled, so the EditText gets no
        // touch-driven focus or selection.
        return editable ? super.dispatchTouchEvent(event) : false;
    }

    /// <summary>
    /// A back key press is delivered to the callback and consumed.
    /// </summary>
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-down of back is consumed, whether or not a callback is registered. The
        // key-up and every other key take the normal IME path.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (callback != null)
                callback.onCallbackTextSticker();

            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);

        // Row margins and corner flags in drawBackground depend on gravity, so the background is
        // redrawn.
        this.refreshStyle();
    }

    public void setTextStickerCallback(TextStickerCallback callback) {
        this.callback = callback;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBackgroundMode(BackgroundMode mode) {
        // Both text color and fill alpha depend on the mode, so the style is rebuilt.
        this.backgroundMode = mode;

        this.refreshStyle();
    }

    public void setStickerColor(int color) {
        this.stickerColor = color;

        this.refreshStyle();
    }

    public BackgroundMode getBackgroundMode() {
        return this.backgroundMode;
    }

    public int getStickerColor() {
        return this.stickerColor;
    }

    /// <summary>
    /// Select to color priority for BackgroundMode, StickerColor.
    /// </summary>
    private void refreshStyle() {
        // Not laid out yet.
        if (this.getWidth() == 0 || this.getHeight() == 0)
            return;

        // TRANSPARENT shows the sticker color in the text. The other modes paint that color behind
        // the text, so the text switches to a contrasting color.
        if (this.backgroundMode == BackgroundMode.TRANSPARENT) {
            this.setTextColor(this.stickerColor);
        }
        else {
            // -1 is Color.WHITE and -16777216 is Color.BLACK: a white sticker gets black text and
            // any other color gets white text.
            this.setTextColor(this.stickerColor == -1 ? -16777216 : -1);
        }

        // Exclude selector background.
        this.setBackground(null);

        // Draw background for TextView.
        this.drawBackground();
    }

    /// <summary>
    /// Draws a rounded background behind each line of text.
    /// </summary>
    private void drawBackground() {
        // Width of each line.
        ArrayList<Float> _lines = this.measureLines(this.getText().toString());

        // Each row takes one font spacing of height; for example, 3 lines at 40px spacing give a
        // 120px background.
        float lineSpacing = this.getPaint().getFontSpacing();
        int textSort = getGravity();
        float width = this.getMeasuredWidth();
        float height = lineSpacing * _lines.size();

        LogHelper.writeLog("TextSticker", "view.height " + this.getMeasuredHeight() + ", background.height " + height);

        // Empty text gives no rows, so the view keeps no background, since refreshStyle has
        // already cleared it.
        if (height <= 0)
            return;

        // Rows below the clamped height fall outside the bitmap and are clipped by the canvas.
        if (this.getMeasuredHeight() < height)
            height = this.getMeasuredHeight();

        // The initial value of 1 stays for TRANSPARENT, which keeps a faint fill that is not zero.
        int alpha = 1;

        switch (this.backgroundMode) {
            case OPAQUE: alpha = 255; break;
            case TRANSLUCENT: alpha = 128; break;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The sticker color's own alpha is dropped and replaced by the mode alpha.
        paint.setColor(Color.argb(alpha, Color.red(stickerColor), Color.green(stickerColor), Color.blue(stickerColor)));
        paint.setAntiAlias(true);

        Bitmap bitmap = Bitmap.createBitmap(this.getMeasuredWidth(), (int)height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float _startPosX = 0;
        float _endPosX = 0;
        // Holds the previous drawn row's width. It is reset to 0 after a blank row, so the next
        // row counts as the start of a block.
        float _oldWidth = 0;
        for (int i = 0; i < _lines.size(); i++) {
            float _diffWidth = width - _lines.get(i);

            // Blank rows draw nothing but still take their line height, leaving a gap in the
            // shape.
            if (_lines.get(i) <= 0) {
                _oldWidth = 0;
                continue;
            }

            // Centered by default.
            float _leftMargin = _diffWidth / 2;

            // Left, Top alignment.
            if (textSort == (Gravity.LEFT | Gravity.TOP)) {
                _leftMargin = StringUtils.DpToPixel(getContext(), 5);
            }
            // Right, Top alignment.
            if (textSort == (Gravity.RIGHT | Gravity.TOP)) {
                // Right-aligned rows end 5dp from the right edge: with width 300, a 200px row and
                // 5dp equal to 10px, the margin is 100 - 10 = 90 and the row spans 90 to 290.
                _leftMargin = _diffWidth - StringUtils.DpToPixel(getContext(), 5);
            }

            _startPosX = _leftMargin;
            _endPosX = _lines.get(i) + _leftMargin;

            float _startPosY = lineSpacing * i;
            float _endPosY = _startPosY + lineSpacing;

            boolean isLeftTop = true;
            boolean isRightTop = true;
            boolean isLeftBottom = true;
            boolean isRightBottom = true;

            // Top corners stay square when the row above is at least as wide, and bottom corners
            // when the row below is. For example, centered widths 100 then 60 round both ends of
            // the first row but only the bottom of the second.
            if (_oldWidth >= _lines.get(i))
                isLeftTop = isRightTop = false;
            if (_lines.size() > i+1) {
                if (_lines.get(i+1) >= _lines.get(i))
                    isLeftBottom = isRightBottom = false;
            }

            // Left-aligned rows share a straight left edge, so their left corners round only at
            // the start or end of a block: on the first or last row, or next to a blank row.
            if (textSort == (Gravity.LEFT | Gravity.TOP)) {
                isLeftTop = isLeftBottom = false;

                if (i == 0)
                    isLeftTop = true;
                if (i == _lines.size()-1)
                    isLeftBottom = true;

                if (_oldWidth <= 0)
                    isLeftTop = true;
                if (_lines.size() > i+1 && _lines.get(i+1) <= 0)
                    isLeftBottom = true;
            }
            // Same rule, mirrored for the shared right edge.
            if (textSort == (Gravity.RIGHT | Gravity.TOP)) {
                isRightTop = isRightBottom = false;

                if (i == 0)
                    isRightTop = true;
                if (i == _lines.size()-1)
                    isRightBottom = true;

                if (_oldWidth <= 0)
                    isRightTop = true;
                if (_lines.size() > i+1 && _lines.get(i+1) <= 0)
                    isRightBottom = true;
            }

            Path path = createBackgroundPath(_startPosX, _startPosY, _endPosX, _endPosY, cornerRadius, cornerRadius,
                    isLeftTop, isRightTop, isLeftBottom, isRightBottom);
            canvas.drawPath(path, paint);

            LogHelper.writeLog("TextSticker", "index " + i + " RectF left " + _startPosX + ", top " + _startPosY + ", right " + _endPosX + ", bottom " + _endPosY);
            LogHelper.writeLogDebug("TextSticker", "index " + i + " topLeft " + isLeftTop + ", topRight " + isRightTop + ", bottomLeft " + isLeftBottom + ", bottomRight " + isRightBottom + ", corners " + cornerRadius);

            _oldWidth = _lines.get(i);
        }

        // A new bitmap is built on every refresh and becomes the background drawable.
        this.setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    /// <summary>
    /// Measures the width of each line of the given text.
    /// </summary>
    /// <param name="_lineText">Blank lines are added with width 0.</param>
    /// <returns>measured line widths by pixels.</returns>
    private ArrayList<Float> measureLines(String _lineText) {
        ArrayList<Float> _lines = new ArrayList<>();
        String _currentText = "";
        float _measuredWidth = 0;

        // After the first segment, _currentIndex points at the newline that ended the previous
        // segment, so each substring starts with that newline and replace strips it.
        int _currentIndex = 0;
        int _lastIndex = 0;

        _lastIndex = _lineText.indexOf("\n");
        while (_lastIndex != -1) {
            _currentText = _lineText.substring(_currentIndex, _lastIndex).replace("\n", "");

            // Blank line.
            if (StringUtils.IsNullOrWhiteSpace(_currentText)) {
                // Whitespace-only lines count as blank here, but the final segment below is
                // measured even when it is only spaces.
                _lines.add(0f);
            }
            else {
                _measuredWidth = this.getPaint().measureText(_currentText);

                // A line wider than the view is split.
                if (this.getMeasuredWidth() < _measuredWidth) {
                    _lines.addAll(wrapLineWidths(_measuredWidth));
                }
                else {
                    _lines.add(_measuredWidth);
                }
            }

            _currentIndex = _lastIndex;
            _lastIndex = _lineText.indexOf("\n", _lastIndex + 1);
        }

        // Last line.
        _currentText = _lineText.substring(_currentIndex, _lineText.length()).replace("\n", "");
        // Empty text adds nothing. A trailing newline still adds a row: "a\n" gives [width of "a",
        // 0], because the last segment is measured as an empty string.
        if (_currentIndex < _lineText.length()) {
            _measuredWidth = this.getPaint().measureText(_currentText);

            // A line wider than the view is split.
            if (this.getMeasuredWidth() < _measuredWidth) {
                _lines.addAll(wrapLineWidths(_measuredWidth));
            }
            else {
                _lines.add(_measuredWidth);
            }
        }

        return _lines;
    }

    /// <summary>
    /// Splits a line wider than the view into full-width lines and the remainder.
    /// </summary>
    private ArrayList<Float> wrapLineWidths(float _measuredWidth) {
        ArrayList<Float> _lines = new ArrayList<>();

        // First part fills the whole width.
        _lines.add((float)this.getMeasuredWidth());

        // Remainder of the line.
        _measuredWidth = _measuredWidth - this.getWidth();
        // Recurses until the remainder fits, splitting by pixel width rather than at word breaks.
        // In a view whose width and measured width are both 200, a 450px line gives [200, 200,
        // 50]; a remainder exactly equal to the width stays one row.
        if (this.getMeasuredWidth() < _measuredWidth) {
            _lines.addAll(wrapLineWidths(_measuredWidth));
        }
        else {
            _lines.add(_measuredWidth);
        }

        return _lines;
    }

    /// <summary>
    /// Builds a rectangle path whose corners are rounded only where the flags are set.
    /// </summary>
    private Path createBackgroundPath(float left, float top, float right, float bottom, float horizontalRadius, float verticalRadius,
                                      boolean isLeftTop, boolean isRightTop, boolean isLeftBottom, boolean isRightBottom) {
        Path path = new Path();
        // Radii are clamped to at least zero and at most half the row's size, so the arcs never
        // overlap; a 20px radius on a 30px-high row becomes 15.
        if (horizontalRadius < 0)
            horizontalRadius = 0;
        if (verticalRadius < 0)
            verticalRadius = 0;

        final float width = right - left;
        final float height = bottom - top;

        if (horizontalRadius > width / 2)
            horizontalRadius = width / 2;
        if (verticalRadius > height / 2)
            verticalRadius = height / 2;

        // Lengths of the straight edges between corners. The path is traced counterclockwise,
        // starting on the right edge just below the top-right corner.
        final float widthMinusCorners = (width - (2 * horizontalRadius));
        final float heightMinusCorners = (height - (2 * verticalRadius));

        // Right-Top.
        path.moveTo(right, top + verticalRadius);
        if (isRightTop) {
            // Negative sweeps run counterclockwise. Start angles 0, 270, 180 and 90 are the right,
            // top, left and bottom points of each corner's oval. With forceMoveTo false, each arc
            // is joined to the current point by a line.
            path.arcTo(new RectF(right - 2 * horizontalRadius, top, right, top + (2 * verticalRadius)),
                    0, -90, false);
        }
        else {
            // A square corner steps out to the corner point, then along the next edge. With equal
            // radii, as drawBackground passes them, these steps land exactly on the rectangle's
            // corner.
            path.rLineTo(0, -horizontalRadius);
            path.rLineTo(-horizontalRadius, 0);
        }

        // Left-Top.
        path.rLineTo(-widthMinusCorners, 0);
        if (isLeftTop) {
            path.arcTo(new RectF(left, top, left + (2 * horizontalRadius), top + (2 * verticalRadius)),
                    270, -90, false);
        }
        else {
            path.rLineTo(-horizontalRadius, 0);
            path.rLineTo(0, horizontalRadius);
        }

        // Left-Bottom.
        path.rLineTo(0, heightMinusCorners);
        if (isLeftBottom) {
            path.arcTo(new RectF(left, bottom - (2 * verticalRadius), left + (2 * horizontalRadius),
                            bottom),
                    180, -90, false);
        }
        else {
            path.rLineTo(0, verticalRadius);
            path.rLineTo(verticalRadius, 0);
        }

        // Right-Bottom.
        path.rLineTo(widthMinusCorners, 0);
        if (isRightBottom) {
            path.arcTo(new RectF(right - (2 * horizontalRadius), bottom - (2 * verticalRadius),
                            right, bottom),
                    90, -90, false);
        }
        else {
            path.rLineTo(verticalRadius, 0);
            path.rLineTo(0, -verticalRadius);
        }

        // Right-Top (Close).
        path.rLineTo(0, -heightMinusCorners);
        path.close();

        return path;
    }

}
