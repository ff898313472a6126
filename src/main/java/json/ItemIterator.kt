/*
 * Reads several JSON values from one stream, one at a time, with two strategies. The line reader
 * parses each non-blank line separately. The Gson reader parses concatenated values from a lenient
 * streaming reader. Both report a value that fails to parse as NoSuchElementException. readAll
 * collects the values and always closes the stream.
 */
package json

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads a stream of JSON values one after another (the streamed updateFeed reply). [next] throws
 * NoSuchElementException for a value that does not parse; the caller skips it.
 */
interface ItemIterator<T> : Iterator<T>, Closeable

/** Every value of the stream as a list; values that do not parse are skipped. Closes the iterator. */
fun <T> ItemIterator<T>.readAll(): List<T> = use {
    val items = ArrayList<T>()
    while (hasNext()) {
        // A failed value is skipped. The line reader has already consumed that line, so the loop
        // moves on. The Gson reader marks itself broken, so hasNext turns false and the loop ends.
        try {
            items.add(next())
        } catch (e: NoSuchElementException) {
        }
    }
    items
}

/** One value a line; a line that does not parse is reported and the next line read. */
internal class LineItemIterator<T>(stream: InputStream, private val type: Class<T>, private val gson: Gson) : ItemIterator<T> {
    private val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
    private var line: String? = null

    override fun hasNext(): Boolean {
        // Buffers the next non-blank line, so repeated hasNext calls consume nothing more. Blank
        // lines are skipped, and the end of the stream returns false.
        while (line == null) {
            val read = reader.readLine() ?: return false
            if (read.isNotBlank()) line = read
        }
        return true
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // The buffer is cleared before parsing, so a bad line is dropped rather than read again.
        // For example, the lines {"a":1}, blank and {bad give one value, then one exception.
        val text = line
        line = null
        return try {
            // A line that is the JSON literal null parses to null and is treated as unreadable.
            gson.fromJson(text, type) ?: throw NoSuchElementException("empty item")
        } catch (e: JsonParseException) {
            throw NoSuchElementException(e.message)
        }
    }

    override fun close() = reader.close()
}

/** Gson's streaming reader over concatenated values; after a value that does not parse, the stream ends. */
internal class GsonItemIterator<T>(stream: InputStream, private val type: Class<T>, private val gson: Gson) : ItemIterator<T> {
    /**
     * Lenient mode lets the reader accept several top-level values in a row, instead of only one
     * document.
     */
    private val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }
    private var broken = false

    /**
     * Ends after the last value, or at once after a failed one.
     */
    override fun hasNext(): Boolean = !broken && reader.peek() != JsonToken.END_DOCUMENT

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        return try {
            gson.fromJson<T>(reader, type) ?: throw NoSuchElementException("empty item")
        } catch (e: JsonParseException) {
            // After a parse error, the reader's position within the stream is not trusted again,
            // so the iterator ends here.
            broken = true
            throw NoSuchElementException(e.message)
        }
    }

    override fun close() = reader.close()
}
