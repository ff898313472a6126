package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import app.di.Module;
import app.util.Providers;

/**
 * Module that builds settings from the context and shared preferences; each call returns a new
 * factory result.
 */
public final class PrefsSettingsProvider implements Module {
    // Builds the settings from the factory and rejects a null result.
    public static Settings provide(Context context, SharedPreferences preferences) {
        return Providers.checkNotNull(SettingsFactory.Companion.createSettings(context, preferences));
    }
}
