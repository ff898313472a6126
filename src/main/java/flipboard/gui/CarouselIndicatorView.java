/*
 * Draws a page indicator for a CarouselView, either as a row of dots or as a bar with a moving
 * thumb. The style is fixed in the constructor by comparing the style string with the bar style
 * resource. setScrollPosition stores the page index and the swipe fraction and then redraws, and
 * onDraw dispatches to the dot or bar routine. setIndicatorCount resizes the view through
 * onMeasure. In bar style, colors switch or blend between normal and alternate shades according to
 * the carousel's usesDefaultColors for the current and next pages.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.DimensionUtils;

import app.R;

public class CarouselIndicatorView extends View {

    // Where to display the dots
    private int dotSize;
    private int sidePadding;
    private int barThickness;
    private int dotRadius;
    /**
     * Top margin in dp, converted into dotSize; bar style sets it to 0 so the bar sits at the top
     * edge.
     */
    private float indicatorScale = 14f;

    // Totals and current position
    private int indicatorCount = 0;
    private int selectedPosition = 0;
    private boolean isBarStyle = false;
    /**
     * Fraction of the swipe from selectedPosition toward the next page; 0 means a page is at rest.
     */
    private float offset = 0f;

    // Object used for painting
    private Paint paint;
    // Carousel attached to this dot indicator
    private CarouselView carousel;

    public CarouselIndicatorView(Context context, String style, CarouselView carousel) {
        super(context);
        // Only an exact match with the bar style string selects the bar; any other value, null
        // included, gives dots.
        if (context.getString(R.string.carousel_style_bar).equals(style)) {
            indicatorScale = 0f;
            isBarStyle = true;
        }
        this.carousel = carousel;
        initPaint();
    }

    // Draws a series of dots with highlighting reflecting the swipe progress
    private void drawDots(Canvas canvas) {
        int left = dotRadius;
        int top = dotSize + dotRadius;
        // Adding 0.5 and truncating rounds to the nearest page: position 2 with offset 0.6 gives
        // (int) 3.1 = 3, so dot 3 lights up.
        int selectedDotCenter = (int) (selectedPosition + offset + 0.5f);

        for (int i = 0; i < indicatorCount; i++) {
            paint.setColor(selectedDotCenter == i ? getSelectedColor() : getUnselectedColor());
            canvas.drawCircle(left, top, dotRadius, paint);
            // Each step is one diameter plus the padding, so with a 3 dp radius and 16 dp padding
            // the dot centers are 22 dp apart.
            left = left + dotRadius + dotRadius + sidePadding;
        }
    }

    // Draws a long bar to represent all the slides
    private void drawBar(Canvas canvas) {
        // Width left between the side paddings, split evenly per slide: width 1000 px, padding 48
        // px and 4 slides give (1000 - 96) / 4 = 226.
        int stepSize = Math.round((getWidth() - sidePadding * 2) / indicatorCount);
        // The thumb's left edge follows the swipe: position 1 with offset 0.5 gives 1.5 × 226 + 48
        // = 387 px.
        float barLeft = selectedPosition + offset;
        barLeft *= stepSize;
        barLeft += sidePadding;
        float barTop = dotSize;
        float barBase = barThickness + dotSize;
        // Draw the first part of the bar
        paint.setColor(getUnselectedColor());
        canvas.drawRect(sidePadding, barTop, barLeft, barBase, paint);
        // Draw a thumb over top
        paint.setColor(getSelectedColor());
        canvas.drawRect(barLeft, barTop, barLeft + stepSize, barBase, paint);
        // Draw the last part of the bar
        paint.setColor(getUnselectedColor());
        canvas.drawRect(barLeft + stepSize, barTop, getWidth() - sidePadding, barBase, paint);

    }


    // Setups up paint objects, and internal values, needs getContext() to return non-null
    private void initPaint() {
        // Needs a non-null getContext(), which the constructor has from super(context);
        // indicatorScale must already be set by the style check.
        dotSize = DimensionUtils.dpToPx(indicatorScale, getContext());
        sidePadding = DimensionUtils.dpToPx(16, getContext());
        barThickness = DimensionUtils.dpToPx(2, getContext());
        dotRadius = DimensionUtils.dpToPx(3, getContext());
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.indicator_unselected));
    }


    // Shared methods used to calculate color of selected and unselected.
    private boolean isPageSelected() {
        // During a swipe the next page's color flag decides, and at rest the current page's flag
        // decides.
        return offset == 0 ? carousel.usesDefaultColors(selectedPosition) : carousel.usesDefaultColors(selectedPosition + 1);
    }

    private boolean isAnimating() {
        // A blend is needed only mid-swipe, and only between two pages whose default-color flags
        // differ.
        return offset > 0 && carousel.usesDefaultColors(selectedPosition) != carousel.usesDefaultColors(selectedPosition + 1);
    }

    private int getSelectedColor() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.indicator_selected);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.indicator_selected_alt);
        // Dots always use the plain selected color, whatever the carousel flags say.
        if (!isBarStyle) {
            return selectedColor;
        }
        if (isAnimating()) {
            if (isPageSelected()) {
                // The blend weight is the swipe offset, so the color shifts gradually as the swipe
                // crosses between the two pages.
                return DimensionUtils.blendColors(unselectedColor, selectedColor, offset);
            } else {
                return DimensionUtils.blendColors(selectedColor, unselectedColor, offset);
            }
        } else if (isPageSelected()) {
            return selectedColor;
        }
        return unselectedColor;
    }

    private int getUnselectedColor() {
        // Same selection logic as getSelectedColor, applied to the unselected and unselected-alt
        // colors for the parts of the bar outside the thumb.
        int selectedColor = ContextCompat.getColor(getContext(), R.color.indicator_unselected);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.indicator_unselected_alt);
        if (!isBarStyle) {
            return selectedColor;
        }
        if (isAnimating()) {
            if (isPageSelected()) {
                return DimensionUtils.blendColors(unselectedColor, selectedColor, offset);
            } else {
                return DimensionUtils.blendColors(selectedColor, unselectedColor, offset);
            }
        } else if (isPageSelected()) {
            return selectedColor;
        }
        return unselectedColor;
    }

    // The shared/public method to update indicator with a new position and offset
    public void setScrollPosition(int position, float offset) {
        this.selectedPosition = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isBarStyle) {
            drawBar(canvas);
        } else {
            drawDots(canvas);
        }
    }


    // Finds our measurements
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Our width is the space around each dot plus room for the whole set, center vertically

        if (indicatorCount == 0) {
            // With no indicators the view takes no space.
            setMeasuredDimension(0, 0);
            return;
        }
        if (isBarStyle) {
            int height = dotSize + barThickness;
            // The bar fills whatever width the parent offers.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, height);
        } else {
            // Diameters plus the gaps between dots: 4 dots with a 6 px radius and 32 px padding
            // give 48 + 96 = 144 px.
            int width = indicatorCount * (dotRadius * 2) + (indicatorCount - 1) * (sidePadding);
            // dotSize is added above and below the dots, which keeps the row vertically centered.
            int height = dotSize + (dotRadius * 2) + dotSize;
            setMeasuredDimension(width, height);
        }
    }

    public void setIndicatorCount(int indicatorCount) {
        // Nothing happens when the count is unchanged; otherwise the view is measured again
        // because its size depends on the count.
        if (this.indicatorCount != indicatorCount) {
            this.indicatorCount = indicatorCount;
            requestLayout();
            invalidate();
        }
    }
}
