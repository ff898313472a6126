/*
 * Wraps another request body and compresses its bytes with a Deflater as they are written, keeping
 * the wrapped body's content type.
 */
package flipboard.service

import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import okhttp3.RequestBody
import okhttp3.MediaType
import java.util.zip.Deflater

/**
 * Request body that writes the wrapped body through a deflater.
 */
class GzipRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val d = DeflaterSink(sink, Deflater()).buffer()
        d.use {
            requestBody.writeTo(it)
        }
    }

    /**
     * -1 marks the length as unknown, since the compressed size exists only after writing.
     */
    override fun contentLength(): Long = -1
}
