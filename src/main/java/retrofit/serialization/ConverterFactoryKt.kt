package retrofit.serialization

import fo.m_2
import okhttp3.MediaType
import retrofit2.Converter

/**
 * Wraps this in a converter factory whose request bodies carry [contentType].
 */
fun m_2.asConverterFactory(contentType: MediaType): Converter.Factory {
    // The receiver is wrapped as the format the adapter uses for both directions, so one format
    // instance serves requests and responses alike.
    val serializer = SerializerAdapter.FromFormat(this)
    return SerializationConverterFactory(contentType, serializer)
}
