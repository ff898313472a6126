/*
 * Returns AppBindings' function from a String and an Integer to a Drawable, built with the given
 * Context; a null one makes checkNotNullFromProvides throw a NullPointerException.
 */
package app.bridge;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function2;

import dagger.internal.Preconditions;

/**
 * Provides the default avatar drawn for a name and size.
 */
public final class IconResolverFactory {
  public static Function2<String, Integer, Drawable> create(Context context) {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getDefaultAvatarFactory(context));
  }
}
