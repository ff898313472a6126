/*
 * Sets up the app's shared JSON configuration and a serializer that reads and writes a PointF as a
 * single string.
 */
package serialization

import android.graphics.PointF
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/** The kotlinx JSON instance of the app: the backend's answers carry more keys than the models. */
val jsonSerializer: Json = Json {
    // Keys that the models lack are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // A null, or an unknown enum value, for a property that has a default takes that default
    // instead of failing.
    coerceInputValues = true
}

fun getJson(): Json = jsonSerializer

/** A [PointF] as the backend writes an image focus: the string "x,y". */
object PointFSerializer : KSerializer<PointF> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PointF", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PointF) {
        encoder.encodeString("${value.x},${value.y}")
    }

    override fun deserialize(decoder: Decoder): PointF {
        val parts = decoder.decodeString().split(',')
        // "0.3, 0.7" gives (0.3, 0.7), and "0.5" gives (0.5, 0). A missing or non-numeric number
        // on either side throws NumberFormatException.
        return PointF(parts[0].trim().toFloat(), parts.getOrNull(1)?.trim()?.toFloat() ?: 0f)
    }
}
