package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

/**
 * Provides the map key of the view model named by {@link RecommendedMagazinesPackage}.
 */
public final class RecommendedTopicsPackage implements Factory<String> {
    /**
     * Key taken from RecommendedMagazinesPackage; fails if the name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(RecommendedMagazinesPackage.getName());
    }

    @Override
    public String get() {
        return getKey();
    }
}
