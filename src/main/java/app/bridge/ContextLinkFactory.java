/*
 * Gets a one-string launch function for a context from the bindings object; a null result throws
 * NullPointerException at once.
 */
package app.bridge;

import android.content.Context;

import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ContextLinkFactory {
  public static Function1<String, Unit> createContextLink(Context context) {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getLaunchActivityStarter(context));
  }
}
