/*
 * Scales a view down while it is pressed and back to full size on release, driven by the touch
 * events passed to handleTouch. If the finger lifts while the press animation is still running,
 * the release waits in releasePending until that animation ends, so the view always reaches the
 * pressed scale before growing back.
 */
package app.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public class PressScaleHelper {
    private final View view;
    private final float scale;
    private final long duration;
    boolean releasePending = false;
    boolean isPressAnimating = false;

    public PressScaleHelper(View view, float scale, long outDuration) {
        this.view = view;
        this.scale = scale;
        this.duration = outDuration;
    }

    private void animatePress() {
        isPressAnimating = true;
        // The listener stays on the view's animator, so the release animation also ends here; both
        // flags are false by then, so that call does nothing.
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isPressAnimating = false;
                if (releasePending) {
                    releasePending = false;
                    animateRelease();
                }
            }
        });
    }

    void animateRelease() {
        view.animate().scaleX(1).scaleY(1).setDuration(duration);
    }

    public void handleTouch(MotionEvent ev) {
        // getAction is not masked, so secondary-pointer and move events match no case and are
        // ignored.
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN -> animatePress();
            case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (isPressAnimating) {
                    releasePending = true;
                } else {
                    animateRelease();
                }
            }
        }
    }
}
