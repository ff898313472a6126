/*
 * Supplies a fixed class-name string as the view model's map key; get and create both return that
 * same constant.
 */
package app.commentary;

import dagger.internal.Factory;

/**
 * Provides the map key of the commentary view model.
 */
public final class CommentaryViewModelKey implements Factory<String> {
    public static String create() {
        return "com.flipboard.commentary.CommentaryViewModel";
    }

    @Override
    public String get() {
        return create();
    }
}
