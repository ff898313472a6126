package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

/**
 * Provides the map key of the view model named by {@link ViewModelNameB}.
 */
public final class ViewModelKeyB implements Factory<String> {
    /**
     * Fails if the view model name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(ViewModelNameB.getName());
    }

    @Override
    public String get() {
        return getKey();
    }
}
