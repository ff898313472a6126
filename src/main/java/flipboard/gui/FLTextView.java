/*
 * Text view that applies an app typeface chosen by a style name, and lets the ColorHolder spans of
 * spanned text be recoloured for light or dark themes. The attribute constructors resolve the
 * style name from XML and set up the paint outside the layout editor, while the context-only
 * constructor uses the normal typeface directly. setText hooks span click handling whenever the
 * new text carries any spans, before handing it to the base class.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.feed.TextSpanUtils;

import flipboard.service.FlipboardManager;

import app.R;

import app.util.DimensionUtils;

public class FLTextView extends AppCompatTextView implements ImageFetcher, FLTextIntf {

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTextStyle(attrs);
        if (!isInEditMode()) {
            DimensionUtils.setupPaint(context, getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextStyle(attrs);
        if (!isInEditMode()) {
            DimensionUtils.setupPaint(context, getPaint());
        }
    }

    public FLTextView(Context context) {
        super(context);
        setTypeface(FlipboardManager.getInstance().getNormalTypeface());
    }

    /**
     * The custom style attribute wins; otherwise the name falls back to normal or to one derived
     * from the android textStyle attribute. attrs is read without a null check, so callers must
     * pass an AttributeSet.
     */
    private void applyTextStyle(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.fontStyleAttrs);
        String textStyle = a.getString(R.styleable.fontStyleAttrs_style);
        a.recycle();
        if (textStyle == null) {
            textStyle = "normal";
            String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (value != null && (value.equals("") || value.equals(""))) {
                textStyle = "bold";
            }
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypefaceByName(textStyle));
        }
    }

    public void setTextSize(int unit, int size) {
        super.setTextSize(unit, size);
    }

    /**
     * Float variant of setTextSize, forwarding the size unchanged.
     */
    public void setTextSizeCompat(int unit, float size) {
        super.setTextSize(unit, size);
    }

    /**
     * Picks the dark or light span colour, then updates each ColorHolder span in place. Plain
     * text, or text without such spans, returns without a redraw. postInvalidate lets this be
     * called off the UI thread.
     */
    public void updateSpanColors(boolean isDark) {
        int color = ContextCompat.getColor(getContext(), isDark ? R.color.spanTextDark : R.color.spanText);
        CharSequence currentText = getText();
        if (!(currentText instanceof Spanned)) {
            return;
        }

        Spanned spannedText = (Spanned) currentText;
        int len = spannedText.length();
        TextSpanUtils.ColorHolder[] spans = spannedText.getSpans(0, len, TextSpanUtils.ColorHolder.class);
        if (spans.length == 0) {
            return;
        }
        for (TextSpanUtils.ColorHolder span : spans) {
            span.setColor(color);
        }
        postInvalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Any span type, not only ColorHolder, triggers the click listener setup, which runs
        // before super.setText.
        if (text instanceof Spanned) {
            if (((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
                TextSpanUtils.setSpanClickListener(this);
            }
        }
        super.setText(text, type);
    }
}
