package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

/**
 * Provides the map key of the first launch cover view model.
 */
public final class FirstLaunchCoverViewModelKey implements Factory<String> {
    /**
     * Key of the first launch cover view model; fails if the name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(FirstLaunchCoverViewModelName.getName());
    }

    @Override
    public String get() {
        return getKey();
    }
}
