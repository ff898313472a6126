package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

/**
 * Provides the map key of the section feed view model.
 */
public final class SectionFeedViewModelKey implements Factory<String> {
    /**
     * Key of the section feed view model; fails if the name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(SectionFeedViewModelName.getName());
    }

    @Override
    public String get() {
        return getKey();
    }
}
