package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

/**
 * Provides the map key of the view model named by {@link ViewModelNameA}.
 */
public final class ViewModelKeyA implements Factory<String> {
    /**
     * Fails if the view model name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(ViewModelNameA.getName());
    }

    @Override
    public String get() {
        return getKey();
    }
}
