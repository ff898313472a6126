/*
 * Same pattern for the general view model: get defers to create, which returns the one constant
 * class-name string.
 */
package zenvevik.keys;

import dagger.internal.Factory;

/**
 * Provides the map key of the flip-compose view model.
 */
public final class ZenveVikViewModelKey implements Factory<String> {
    public static String create() {
        return "com.flipboard.flip_compose.viewmodels.ZenveVikViewModel";
    }

    @Override
    public String get() {
        return create();
    }
}
