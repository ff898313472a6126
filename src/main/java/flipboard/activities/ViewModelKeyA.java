package flipboard.activities;

import daggerinternal.Preconditions;

import inject.Factory;

/**
 * Provides the map key of the view model named by {@link ViewModelNameA}.
 */
public final class ViewModelKeyA implements Factory {
    /**
     * Fails if the view model name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(ViewModelNameA.getName());
    }
}
