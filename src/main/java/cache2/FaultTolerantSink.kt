package cache2

import java.io.IOException
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

/**
 * A [ForwardingSink] that suppresses [IOException]s from the backing sink. Call [onException]
 * when an exception is encountered. After an error, further writes are skipped.
 */
internal class FaultTolerantSink(
    delegate: Sink,
    private val onException: (IOException) -> Unit,
) : ForwardingSink(delegate) {
    /**
     * Set on the first failure from close, flush or write and never cleared.
     */
    private var hadError = false

    override fun close() {
        try {
            super.close()
        } catch (e: IOException) {
            hadError = true
            onException(e)
        }
    }

    override fun flush() {
        try {
            super.flush()
        } catch (e: IOException) {
            hadError = true
            onException(e)
        }
    }

    override fun write(
        source: Buffer,
        byteCount: Long,
    ) {
        if (hadError) {
            // Consume the bytes anyway so the caller's buffer drains as if written, and no error
            // reaches the caller.
            source.skip(byteCount)
            return
        }
        try {
            super.write(source, byteCount)
        } catch (e: IOException) {
            hadError = true
            onException(e)
        }
    }
}
