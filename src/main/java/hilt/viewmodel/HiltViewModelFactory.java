/*
 * Creates ViewModels, sending classes named in hiltClassNames to a saved-state factory backed by
 * Hilt and every other class to the delegate factory. For a Hilt class, each creation builds a
 * fresh ViewModel component from the SavedStateHandle. It then reads the component's map of
 * providers keyed by class name and returns that provider's instance.
 */
package hilt.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import dagger.hilt.EntryPoints;

import javax.inject.Provider;

import java.util.Map;
import java.util.Set;

import androidx.savedstate.SavedStateRegistryOwner;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class HiltViewModelFactory implements ViewModelProvider.Factory {
    private final ViewModelProvider.Factory delegate;
    private final Set<String> hiltClassNames;
    private final AbstractSavedStateViewModelFactory hiltFactory;

    public interface ViewModelMap {
        Map<String, Provider<ViewModel>> getFactories();
    }

    public HiltViewModelFactory(
            SavedStateRegistryOwner owner,
            Bundle defaultArgs,
            Set<String> hiltClassNames,
            ViewModelProvider.Factory delegate,
            ViewModelComponentBuilder factoryProvider) {

        // The component is built per creation, so each ViewModel gets its own SavedStateHandle. A
        // class listed in hiltClassNames but missing from the provider map throws
        // IllegalStateException.
        this.hiltFactory = new AbstractSavedStateViewModelFactory(owner, defaultArgs) {
            @Override
            protected <T extends ViewModel> T create(String key, Class<T> cls, SavedStateHandle handle) {
                Map<String, Provider<ViewModel>> map = EntryPoints.get(factoryProvider.savedStateHandle(handle).build(), ViewModelMap.class).getFactories();
                Provider<ViewModel> provider = map.get(cls.getName());
                if (provider != null) {
                    return (T) provider.get();
                }
                throw new IllegalStateException("Expected the @HiltViewModel-annotated class '" + cls.getName() + "' to be available in the multi-binding of @HiltViewModelMap but none was found.");
            }
        };
        this.hiltClassNames = hiltClassNames;
        this.delegate = delegate;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Routing is by fully qualified class name; the extras variant below applies the same
        // rule.
        if (hiltClassNames.contains(modelClass.getName())) {
            return hiltFactory.create(modelClass);
        }
        return delegate.create(modelClass);
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        if (hiltClassNames.contains(modelClass.getName())) {
            return hiltFactory.create(modelClass, extras);
        }
        return delegate.create(modelClass, extras);
    }
}
