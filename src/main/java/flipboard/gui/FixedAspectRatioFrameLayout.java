/*
 * Measures to a size that keeps aspectRatio as width divided by height, with optional maximum
 * width and height from XML. onMeasure clamps the given sizes and derives a missing dimension from
 * the other. When both are known, it shrinks the side that breaks the ratio, then measures
 * children with exact specs. setAspectRatio requests a new layout only when the value changes.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.R;

/**
 * A frame layout which has a fixed aspect ratio.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    public float aspectRatio = 1.0f;
    private int maxWidth = -1;
    private int maxHeight = -1;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.aspectRatioAttrs);
        // The ratio is read as a fraction with base 1 and defaults to 1, a square; the maxima
        // default to -1, meaning no cap.
        aspectRatio = a.getFraction(R.styleable.aspectRatioAttrs_ratio, 1, 1, 1.0f);
        maxHeight = a.getDimensionPixelSize(R.styleable.aspectRatioAttrs_maxHeight, -1);
        maxWidth = a.getDimensionPixelSize(R.styleable.aspectRatioAttrs_maxWidth, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A size above the max is lowered to it, and an UNSPECIFIED spec takes the max as its
        // size.
        if (maxWidth > -1 && (width > maxWidth || widthMode == MeasureSpec.UNSPECIFIED)) {
            width = maxWidth;
        }
        if (maxHeight > -1 && (height > maxHeight || heightMode == MeasureSpec.UNSPECIFIED)) {
            height = maxHeight;
        }

        // A missing width is derived from the height. If both are 0, nothing changes and children
        // are measured at 0 by 0.
        if (width <= 0) {
            if (height > 0) {
                width = (int) (height * aspectRatio);
            }
        } else if (height <= 0) {
            height = (int) (width / aspectRatio);
        } else {
            // Both width and height are constrained, don't grow
            // one dimension faster than the other.  Choose the
            // dimension that we're constrained by.
            float currentAR = (float) width / (float) height;
            // E.g. at 400 x 400 with ratio 2, currentAR is 1, so height becomes 200; with ratio
            // 0.5, width becomes 200.
            if (aspectRatio > currentAR) {
                height = (int) (width / aspectRatio);
            } else if (aspectRatio < currentAR) {
                width = (int) (height * aspectRatio);
            }
        }

        // Exact specs make the frame and its children take precisely the computed size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
