package flipboard.activities;

import daggerinternal.Preconditions;

import inject.Factory;

/**
 * Provides the map key of the first launch cover view model.
 */
public final class FirstLaunchCoverViewModelKey implements Factory {
    /**
     * Key of the first launch cover view model; fails if the name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(FirstLaunchCoverViewModelName.getName());
    }
}
