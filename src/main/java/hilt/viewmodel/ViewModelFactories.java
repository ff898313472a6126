/*
 * Builds HiltViewModelFactory instances for activities and fragments. The static methods fetch a
 * ViewModelFactoryHelper through Hilt entry points on the activity or fragment. The helper
 * combines its set of Hilt ViewModel class names and its component builder with the owner's
 * default arguments and a delegate factory.
 */
package hilt.viewmodel;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import dagger.hilt.EntryPoints;

import dagger.hilt.internal.Preconditions;

import java.util.Set;

import androidx.savedstate.SavedStateRegistryOwner;

public final class ViewModelFactories {

    public static final class ViewModelFactoryHelper {
        private final Set<String> classNames;
        private final ViewModelComponentBuilder factoryModule;

        ViewModelFactoryHelper(Set<String> set, ViewModelComponentBuilder moduleProvider) {
            this.classNames = set;
            this.factoryModule = moduleProvider;
        }

        /**
         * The delegate must be non-null; Preconditions.checkNotNull rejects a null one when the
         * factory is built, not when a ViewModel is created.
         */
        private ViewModelProvider.Factory createFactory(SavedStateRegistryOwner owner, Bundle defaultArgs, ViewModelProvider.Factory delegateFactory) {
            return new HiltViewModelFactory(owner, defaultArgs, this.classNames, Preconditions.checkNotNull(delegateFactory), this.factoryModule);
        }

        ViewModelProvider.Factory createForActivity(ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
            // Default arguments are the launching intent's extras, or null when the activity has
            // no intent; fragments use their arguments bundle instead.
            return createFactory(activity, activity.getIntent() != null ? activity.getIntent().getExtras() : null, delegateFactory);
        }

        ViewModelProvider.Factory createForFragment(Fragment fragment, ViewModelProvider.Factory delegateFactory) {
            return createFactory(fragment, fragment.getArguments(), delegateFactory);
        }
    }

    public static ViewModelProvider.Factory createForActivity(ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
        // The activity must expose ActivityEntryPoint through Hilt for EntryPoints.get to return
        // the helper.
        ViewModelFactoryHelper helper = EntryPoints.get(activity, ActivityEntryPoint.class).getActivityFactories();
        return helper.createForActivity(activity, delegateFactory);
    }

    public static ViewModelProvider.Factory createForFragment(Fragment fragment, ViewModelProvider.Factory delegateFactory) {
        ViewModelFactoryHelper helper = EntryPoints.get(fragment, FragmentEntryPoint.class).getFragmentFactories();
        return helper.createForFragment(fragment, delegateFactory);
    }

    public interface ActivityEntryPoint {
        ViewModelFactoryHelper getActivityFactories();
    }

    public interface FragmentEntryPoint {
        ViewModelFactoryHelper getFragmentFactories();
    }
}
