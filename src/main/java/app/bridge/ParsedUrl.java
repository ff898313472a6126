/*
 * Returns AppBindings' no-argument String supplier; a null supplier throws a NullPointerException.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

/**
 * Provides the supplier of the Flipboard account's id.
 */
public final class ParsedUrl {
  public static Function0<String> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getFlipboardAccountIdProvider());
  }
}
