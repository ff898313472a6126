/*
 * Turns an outgoing value into an OkHttp request body by passing the value, its serialization
 * strategy and the fixed content type to the shared serializer adapter.
 */
package retrofit.serialization

import kotlinx.serialization.SerializationStrategy
import okhttp3.RequestBody
import okhttp3.MediaType
import retrofit2.Converter

class RequestBodyConverter<T : Any>(
        private val contentType: MediaType,
        saver: SerializationStrategy<T>,
        private val serializer: SerializerAdapter
) : Converter<T, RequestBody> {
    @Suppress("UNCHECKED_CAST")
    private val saver = saver as SerializationStrategy<T>

    override fun convert(value: T): RequestBody {
        return serializer.serialize(contentType, saver, value)
    }
}
