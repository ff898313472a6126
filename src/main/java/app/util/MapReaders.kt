/*
 * Readers for maps parsed from JSON that accept a null map and treat it like an empty one.
 */
package app.util

/**
 * Readers for maps parsed from JSON. A missing key or a value of another type gives the default.
 */
fun Map<String, Any?>?.getMap(key: String): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    return (this?.get(key) as? Map<String, Any?>) ?: emptyMap()
}

fun Map<String, Any?>?.getBoolean(key: String, defaultValue: Boolean): Boolean {
    // A string counts only when it is exactly "true" or "false"; "TRUE" or "yes" gives the
    // default.
    return when (val value = this?.get(key)) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull() ?: defaultValue
        else -> defaultValue
    }
}

fun Map<String, Any?>?.getString(key: String, defaultValue: String?): String? {
    // Any non-null value is turned into text, so 3 gives "3"; only a missing or null value gives
    // the default.
    return this?.get(key)?.toString() ?: defaultValue
}
