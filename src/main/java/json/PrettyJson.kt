/*
 * Writes any value as indented JSON and reads JSON text back into a reified type.
 */
package json

import com.google.gson.GsonBuilder

/**
 * Built on first use. Unlike JsonMapper's Gson, it writes null fields too, so every field shows in
 * reports.
 */
private val prettyGson by lazy { GsonBuilder().setPrettyPrinting().serializeNulls().create() }

/** This value as indented JSON, for reports and logs; null for null or a value Gson can't write. */
fun Any?.toPrettyJson(): String? =
        if (this == null) null else runCatching { prettyGson.toJson(this) }.getOrNull()

/** This JSON text read as a [T]; null for null text. */
inline fun <reified T> String?.fromJson(): T? = JsonMapper.fromJson(this, T::class.java)
