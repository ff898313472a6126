/*
 * Wraps one shared Gson instance for every JSON read and write in the app. Strings, byte arrays,
 * streams, files and trees all funnel into that one instance. The byte overloads decode UTF-8 text
 * and strip trailing NUL characters before parsing. Null or empty strings and byte arrays give
 * null without calling Gson; malformed text still reaches Gson, which throws.
 */
package json

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

/**
 * The app's one JSON reader and writer (Gson). Reading null or empty input gives null.
 */
object JsonMapper {
    /**
     * Gson with default settings, so null fields are left out of the output. Its instances are
     * thread-safe, so one serves all callers.
     */
    private val gson = Gson()

    /**
     * Both null and "" give null before parsing is attempted.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? =
        if (json.isNullOrEmpty()) null else gson.fromJson(json, type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeToken<T>): T? =
        if (json.isNullOrEmpty()) null else gson.fromJson(json, type.type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? =
        if (json.isNullOrEmpty()) null else gson.fromJson<T>(json, type)

    /**
     * An empty array counts as no input. Any other bytes are decoded and then parsed as a string.
     */
    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray?, type: Class<T>): T? =
        if (bytes == null || bytes.isEmpty()) null else fromJson(text(bytes), type)

    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray?, type: Type): T? =
        if (bytes == null || bytes.isEmpty()) null else fromJson<T>(text(bytes), type)

    /** JSON stored as text and read back as a blob (DatabaseHandler.getBlob) ends in the text's NUL terminator. */
    private fun text(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trimEnd('\u0000')

    /**
     * The TypeToken form passes its generic Type on, so a List<T> keeps its element type.
     */
    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray?, type: TypeToken<T>): T? = fromBytes<T>(bytes, type.type)

    /**
     * The reader is closed afterwards, which closes the caller's stream too.
     */
    @JvmStatic
    fun <T> fromStream(stream: java.io.InputStream, type: Class<T>): T? =
        stream.reader(Charsets.UTF_8).use { gson.fromJson(it, type) }

    /**
     * A byte-array overload of fromJson that behaves exactly like fromBytes.
     */
    @JvmStatic
    fun <T> fromJson(bytes: ByteArray?, type: Class<T>): T? = fromBytes(bytes, type)

    /**
     * Same output as toJsonString; a null value is written as "null".
     */
    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun toJsonString(value: Any?): String = gson.toJson(value)

    /** A JSON array read as a list the caller may change; blank input gives an empty list. */
    @JvmStatic
    fun <T> listFromJson(json: String?, type: TypeToken<List<T>>): MutableList<T> =
        fromJson(json, type)?.toMutableList() ?: mutableListOf()

    /** Items of a streamed reply, one a line. */
    fun <T> createItemIterator(stream: java.io.InputStream, type: Class<T>): ItemIterator<T> = LineItemIterator(stream, type, gson)

    /** Items of a streamed reply read with Gson's streaming reader. */
    fun <T> createGsonItemIterator(stream: java.io.InputStream, type: Class<T>): ItemIterator<T> = GsonItemIterator(stream, type, gson)

    /** Items of a streamed reply, one a line (as [createItemIterator]). */
    fun <T> fromJsonStreaming(stream: java.io.InputStream, type: Class<T>): ItemIterator<T> = createItemIterator(stream, type)

    /** Items of a streamed reply read with Gson's streaming reader (as [createGsonItemIterator]). */
    fun <T> fromJsonStreamingGson(stream: java.io.InputStream, type: Class<T>): ItemIterator<T> = createGsonItemIterator(stream, type)

    /** The Gson instance behind this mapper (for Retrofit converters). */
    @JvmStatic
    fun getGson(): Gson = gson

    /** The Gson instance, for Retrofit's converter. */
    fun mapper(): Gson = gson

    /**
     * A missing file gives null, whereas an existing but unreadable file throws.
     */
    @JvmStatic
    fun <T> fromFile(file: File, type: Class<T>): T? =
        if (!file.exists()) null else file.reader().use { gson.fromJson(it, type) }

    @JvmStatic
    fun toTree(value: Any?): JsonElement = gson.toJsonTree(value)

    @JvmStatic
    fun <T> treeToValue(tree: JsonElement, type: Class<T>): T? = gson.fromJson(tree, type)

    @JvmStatic
    fun writeTo(value: Any?, file: File) {
        // Overwrites the file with UTF-8 text, and closes the writer even if serialization throws.
        file.writer().use { gson.toJson(value, it) }
    }
}
