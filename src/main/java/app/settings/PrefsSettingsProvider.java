package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import app.di.Module;
import dagger.internal.Preconditions;

/**
 * Module that builds settings from the context and shared preferences; each call returns a new
 * factory result.
 */
public final class PrefsSettingsProvider implements Module {
    // Builds the settings from the factory and rejects a null result.
    public static Settings provide(Context context, SharedPreferences preferences) {
        return Preconditions.checkNotNullFromProvides(SettingsFactory.Companion.createSettings(context, preferences));
    }
}
