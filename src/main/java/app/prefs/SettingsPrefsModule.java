/*
 * A static provider for a named private preferences file. Context.getSharedPreferences returns the
 * same instance for the same name within a process.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides the "flipboard_settings" preferences: the app settings (FlipboardManager's preferences, the base-URL overrides).
 */
public final class SettingsPrefsModule {
    public static SharedPreferences create(Context context) {
        return context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
    }
}
