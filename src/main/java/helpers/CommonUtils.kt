/*
 * Static helpers callable from Java: a SHA-1 hex string, a human-readable byte size, and
 * default-aware String and Boolean readers for a nullable JSON map.
 */
package helpers

import app.util.getBoolean as readBoolean
import app.util.getString as readString
import util.sha1Str
import java.util.Locale

/** Small helpers the app manager uses: hashing, byte sizes and readers of JSON maps. */
object CommonUtils {

    /** The SHA-1 of [value] as 40 lowercase hex digits. */
    @JvmStatic
    fun sha1(value: String): String = sha1Str(value)

    /** A byte count for logs, in the largest unit that keeps it at 1 or more: "512B", "1.5KB", "3.2MB", "1.1GB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the unit reaches TB. For example, 1536
        // becomes 1.5 with unit KB, and 5 TB of bytes stays at 5120 with unit TB.
        while (value >= 1024.0 && unit < units.size - 1) {
            value /= 1024.0
            unit++
        }
        // Sizes under 1024 keep their exact integer, as do negative sizes. Otherwise one decimal
        // is printed, and Locale.US keeps the decimal point a dot, so 1536 gives "1.5KB".
        return if (unit == 0) "${bytes}B" else String.format(Locale.US, "%.1f%s", value, units[unit])
    }

    @JvmStatic
    fun getString(map: Map<String, Any?>?, key: String, defaultValue: String?): String? = map.readString(key, defaultValue)

    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, defaultValue: Boolean): Boolean = map.readBoolean(key, defaultValue)
}
