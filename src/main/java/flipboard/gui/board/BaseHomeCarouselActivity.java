package flipboard.gui.board;

import android.content.Context;

import d.b_2;

import app.util2.c_2;
import app.util2.e_2;

import flipboard.activities.FlipboardActivity;

/**
 * Activity base that injects dependencies once, as soon as a context becomes available.
 */
public abstract class BaseHomeCarouselActivity extends FlipboardActivity {
    /**
     * Guards inject() so repeated calls inject only once per instance.
     */
    private boolean injected = false;

    BaseHomeCarouselActivity() {
        // Registering in the constructor makes the listener fire before any lifecycle callback
        // that uses injected fields.
        injectOnContextAvailable();
    }

    /** Runs the injection as soon as the activity has a context. */
    private void injectOnContextAvailable() {
        addOnContextAvailableListener(new b_2() {
            @Override public void a(Context context) {
                BaseHomeCarouselActivity.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        // The flag is set before the injector call, so a re-entrant call during injection does
        // nothing.
        if (!injected) {
            injected = true;
            ((HomeCarouselInjector) ((c_2) e_2.a(this)).v()).injectInto((HomeCarouselActivity) e_2.a(this));
        }
    }
}
