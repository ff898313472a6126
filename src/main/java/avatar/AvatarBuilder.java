package avatar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Letter avatars: a coloured rounded square (or circle) with a letter in its middle, for people
 * without a picture. Built as AvatarBuilder.builder().beginConfig().width(w).height(h).useFont(f)
 * .endConfig().buildRoundRect(text, color, radius).
 */
public final class AvatarBuilder {
    private int width = -1;
    private int height = -1;
    private Typeface font = Typeface.DEFAULT;
    private int textColor = 0xffffffff;

    private AvatarBuilder() {
    }

    public static AvatarBuilder builder() {
        return new AvatarBuilder();
    }

    public AvatarBuilder beginConfig() {
        return this;
    }

    public AvatarBuilder endConfig() {
        return this;
    }

    public AvatarBuilder width(int width) {
        this.width = width;
        return this;
    }

    public AvatarBuilder height(int height) {
        this.height = height;
        return this;
    }

    public AvatarBuilder useFont(Typeface font) {
        if (font != null) {
            this.font = font;
        }
        return this;
    }

    public AvatarBuilder textColor(int color) {
        this.textColor = color;
        return this;
    }

    public Drawable buildRoundRect(String text, int color, int radius) {
        return new LetterDrawable(text, color, radius, width, height, font, textColor);
    }

    public Drawable buildRound(String text, int color) {
        return new LetterDrawable(text, color, -1, width, height, font, textColor);
    }

    private static final class LetterDrawable extends Drawable {
        private final String text;
        private final int radius;
        private final int width;
        private final int height;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String text, int color, int radius, int width, int height, Typeface font, int textColor) {
            this.text = text;
            this.radius = radius;
            this.width = width;
            this.height = height;
            fill.setColor(color);
            textPaint.setColor(textColor);
            textPaint.setTypeface(font);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            RectF rect = new RectF(b);
            if (radius < 0) {
                canvas.drawOval(rect, fill);
            } else {
                canvas.drawRoundRect(rect, radius, radius, fill);
            }
            textPaint.setTextSize(Math.min(b.width(), b.height()) / 2f);
            float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, b.exactCenterX(), y, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
