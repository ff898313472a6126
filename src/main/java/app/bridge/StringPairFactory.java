/*
 * Supplies the two-string function from the bindings object, throwing NullPointerException at once
 * if it is null.
 */
package app.bridge;

import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StringPairFactory {
  public static Function2<String, String, Unit> createStringPair() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getProfileLinkSetter());
  }
}
