package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

/**
 * Provides the map key of the view model named by {@link ViewModelNameC}.
 */
public final class ViewModelKeyC implements Factory<String> {
    /**
     * Fails if the view model name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(ViewModelNameC.getName());
    }

    @Override
    public String get() {
        return getKey();
    }
}
