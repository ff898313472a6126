package fl

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * Copies the whole content of this reader to [out], using a buffer of [bufferSize] characters,
 * and returns the total number of characters copied.
 */
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
	var bytesCopied: Long = 0
	val buffer = CharArray(bufferSize)
	var bytes = read(buffer)
	while (bytes >= 0) {
		out.write(buffer, 0, bytes)
		bytesCopied += bytes
		bytes = read(buffer)
	}
	return bytesCopied
}

/**
 * Reads this reader content as a String.
 */
fun Reader.readText(): String {
	val strWriter = StringWriter()
	copyTo(strWriter)
	return strWriter.toString()
}
