package flipboard.gui;

import dagger.internal.Preconditions;

import notifications.ViewModelKeyProvider;

public final class MagazineInfoViewModelKey implements ViewModelKeyProvider {

    /**
     * Resolved through Providers on every call; nothing is cached here.
     */
    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(MagazineInfoViewModelName.getViewModelName());
    }
}
