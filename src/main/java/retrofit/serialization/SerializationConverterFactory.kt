/*
 * A Retrofit converter factory. For any request or response type, it asks the serializer adapter
 * for that type's strategy and wraps it in the matching body converter. It never returns null, so
 * it claims every type it is asked about.
 */
package retrofit.serialization

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class SerializationConverterFactory(
        private val contentType: MediaType,
        private val serializer: SerializerAdapter
) : Converter.Factory() {

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody> {
        // One strategy lookup serves both directions. Only request converters also carry the
        // factory's content type.
        val elementSerializer = serializer.serializerOf(type)
        return RequestBodyConverter(contentType, elementSerializer, serializer)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val elementSerializer = serializer.serializerOf(type)
        return ResponseBodyConverter(elementSerializer, serializer)
    }
}
