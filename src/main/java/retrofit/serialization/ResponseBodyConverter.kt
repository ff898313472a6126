/*
 * Decodes a response body into T by passing the body and its deserialization strategy to the
 * shared serializer adapter.
 */
package retrofit.serialization

import kotlinx.serialization.DeserializationStrategy
import okhttp3.ResponseBody
import retrofit2.Converter

class ResponseBodyConverter<T : Any>(
        private val loader: DeserializationStrategy<T>,
        private val serializer: SerializerAdapter
) : Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T {
        return serializer.deserialize(loader, value)
    }
}
