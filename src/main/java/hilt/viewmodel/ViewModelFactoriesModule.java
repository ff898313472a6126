package hilt.viewmodel;

import builders.ViewModelComponentBuilder;

import inject.Provider;

import java.util.Set;

public final class ViewModelFactoriesModule implements Provider {
    /**
     * Wraps the class-name set and builder in a new helper on each call.
     */
    public static ViewModelFactories.ViewModelFactoryHelper provide(Set<String> hiltViewModelClassNames, ViewModelComponentBuilder factoryInterface) {
        return new ViewModelFactories.ViewModelFactoryHelper(hiltViewModelClassNames, factoryInterface);
    }
}
