/*
 * Supplies the magazine info view model name as a Dagger Factory; get and the static method return
 * it, throwing if it is null.
 */
package flipboard.gui;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class MagazineInfoViewModelKey implements Factory<String> {

    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(MagazineInfoViewModelName.getViewModelName());
    }

    @Override
    public String get() {
        return getViewModelKey();
    }
}
