package app.util

import kotlin.properties.ReadWriteProperty

/**
 * Interface that can be used to modify values in [SharedPreferences], accessed as properties.
 */
interface PreferenceDelegate<T> : ReadWriteProperty<Any?, T>
