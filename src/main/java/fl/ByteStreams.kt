package fl

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies the whole content of this input stream to [out], using a buffer of [bufferSize] bytes,
 * and returns the total number of bytes copied.
 */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
	var bytesCopied: Long = 0
	val buffer = ByteArray(bufferSize)
	var bytes = read(buffer)
	while (bytes >= 0) {
		out.write(buffer, 0, bytes)
		bytesCopied += bytes
		bytes = read(buffer)
	}
	return bytesCopied
}
