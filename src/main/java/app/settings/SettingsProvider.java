package app.settings;

import app.di.Module;
import dagger.internal.Preconditions;

/**
 * Module that exposes settings state, built from the settings by the factory.
 */
public final class SettingsProvider implements Module {
    // Builds the settings state from the factory and rejects a null result.
    public static UserInfoProvider provide(Settings settings) {
        return Preconditions.checkNotNullFromProvides(SettingsFactory.Companion.createSettingsState(settings));
    }
}
