/*
 * Returns the FlipboardManager that AppBindings holds; a null manager throws a
 * NullPointerException.
 */
package app.bridge;

import flipboard.service.FlipboardManager;

import dagger.internal.Preconditions;

/**
 * Provides the one FlipboardManager, made by the application object.
 */
public final class Navigator {
  public static FlipboardManager create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.getFlipboardManager());
  }
}
