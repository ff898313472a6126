/*
 * Like the other providers, this opens one named private file; repeated calls share a single
 * instance.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides the "user_settings" preferences: the per-user settings.
 */
public final class UserSettingsPrefsModule {
    public static SharedPreferences create(Context context) {
        return context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }
}
