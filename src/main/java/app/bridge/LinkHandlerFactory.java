/*
 * Returns AppBindings' function taking a Throwable and a String with no result;
 * checkNotNullFromProvides throws a NullPointerException if it is null.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import dagger.internal.Preconditions;

/**
 * Provides the logger that reports errors to the server.
 */
public final class LinkHandlerFactory {
  public static Function2<Throwable, String, Unit> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getServerErrorLogger());
  }
}
