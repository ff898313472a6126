/*
 * Passes the settings preferences to AppBindings.createApiClient and returns its result; a null
 * result makes checkNotNullFromProvides throw a NullPointerException.
 */
package app.bridge;

import android.content.SharedPreferences;

import app.config.ServerConfigProvider;

import dagger.internal.Preconditions;

/**
 * Provides the server config, read over the settings prefs.
 */
public final class ServerConfigModule {
  public static ServerConfigProvider create(SharedPreferences settingsSharedPrefs) {
    return Preconditions.checkNotNullFromProvides(AppBindings.INSTANCE.createApiClient(settingsSharedPrefs));
  }
}
