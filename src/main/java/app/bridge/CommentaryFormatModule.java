/*
 * Returns AppBindings' launcher, which takes a Context, two Strings and a callback that receives a
 * Boolean; a null launcher makes checkNotNullFromProvides throw a NullPointerException.
 */
package app.bridge;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import dagger.internal.Preconditions;

/**
 * Provides the launcher of a service login.
 */
public final class CommentaryFormatModule {
  public static Function4<Context, String, String, Function1<? super Boolean, Unit>, Unit> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getServiceLoginLauncher());
  }
}
