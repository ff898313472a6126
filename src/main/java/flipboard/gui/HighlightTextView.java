package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import app.util.MathUtils;

/**
 * Textview class that lets you set a selection of text and highlights
 */
public class HighlightTextView extends FLTextView {
    private int clipStart;
    private int clipEnd;
    private int baseColor;
    private int highlightColor;

    public HighlightTextView(Context context) {
        super(context);
    }

    /**
     * Sets the base color and highlight color and the horizontal pixel range to highlight.
     */
    public void setHighlightRange(int baseColor, int highlightColor, int clipStart, int clipEnd) {
        this.baseColor = baseColor;
        this.highlightColor = highlightColor;
        clipStart = MathUtils.clamp(clipStart, 0, getWidth());
        clipEnd = MathUtils.clamp(clipEnd, 0, getWidth());
        if (clipStart != this.clipStart || clipEnd != this.clipEnd) {
            this.clipStart = clipStart;
            this.clipEnd = clipEnd;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Highlights are complicated, you have to draw the text lots of times
        if (clipStart <= 0 && clipEnd >= getWidth() || clipStart == clipEnd) {
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(highlightColor);
            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        } else {
            // Draw base text to left of highlight
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(0, 0, clipStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            // Draw a strip of highlighted text
            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(clipStart, 0, clipEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            // Draw the base text to the right of the highlight
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();

        }
    }
}
