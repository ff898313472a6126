/*
 * Turns a stream of pressed-state updates into start and end events with the press duration. The
 * state kept between calls is the last pressed value and the start time; only false-to-true and
 * true-to-false transitions call the listener, and repeated updates with the same state do
 * nothing.
 */
package app.feed;

import android.os.SystemClock;

import feed.FeedItemView;

/**
 * Tracks pressed state changes and notifies a {@link Listener} when a press starts and how long it lasted.
 */
public class PressTracker implements FeedItemView {
    private boolean pressed = false;
    private long pressStartTime = 0;
    private final Listener listener;

    public PressTracker(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPressedChanged(boolean nowPressed) {
        if (!pressed && nowPressed) {
            // elapsedRealtime is monotonic, so a wall-clock change during a press cannot make the
            // duration negative; e.g. a press at 1000 ms released at 1350 ms reports 350.
            pressStartTime = SystemClock.elapsedRealtime();
            listener.onPressed();
        } else if (pressed && !nowPressed) {
            long pressTime = SystemClock.elapsedRealtime() - pressStartTime;
            pressStartTime = 0;
            listener.onReleased(pressTime);
        }
        // The flag is stored after the checks, since both branches compare against the previous
        // state.
        pressed = nowPressed;
        return nowPressed;
    }

    public interface Listener {
        void onPressed();
        void onReleased(long pressTimeInMs);
    }
}
