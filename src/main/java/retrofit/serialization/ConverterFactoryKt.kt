package retrofit.serialization

import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import retrofit2.Converter

/**
 * Wraps this in a converter factory whose request bodies carry [contentType].
 */
fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory {
    // The receiver is wrapped as the format the adapter uses for both directions, so one format
    // instance serves requests and responses alike.
    val serializer = SerializerAdapter.FromFormat(this)
    return SerializationConverterFactory(contentType, serializer)
}
