/*
 * Returns AppBindings' function of two Strings with no result; a null function makes
 * checkNotNullFromProvides throw a NullPointerException.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import dagger.internal.Preconditions;

/**
 * Provides the publisher of an item's social activity (section id, item id).
 */
public final class CommentaryArgs {
  public static Function2<String, String, Unit> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getSocialActivityPublisher());
  }
}
