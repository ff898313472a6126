/*
 * Wraps a JSON byte array as an item iterator; ItemParser then drains an iterator into a list.
 */
package app.json

import json.ItemIterator
import json.JsonMapper
import json.readAll

/** A streamed JSON response (one object after another) read as items of [type]. */
fun <T> fromJsonStreaming(bytes: ByteArray, type: Class<T>): ItemIterator<T> =
    JsonMapper.fromJsonStreaming(bytes.inputStream(), type)

/**
 * A stateless object, so parse can be called from anywhere without an instance.
 */
object ItemParser {
    /** Every item of the stream, in order; the stream is closed after. */
    fun <T> parse(items: ItemIterator<T>): List<T> = items.readAll()
}
