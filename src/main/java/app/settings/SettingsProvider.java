package app.settings;

import app.di.Module;
import app.util.Providers;

/**
 * Module that exposes settings state, built from the settings by the factory.
 */
public final class SettingsProvider implements Module {
    // Builds the settings state from the factory and rejects a null result.
    public static UserInfoProvider provide(Settings settings) {
        return Providers.checkNotNull(SettingsFactory.Companion.createSettingsState(settings));
    }
}
