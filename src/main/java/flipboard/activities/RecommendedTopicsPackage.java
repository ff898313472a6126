package flipboard.activities;

import daggerinternal.Preconditions;

import inject.Factory;

/**
 * Provides the map key of the view model named by {@link RecommendedMagazinesPackage}.
 */
public final class RecommendedTopicsPackage implements Factory {
    /**
     * Key taken from RecommendedMagazinesPackage; fails if the name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(RecommendedMagazinesPackage.getName());
    }
}
