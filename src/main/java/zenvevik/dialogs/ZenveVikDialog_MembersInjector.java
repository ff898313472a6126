/*
 * Assigns the image loader directly to the dialog's public field. It must run before the dialog
 * reads imageLoader.
 */
package zenvevik.dialogs;

import coil.ImageLoader;

/**
 * Sets the injected fields of {@link ZenveVikDialog} (what Hilt's generated members injector
 * does; DaggerAppComponent calls it).
 */
public final class ZenveVikDialog_MembersInjector {
    public static void injectImageLoader(ZenveVikDialog instance, ImageLoader imageLoader) {
        instance.imageLoader = imageLoader;
    }
}
