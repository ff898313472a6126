/*
 * Gives LaunchActivity its own Hilt activity component and injects it through LaunchInjector once
 * a context exists. The constructor registers the context listener, inject() reaches
 * generatedComponent(), and that builds the ActivityComponentManager on its first call. The
 * default view model factory is wrapped so Hilt-provided view models resolve from this component.
 */
package flipboard.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class LaunchHiltActivity extends AppCompatActivity implements GeneratedComponentManager {
    // Lazily created the first time getComponentManager() is called.
    private volatile ActivityComponentManager componentManager;

    private final Object lock = new Object();

    private boolean injected = false;

    LaunchHiltActivity() {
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

    /**
     * Double-checked locking on lock with a volatile field: after the first build the lock is
     * skipped, and two threads that both read null still produce only one manager.
     */
    public final ActivityComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        // Injection happens at most once; the flag is set first, so a failing injector call is not
        // repeated.
        if (!injected) {
            injected = true;
            ((LaunchInjector) generatedComponent()).injectLaunch((LaunchActivity) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }
}
