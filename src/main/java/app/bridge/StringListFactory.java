/*
 * Supplies the string-list function from the bindings object, throwing NullPointerException at
 * once if it is null.
 */
package app.bridge;

import dagger.internal.Preconditions;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class StringListFactory {
  public static Function0<List<String>> createStringList() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getMutedAuthorsProvider());
  }
}
