package flipboard.service

import dp.d_2
import dp.g_2
import dp.u_2
import po.c0_2
import po.x_2
import java.util.zip.Deflater

/**
 * Request body that writes the wrapped body through a deflater.
 */
class GzipRequestBody(private val requestBody: c0_2) : c0_2() {
    override fun b(): x_2? {
        return requestBody.b()
    }

    /**
     * Each write opens a fresh deflater and closes it, flushing the compressed tail, when the
     * wrapped body finishes.
     */
    override fun i(sink: d_2) {
        val d = u_2.c(g_2(sink, Deflater()))
        d.use {
            requestBody.i(it)
        }
    }

    /**
     * The compressed length is unknown until written, so -1 is returned.
     */
    override fun a(): Long = -1
}
