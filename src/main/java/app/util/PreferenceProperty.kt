/*
 * Backs the preference delegates: each read and write goes straight to SharedPreferences through
 * the given getter and setter. The key is the explicit key, or else the property name. Writes use
 * apply, so they are saved asynchronously.
 */
package app.util

import android.content.SharedPreferences
import kotlin.reflect.KProperty

internal class PreferenceProperty<T>(
    private val preferences: SharedPreferences,
    private val key: String?,
    private val defaultValue: T,
    private val getter: SharedPreferences.(key: String, defaultValue: T) -> T,
    private val setter: SharedPreferences.Editor.(key: String, value: T) -> SharedPreferences.Editor
) : PreferenceDelegate<T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return preferences.getter(key ?: property.name, defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        preferences.edit().setter(key ?: property.name, value).apply()
    }
}
