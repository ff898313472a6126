/*
 * Bridges HTTP body conversion and kotlinx.serialization. serializerOf looks up a serializer for a
 * reflected Java Type through the format's module, and serialize and deserialize then use that
 * serializer. FromFormat encodes a value to a string body with the given media type, and decodes a
 * response by reading the whole body as a string first.
 */
package retrofit.serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.lang.reflect.Type

/** Reads and writes HTTP bodies with a kotlinx.serialization format. */
sealed class SerializerAdapter {
    protected abstract val format: StringFormat

    /** The serializer the format's module has for [type]. */
    @Suppress("UNCHECKED_CAST")
    fun serializerOf(type: Type): KSerializer<Any> = format.serializersModule.serializer(type) as KSerializer<Any>

    abstract fun <T> serialize(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    abstract fun <T> deserialize(loader: DeserializationStrategy<T>, body: ResponseBody): T

    /** A text format (e.g. JSON). */
    class FromFormat(override val format: StringFormat) : SerializerAdapter() {
        override fun <T> serialize(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody =
            format.encodeToString(saver, value).toRequestBody(contentType)

        override fun <T> deserialize(loader: DeserializationStrategy<T>, body: ResponseBody): T =
            format.decodeFromString(loader, body.string())
    }
}
