/*
 * The static create and the factory get both return one fixed string, so the key never varies.
 */
package app.mentions;

import dagger.internal.Factory;

/**
 * Provides the map key of the mentions view model.
 */
public final class MentionsViewModelKey implements Factory<String> {
    public static String create() {
        return "com.flipboard.mentions.MentionsViewModel";
    }

    @Override
    public String get() {
        return create();
    }
}
