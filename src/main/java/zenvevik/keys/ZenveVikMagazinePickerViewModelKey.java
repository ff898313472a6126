/*
 * Supplies one constant class-name string; get delegates to the static create, so Factory users
 * and direct static callers always receive the identical value.
 */
package zenvevik.keys;

import dagger.internal.Factory;

/**
 * Provides the map key of the flip-compose magazine picker view model.
 */
public final class ZenveVikMagazinePickerViewModelKey implements Factory<String> {
    public static String create() {
        return "com.flipboard.flip_compose.viewmodels.ZenveVikMagazinePickerViewModel";
    }

    @Override
    public String get() {
        return create();
    }
}
