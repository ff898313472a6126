/*
 * Static entry points for Java callers over Kotlin standard library and project helpers; the map
 * readers forward to the extension functions in MapReaders.
 */
package app.util

import json.JsonMapper
import util.sha1Str
import java.io.Closeable
import java.io.File

/** Small helpers the Java and Kotlin code share: bounds, empty checks, list makers and JSON map readers. */
object MathUtils {
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun max(vararg values: Int): Int = values.max()

    @JvmStatic
    fun isNullOrEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isBlank(value: CharSequence?): Boolean = value.isNullOrBlank()

    @JvmStatic
    fun <T> listOf(values: Array<T>): List<T> = values.toList()

    @JvmStatic
    fun <T> asList(values: Array<T>): List<T> = values.toList()

    @JvmStatic
    fun getString(map: Map<String, Any?>?, key: String, defaultValue: String?): String? = map.getString(key, defaultValue)

    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, defaultValue: Boolean): Boolean = map.getBoolean(key, defaultValue)

    @JvmStatic
    fun getMap(map: Map<String, Any?>?, key: String): Map<String, Any?> = map.getMap(key)

    @JvmStatic
    fun toJson(value: Any?): String = JsonMapper.toJson(value)

    /** The SHA-1 of an email as the backend matches friends by it. */
    @JvmStatic
    fun hashEmail(email: String): String = sha1Str(email)

    @JvmStatic
    fun describe(value: Any?): String = value.toString()

    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: Exception) {
        }
    }
}
