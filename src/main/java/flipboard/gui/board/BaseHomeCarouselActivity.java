/*
 * Gives a HomeCarouselActivity its dependencies once the activity has a context. The constructor
 * registers a context listener that calls inject(). inject() casts the activity to Hilt's
 * component manager and passes it to the component's injectInto.
 */
package flipboard.gui.board;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import flipboard.activities.FlipboardActivity;

public abstract class BaseHomeCarouselActivity extends FlipboardActivity {
    /**
     * Set before injecting, so any second call to inject() does nothing.
     */
    private boolean injected = false;

    BaseHomeCarouselActivity() {
        injectOnContextAvailable();
    }

    /** Runs the injection as soon as the activity has a context. */
    private void injectOnContextAvailable() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override public void onContextAvailable(Context context) {
                BaseHomeCarouselActivity.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!injected) {
            injected = true;
            ((HomeCarouselInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).injectInto((HomeCarouselActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
