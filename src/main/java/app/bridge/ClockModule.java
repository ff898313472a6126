/*
 * Returns AppBindings.createClientInfo(), and a null result makes checkNotNullFromProvides throw a
 * NullPointerException.
 */
package app.bridge;

import app.config.AppConfigProvider;

import dagger.internal.Preconditions;

/**
 * Provides the app and device identity.
 */
public final class ClockModule {
  public static AppConfigProvider create() {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.createClientInfo());
  }
}
