package app.bridge;

import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Static source of the three-string text share launcher handed to the commentary view model.
 */
public final class StringQuadFactory {
  /**
   * A null launcher from the bindings object throws a NullPointerException here rather than later
   * at call time.
   */
  public static Function3<String, String, String, Unit> createStringQuad() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getTextShareLauncher());
  }
}
