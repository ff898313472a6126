/*
 * Wraps this dialog's context and layout inflater in FragmentComponentManager context wrappers and
 * injects the dialog's dependencies through a lazily created Hilt component. Either onAttach
 * overload builds the context wrapper first and then calls inject, which runs only once. inject
 * casts generatedComponent() to ComponentInjector and hands it this instance as a
 * MagazineInfoDialog. The component manager is created once, under double-checked locking on
 * componentLock, and every generatedComponent() call goes through it.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.dialog.ComposeModalDialog;

import dagger.hilt.android.flags.FragmentGetContextFix;

import app.util2.Casts;
import app.util2.Checks;
import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class BaseActivity extends ComposeModalDialog implements GeneratedComponentManager<Object> {
    /**
     * Built on the first initContext call and reused afterwards; getContext and the onAttach state
     * check both read it.
     */
    private ContextWrapper contextWrapper;
    /**
     * Taken from the Hilt get-context-fix flag; while it is false, getContext returns null
     * whenever the base context is null.
     */
    private boolean contextReady;

    private final Object componentLock = new Object();
    /**
     * volatile so that a thread passing the unlocked null check in componentManager sees a fully
     * constructed manager.
     */
    private volatile FragmentComponentManager componentManager;
    /**
     * Makes inject a one-time step, so a second attach does not inject the fields again.
     */
    private boolean injected = false;

    private void initContext() {
        // The wrapper is created once, so later calls keep the context from the first attach.
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @NonNull
    public final FragmentComponentManager componentManager() {
        if (componentManager == null) {
            // The second null check inside the lock stops two racing threads from each creating a
            // manager.
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    @NonNull
    protected FragmentComponentManager createComponentManager() {
        // Subclasses can override this to supply a different manager; componentManager calls it at
        // most once.
        return new FragmentComponentManager(this);
    }

    protected void inject() {
        if (!injected) {
            // The flag is set before the injector runs, so a nested call to inject during
            // injection does nothing.
            injected = true;
            ((ComponentInjector) generatedComponent())
                    .inject(
                            (MagazineInfoDialog) Casts.cast(this));
        }
    }

    @Override
    public Context getContext() {
        // Before attach the base context is null, and null is returned unless contextReady was set
        // from the flag.
        if (super.getContext() == null && !contextReady) {
            return null;
        }
        initContext();
        return contextWrapper;
    }

    @NonNull
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory so that ViewModels obtained from this dialog go through Hilt's
        // fragment factory.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A repeated attach must come from the same activity.
        Checks.checkState(
                contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not "
                        + "be retained.");
        initContext();
        inject();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initContext();
        inject();
    }

    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // The cloned inflater uses a context wrapped with this dialog's component, so inflated
        // views can be injected from it.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final Object generatedComponent() {
        // The first call also creates the component manager.
        return componentManager().generatedComponent();
    }
}
