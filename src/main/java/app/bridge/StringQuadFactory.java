package app.bridge;

import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Static source of the author mute (display name, user id, service) handed to the commentary view model.
 */
public final class StringQuadFactory {
  /**
   * A null function from the bindings object throws a NullPointerException here rather than later
   * at call time.
   */
  public static Function3<String, String, String, Unit> createStringQuad() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getAuthorMuter());
  }
}
