/*
 * This opens the private "uid-prefs" file; repeated calls in one process get the same instance.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides the "uid-prefs" preferences: the user ids FlipboardManager saves (uid, udid, tuuid).
 */
public final class UserPrefsModule {
    public static SharedPreferences create(Context context) {
        return context.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE);
    }
}
