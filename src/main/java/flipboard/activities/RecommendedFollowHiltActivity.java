/*
 * Injects a RecommendedFollowActivity through its generated Hilt component once a context is
 * available: the constructor registers a listener, and its inject() call passes the activity to
 * RecommendedFollowInjector.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class RecommendedFollowHiltActivity extends FlipboardActivity {
    private boolean injected = false;

    RecommendedFollowHiltActivity() {
        injectOnContextAvailable();
    }

    /**
     * Registers context listener to inject when a {@link Context} is available.
     */
    private void injectOnContextAvailable() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!injected) {
            // The casts throw ClassCastException unless this is a RecommendedFollowActivity whose
            // class chain implements GeneratedComponentManager.
            injected = true;
            ((RecommendedFollowInjector) ((GeneratedComponentManager) UnsafeCasts.unsafeCast(this)).generatedComponent()).injectRecommendedFollow((RecommendedFollowActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
