// Stand-in for the TextDrawable library (com.amulyakhare:com.amulyakhare.textdrawable), which no Maven registry
// serves: only the members the app calls. It draws the text centred on a shape of the given colour, as the
// avatar placeholders need.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;

    private TextDrawable(Builder builder, String text, int color, int radius) {
        super(roundRect(radius));
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        textPaint.setTypeface(builder.font);
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static RoundRectShape roundRect(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return new RoundRectShape(radii, null, null);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        textPaint.setTextSize(Math.min(w, h) / 2f);
        float baseline = r.top + h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.left + w / 2f, baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * The library's config builder also sets text colour, font size, border, bold and upper case;
     * this stub offers only width, height and font, so text is always white and sized to half the
     * shorter side.
     */
    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder useFont(Typeface font);

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    public static class Builder implements IConfigBuilder, IShapeBuilder {
        private int width = -1;
        private int height = -1;
        /**
         * The library's default font is sans-serif light; this stub uses Typeface.DEFAULT.
         */
        private Typeface font = Typeface.DEFAULT;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(this, text, color, radius);
        }
    }
}
