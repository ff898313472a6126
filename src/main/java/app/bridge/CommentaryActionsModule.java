/*
 * Returns AppBindings' function from a String to a Boolean; checkNotNullFromProvides throws a
 * NullPointerException if it is null.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;

import dagger.internal.Preconditions;

/**
 * Provides the check whether a service is linked to the user.
 */
public final class CommentaryActionsModule {
  public static Function1<String, Boolean> create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getServiceLinkedChecker());
  }
}
