/*
 * create and get return the same constant, so the key is identical whether it is read statically
 * or through the factory.
 */
package app.gallenex;

import dagger.internal.Factory;

/**
 * Provides the map key of the create-magazine (galleNex) view model.
 */
public final class GalleNexViewModelKey implements Factory<String> {
    public static String create() {
        return "flipboard.galleNex.GalleNexViewModel";
    }

    @Override
    public String get() {
        return create();
    }
}
