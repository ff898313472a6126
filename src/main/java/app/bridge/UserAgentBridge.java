/*
 * Returns AppBindings' no-argument String supplier made for the given Context; a null supplier
 * throws a NullPointerException.
 */
package app.bridge;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;

/**
 * Provides the current account's display name.
 */
public final class UserAgentBridge {
  public static Function0<String> create(Context context) {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getAccountDisplayNameProvider(context));
  }
}
