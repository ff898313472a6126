/*
 * Keeps one sheet view at the bottom of a frame layout, above a black dim layer and the content
 * view, and slides it up by setting its translationY. showWithSheetView adds the dim and the sheet
 * and then peeks. peekSheet and expandSheet raise the sheet, and every layout pass repeats the
 * current one so the sizes stay right; dismissSheet removes both views. Every move goes through
 * setSheetTranslation, which also drives the view transformer and the dim alpha. Every state
 * change goes through setState, which notifies the listeners.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * A layout that shows a sheet view over its content view: peeked (raised by the peek translation),
 * expanded (raised by its full height, at most the layout's height) or hidden (removed).
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    /** Told of each change of the sheet's state. */
    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    /**
     * Listeners are called on a copy of these lists, so one may unregister itself during a
     * callback.
     */
    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final View dimView;
    private View contentView;
    private View sheetView;
    private State state = State.HIDDEN;
    /**
     * NaN means unset, so the default of half the height is used.
     */
    private float peekSheetTranslation = Float.NaN;
    private boolean shouldDimContentView = true;
    private ViewTransformer defaultViewTransformer;
    private ViewTransformer viewTransformer;

    public BottomSheetLayout(Context context) { this(context, null); }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(INVISIBLE);
        // A tap on the dimmed area above the sheet dismisses it.
        dimView.setOnClickListener(v -> dismissSheet());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Without setContentView, the first child inflated from XML becomes the content.
        if (contentView == null && getChildCount() > 0) contentView = getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout changes the heights, so the current position is worked out again from them.
        if (sheetView == null) return;
        if (state == State.EXPANDED) {
            expandSheet();
        } else if (state == State.PEEKED) {
            peekSheet();
        }
    }

    public void setContentView(View contentView) {
        if (this.contentView != null) removeView(this.contentView);
        this.contentView = contentView;
        // Index 0 keeps the content below the dim layer and the sheet.
        addView(contentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() { return contentView; }

    public View getSheetView() { return sheetView; }

    public State getState() { return state; }

    public boolean isSheetShowing() { return state != State.HIDDEN; }

    public void setPeekSheetTranslation(float peekSheetTranslation) { this.peekSheetTranslation = peekSheetTranslation; }

    /** The peek translation: as set, or by default half the layout's height. */
    public float getPeekSheetTranslation() {
        return Float.isNaN(peekSheetTranslation) ? getHeight() / 2f : peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) { this.shouldDimContentView = shouldDimContentView; }

    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) { this.defaultViewTransformer = defaultViewTransformer; }

    public void showWithSheetView(View sheetView) { showWithSheetView(sheetView, null); }

    /** Shows the sheet peeked (expanded when the peek translation reaches its full height). */
    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        // A sheet already showing is removed without notifying the dismissed listeners.
        if (state != State.HIDDEN) {
            removeSheet();
        }
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        setState(State.PREPARING);
        // The dim is added before the sheet, so it sits between the content and the sheet.
        if (dimView.getParent() == null) addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Existing FrameLayout params are reused, keeping the sheet's own size; other params
        // become full width with wrapped height.
        LayoutParams params = sheetView.getLayoutParams() instanceof LayoutParams
                ? (LayoutParams) sheetView.getLayoutParams()
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        addView(sheetView, params);
        peekSheet();
    }

    public void peekSheet() {
        if (sheetView == null) return;
        // For example, with a layout 1000 high and a sheet 300 high, the default peek of 500 is
        // capped at 300, so the sheet shows expanded.
        float peek = Math.min(getPeekSheetTranslation(), maxSheetTranslation());
        setSheetTranslation(peek);
        setState(peek >= maxSheetTranslation() ? State.EXPANDED : State.PEEKED);
    }

    public void expandSheet() {
        if (sheetView == null) return;
        setSheetTranslation(maxSheetTranslation());
        setState(State.EXPANDED);
    }

    /** Removes the sheet; the dismissed listeners hear of it after the state becomes HIDDEN. */
    public void dismissSheet() {
        // When no sheet shows, nothing happens and no listener is called.
        if (state == State.HIDDEN || sheetView == null) return;
        removeSheet();
        for (OnSheetDismissedListener l : new ArrayList<>(dismissedListeners)) l.onDismissed(this);
    }

    private void removeSheet() {
        View sheet = sheetView;
        // Zero translation moves the sheet below the bottom edge and hides the dim before the
        // views are removed.
        setSheetTranslation(0f);
        removeView(sheet);
        removeView(dimView);
        sheetView = null;
        viewTransformer = null;
        setState(State.HIDDEN);
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener l) { stateListeners.add(l); }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener l) { stateListeners.remove(l); }

    public void addOnSheetDismissedListener(OnSheetDismissedListener l) { dismissedListeners.add(l); }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener l) { dismissedListeners.remove(l); }

    private float maxSheetTranslation() {
        if (sheetView == null) return 0f;
        // The height falls back from laid-out to measured to the layout's own height, then is
        // capped at the layout height.
        int sheetHeight = sheetView.getHeight() > 0 ? sheetView.getHeight() : sheetView.getMeasuredHeight();
        if (sheetHeight <= 0) sheetHeight = getHeight();
        return getHeight() > 0 ? Math.min(sheetHeight, getHeight()) : sheetHeight;
    }

    private void setSheetTranslation(float translation) {
        float max = maxSheetTranslation();
        float peeked = Math.min(getPeekSheetTranslation(), max);
        if (sheetView != null) {
            // translationY is the sheet height minus the raise: a sheet 300 high raised 120 sits
            // 180 below its resting place.
            int sheetHeight = sheetView.getHeight() > 0 ? sheetView.getHeight() : (int) max;
            sheetView.setTranslationY(sheetHeight - translation);
        }
        // The transformer given with the sheet takes precedence over the default.
        ViewTransformer transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        if (transformer != null && contentView != null) {
            transformer.transformView(translation, max, peeked, this, contentView);
        }
        if (shouldDimContentView && translation > 0f) {
            // Without a transformer, the same ramp as BaseViewTransformer is used.
            float alpha = transformer != null && contentView != null
                    ? transformer.getDimAlpha(translation, max, peeked, this, contentView)
                    : (peeked == 0 ? 1f : Math.min(1f, translation / peeked)) * BaseViewTransformer.MAX_DIM_ALPHA;
            dimView.setAlpha(alpha);
            dimView.setVisibility(VISIBLE);
        } else {
            dimView.setAlpha(0f);
            dimView.setVisibility(INVISIBLE);
        }
    }

    private void setState(State state) {
        // A repeated state doesn't notify again, so a second peek while already peeked is silent.
        if (this.state == state) return;
        this.state = state;
        for (OnSheetStateChangeListener l : new ArrayList<>(stateListeners)) l.onSheetStateChanged(state);
    }
}
