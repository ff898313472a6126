package flipboard.gui;

import inject.Providers;

import notifications.ViewModelKeyProvider;

public final class MagazineInfoViewModelKey implements ViewModelKeyProvider {

    /**
     * Resolved through Providers on every call; nothing is cached here.
     */
    public static String getViewModelKey() {
        return Providers.provide(MagazineInfoViewModelName.getViewModelName());
    }
}
