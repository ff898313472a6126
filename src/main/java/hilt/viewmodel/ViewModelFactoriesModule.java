/*
 * Wraps the Hilt ViewModel class names and the component builder into the ViewModelFactoryHelper
 * that ViewModelFactories uses.
 */
package hilt.viewmodel;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import java.util.Set;

public final class ViewModelFactoriesModule {
    public static ViewModelFactories.ViewModelFactoryHelper provide(Set<String> hiltViewModelClassNames, ViewModelComponentBuilder factoryInterface) {
        return new ViewModelFactories.ViewModelFactoryHelper(hiltViewModelClassNames, factoryInterface);
    }
}
