/*
 * Static setters that assign the sheet's injected fields directly, so those fields must stay
 * visible to this package.
 */
package app.commentary;

import app.config.ServerConfigProvider;
import coil.ImageLoader;

/**
 * Sets the injected fields of {@link CommentaryComposeBottomSheet} (what Hilt's generated members
 * injector does; DaggerAppComponent calls it).
 */
public final class CommentaryComposeBottomSheet_MembersInjector {
    public static void injectImageLoader(CommentaryComposeBottomSheet instance, ImageLoader imageLoader) {
        instance.imageLoader = imageLoader;
    }

    public static void injectServerConfig(CommentaryComposeBottomSheet instance, ServerConfigProvider serverConfig) {
        // The server config is stored in the field named flapConfig.
        instance.flapConfig = serverConfig;
    }
}
