/*
 * Tracks one touch gesture from its down event and decides whether it becomes a fast horizontal
 * swipe (fling). Each move adds raw-coordinate deltas to running totals, with the horizontal
 * direction flipped for right-to-left layouts. Too much vertical drift, or a swipe that is too
 * slow, rejects the gesture for good. The thresholds come from the touch slop and screen density
 * and are computed once into static fields that all trackers share. The constructor registers the
 * tracker as the app's current touch, and end() marks the finger as lifted.
 */
package app.feed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

public class SwipeGestureTracker {

    private static int touchSlop;
    private static int minSwipeDistance;
    private static int maxVerticalDrift;
    private static float density;
    private static int flingDistancePx;

    public int pointerCount;
    public boolean flingAllowed;
    public boolean isFling;
    private final long downTime;
    private final boolean swipeEnabled;
    private float downX;
    private float lastX, lastY;
    private float totalDeltaX, totalDeltaY;
    private boolean isRejected;
    private boolean touching = true;

    public SwipeGestureTracker(MotionEvent event, boolean swipeEnabled, boolean allowFling) {
        this.swipeEnabled = swipeEnabled;
        this.flingAllowed = allowFling;
        downTime = event.getEventTime();

        Context c = FlipboardManager.getInstance().getAppContext();

        downX = event.getRawX();
        lastX = event.getRawX();
        lastY = event.getRawY();

        FlipboardManager.getInstance().setCurrentTouch(this);

        // A minSwipeDistance of 0 means the statics are not yet filled. For example, a slop of 8
        // px gives 40 px to swipe and 24 px of allowed drift, and a density of 2.75 gives a
        // flingDistancePx of 110.
        if (minSwipeDistance == 0) {
            touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
            minSwipeDistance = touchSlop * 5;
            maxVerticalDrift = touchSlop * 3;
            density = c.getResources().getDisplayMetrics().density;
            flingDistancePx = (int) (40 * density);
        }
    }

    /**
     * Returns true only on the move that makes the gesture a fling; once rejected, every later
     * move returns false.
     */
    public boolean onMove(MotionEvent event) {
        if (isRejected) {
            return false;
        }

        float previousX = lastX;
        float previousY = lastY;
        lastX = event.getRawX();
        lastY = event.getRawY();

        totalDeltaY += lastY - previousY;
        // In right-to-left layouts the sign is flipped, so a forward swipe adds a positive
        // totalDeltaX in either direction.
        if (ShareHelper.shouldUseRtlLayout()) {
            totalDeltaX += previousX - lastX;
        } else {
            totalDeltaX += lastX - previousX;
        }

        if (swipeEnabled) {
            // A move with several fingers adds its deltas to the totals but is neither judged nor
            // rejected.
            if (event.getPointerCount() > 1) {
                return false;
            }

            // Reject swipe if vertical movement exceeds threshold
            if (Math.abs(totalDeltaY) >= maxVerticalDrift) {
                isRejected = true;
                return false;
            }

            long eventTime = (event.getEventTime());
            long timeSinceDown = eventTime - downTime;

            int swipeDistancePx = (int) (density * totalDeltaX + 0.5);
            // If no time has passed since the down event, the float division gives Infinity, which
            // casts to Integer.MAX_VALUE and so counts as fast.
            float horizontalSpeedPixelsPerS = Math.abs(((float) swipeDistancePx) / timeSinceDown) * 1000;
            int horizontalSpeedPixelsPerS2 = (int) horizontalSpeedPixelsPerS;

            // Only forward motion counts. For example, with a totalDeltaX of 60, density 2 and 100
            // ms elapsed, 120 px over 0.1 s gives 1200, which is at least 850 and so is a fling. A
            // slower swipe is rejected after 500 ms but keeps being checked before then.
            if (totalDeltaX >= minSwipeDistance) {
                if (flingAllowed && (horizontalSpeedPixelsPerS2 >= 850)) {
                    isFling = true;
                    return true;
                } else if (timeSinceDown >= 500) {
                    isRejected = true;
                }
            }
        }
        return false;
    }

    /** The finger is still down: the gesture has not ended. */
    public boolean isTouching() {
        return touching;
    }

    /** The finger is down and has moved past the touch slop. */
    public boolean isDragging() {
        return touching && exceedsTouchSlop();
    }

    /** The gesture ended (up or cancel). */
    public void end() {
        touching = false;
    }

    /**
     * True once either running total passes maxVerticalDrift, for example 25 px with a slop of 8.
     */
    public boolean exceedsTouchSlop() {
        return Math.abs(totalDeltaX) > maxVerticalDrift ||
                Math.abs(totalDeltaY) > maxVerticalDrift;
    }
}
