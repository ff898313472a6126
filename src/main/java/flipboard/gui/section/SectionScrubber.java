/*
 * A horizontal page scrubber that lays out a left label, a seek bar, a right label and a busy
 * spinner in one centred row. The seek bar always runs from 0 to 10000. setPosition turns a page
 * index into progress, and onProgressChanged turns a user's drag back into a page, telling the
 * listener only when the page changes; releasing the bar reports onScrubFinished. The seek bar's
 * width grows with numberOfPages, up to the space left beside the labels and spinner. drawForPage
 * paints the labels and the bar for any page onto a given canvas, then puts the live position
 * back.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;

import app.feed.ShareHelper;

import app.R;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private SeekBar seekBar;
    private FLBusyView busyView;
    private ScrubListener listener;
    /**
     * The last page index, from setPosition or from a user drag.
     */
    private int position;
    /**
     * Both mappings use numberOfPages - 1 steps; with the default of 5, each step is 2500 progress
     * units.
     */
    private int numberOfPages = 5;

    /**
     * the maximum child height
     */
    private int measuredChildHeight;

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Reads the current measured heights, so the result is only meaningful after the children have
     * been measured.
     */
    private int maxChildHeight() {
        int max = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            max = Math.max(getChildAt(i).getMeasuredHeight(), max);
        }
        return max;
    }

    /**
     * @return the y min (0) and max (1) in an array
     */
    private int[] computeVerticalBounds(View child, int height, int bottom) {
        // Centers the child in a band of the given height that ends at bottom. For example, with
        // height 48, child 20 and bottom 60, the buffer is 14, so the child spans 26 to 46.
        int buffer = (height - child.getMeasuredHeight()) / 2;

        int y2 = bottom - buffer;
        int y1 = y2 - child.getMeasuredHeight();
        return new int[] { y1, y2 };
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_section_scrubber, this);
        leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left);
        rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right);
        (seekBar = (SeekBar) findViewById(R.id.seek_bar)).setOnSeekBarChangeListener(this);
        // A large maximum gives fine steps for converting between page and progress.
        seekBar.setMax(10000);
        busyView = (FLBusyView) findViewById(R.id.busy_view);
    }

    public void drawForPage(Canvas canvas, int page) {
        ShareHelper.assertUiThread("SectionScrubber:drawForPage");

        // The canvas is not this view's own, so each child is translated to its laid-out offset
        // before drawing.
        if (leftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }

        if (rightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }

        // setPosition changes the real seek bar's progress, so the old position is restored after
        // drawing. Both calls set progress from code, so onProgressChanged sees fromUser as false
        // and the listener is not called.
        int oldPosition = position;
        setPosition(page);
        canvas.save();
        canvas.translate(seekBar.getLeft(), seekBar.getTop());

        seekBar.draw(canvas);
        setPosition(oldPosition);
        canvas.restore();
    }

    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int h = b - t;
        int maxChildHeight = maxChildHeight();

        int busyWidth = busyView.getMeasuredWidth();
        int totalViewWidth = leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth();
        // pull equal padding from each end to simulate centering
        int totalPadding = r - l - busyWidth * 2;
        totalPadding -= totalViewWidth + getResources().getDimensionPixelSize(R.dimen.grid_item_padding_start) * 2;

        // slide over enough to the right to by the width of the busy
        // view plus half the padding
        int x = busyWidth + totalPadding / 2;

        int[] bounds;
        if (leftLabel.getVisibility() != GONE) {
            bounds = computeVerticalBounds(leftLabel, maxChildHeight, h);
            leftLabel.layout(x, bounds[0], x + leftLabel.getMeasuredWidth(), bounds[1]);
        }
        // x moves past the left label's measured width plus one gap, even when that label is GONE.
        x += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.grid_item_padding_start);

        bounds = computeVerticalBounds(seekBar, maxChildHeight, h);
        seekBar.layout(x, bounds[0], x + seekBar.getMeasuredWidth(), bounds[1]);

        x += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.grid_item_padding_start);
        if (rightLabel.getVisibility() != GONE) {
            bounds = computeVerticalBounds(rightLabel, maxChildHeight, h);
            rightLabel.layout(x, bounds[0], x + rightLabel.getMeasuredWidth(), bounds[1]);
        }

        // The spinner follows the right label after the ad-banner margin instead of the grid gap.
        x += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.ad_banner_controls_margin);
        bounds = computeVerticalBounds(busyView, maxChildHeight, h);
        busyView.layout(x, bounds[0], x + busyView.getMeasuredWidth(), bounds[1]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        measuredChildHeight = 0;
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Both labels are measured only when the left label is not GONE; the right label's own
        // visibility is not checked here.
        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);
            rightLabel.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);
        }

        busyView.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);

        int busyWidth = busyView.getMeasuredWidth();
        measuredChildHeight = Math.max(busyView.getMeasuredHeight(), rightLabel.getMeasuredHeight());

        // The room for the seek bar is the width minus both labels, minus twice the spinner plus
        // two gaps, minus the margin. For example, w 1000, labels 100 each, spinner 40 and gap 16
        // give 1000 - 200 - 144 = 656, less the margin.
        int totalPadding = busyWidth + getResources().getDimensionPixelSize(R.dimen.grid_item_padding_start) * 2;
        int seekBarMaxWidth = w - leftLabel.getMeasuredWidth() - rightLabel.getMeasuredWidth();
        seekBarMaxWidth -= totalPadding * 2;
        seekBarMaxWidth -= getResources().getDimensionPixelSize(R.dimen.ad_banner_controls_margin);

        // The seek-bar height comes straight from its layout params and is used as an exact pixel
        // size.
        int seekBarHeight = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, seekBarHeight);

        Resources resources = getResources();
        Drawable d = ResourcesCompat.getDrawable(resources, R.drawable.seek_bar_tick_mark, null);
        int minWidth = d.getMinimumWidth();
        // The bar is one tick-mark minimum width per page, capped at the available room. For
        // example, 5 pages with 24px ticks gives 120px.
        int minTotalWidth = numberOfPages * minWidth;
        seekBar.measure(
                MeasureSpec.makeMeasureSpec(Math.min(minTotalWidth, seekBarMaxWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekBarHeight, MeasureSpec.EXACTLY)
        );

        int height = maxChildHeight();

        setMeasuredDimension(w, height);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress is mapped back to the nearest page. For example, 5 pages at progress 6300
            // gives round(4 × 0.63) = round(2.52) = 3.
            int page = (int) Math.round((numberOfPages - 1) * 1.0 / 10000.0 * progress);
            // position is updated only when a listener is set and the page has actually changed,
            // so dragging within one page sends nothing.
            if (listener != null && page != this.position) {
                this.position = page;
                listener.onPositionChanged(position);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onScrubFinished();
        }
    }

    public void setLeftLabelClick(OnClickListener listener) {
        leftLabel.setOnClickListener(listener);
    }

    public void setLoading(boolean loading) {
        ShareHelper.assertUiThread("SectionScrubber:setLoading");
        if (loading) {
            busyView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the spinner's space, so the rest of the row does not shift.
            busyView.setVisibility(INVISIBLE);
        }
    }

    public void setNumberOfPages(int numberOfPages) {
        ShareHelper.assertUiThread("SectionScrubber:setNumberOfPages");
        // The seek-bar width depends on the page count, so a layout pass is requested. The
        // position is reapplied because each page now maps to a different progress value: page 2
        // moves from 5000 with 5 pages to 2500 with 9.
        if (numberOfPages != this.numberOfPages) {
            this.numberOfPages = numberOfPages;
            seekBar.requestLayout();
            setPosition(this.position);
        }
    }

    public void setPosition(int index) {
        ShareHelper.assertUiThread("SectionScrubber:setPosition");
        // Page to progress is index / (numberOfPages - 1) × max. For example, page 1 of 5 gives
        // 0.25 × 10000 = 2500.
        float completePercent = index * 1.0f / (numberOfPages - 1);
        float progress = completePercent * seekBar.getMax();
        int newProgress = Math.round(progress);
        seekBar.setProgress(newProgress);
        this.position = index;
    }

    public void setRightLabelClick(OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    public void setScrubberListener(ScrubListener listener) {
        this.listener = listener;
    }

    /**
     * onPositionChanged receives each new page while the user drags; onScrubFinished is called
     * when the touch is released.
     */
    public interface ScrubListener {
        void onPositionChanged(int index);

        void onScrubFinished();
    }
}
