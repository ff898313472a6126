package flipboard.activities;

import daggerinternal.Preconditions;

import inject.Factory;

/**
 * Provides the map key of the section feed view model.
 */
public final class SectionFeedViewModelKey implements Factory {
    /**
     * Key of the section feed view model; fails if the name is null.
     */
    public static String getKey() {
        return Preconditions.checkNotNullFromProvides(SectionFeedViewModelName.getName());
    }
}
