package app.util

import android.content.SharedPreferences

/**
 * Returns a property delegate for access to a [SharedPreferences] [Boolean] value.
 * @param name The name of the preference to modify. If `null` is specified, the name of
 * the annotated property is used.
 * @param defaultValue The default value of the property.
 */
fun SharedPreferences.booleanPreference(name: String? = null, defaultValue: Boolean = false): PreferenceDelegate<Boolean> {
    // Getter and setter are passed as references so one delegate class serves every value type.
    return PreferenceProperty(
        this,
        name,
        defaultValue,
        SharedPreferences::getBoolean,
        SharedPreferences.Editor::putBoolean
    )
}

/**
 * Returns a property delegate for access to a [SharedPreferences] [Long] value.
 * @param name The name of the preference to modify. If `null` is specified, the name of
 * the annotated property is used.
 * @param defaultValue The default value of the property.
 */
fun SharedPreferences.longPreference(name: String? = null, defaultValue: Long = -1L): PreferenceDelegate<Long> {
    // -1 is what a read returns while the key is absent.
    return PreferenceProperty(
        this,
        name,
        defaultValue,
        SharedPreferences::getLong,
        SharedPreferences.Editor::putLong
    )
}

/**
 * Returns a property delegate for access to a [SharedPreferences] [String] value.
 * @param name The name of the preference to modify. If `null` is specified, the name of
 * the annotated property is used.
 * @param defaultValue The default value of the property.
 */
fun SharedPreferences.stringPreference(name: String? = null, defaultValue: String? = null): PreferenceDelegate<String?> {
    // getString can return null, so the property type is nullable.
    return PreferenceProperty(
        this,
        name,
        defaultValue,
        SharedPreferences::getString,
        SharedPreferences.Editor::putString
    )
}

/** [booleanPreference] in its function form: `by booleanPreferenceWithDefaults(prefs, name, default)`. */
fun booleanPreferenceWithDefaults(prefs: SharedPreferences, name: String? = null, defaultValue: Boolean = false): PreferenceDelegate<Boolean> =
    prefs.booleanPreference(name, defaultValue)
