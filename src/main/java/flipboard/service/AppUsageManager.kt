/*
 * Adapts the generic UsageManager to the app. It supplies the version, product type, device id,
 * user id and upload URL, and it defines the JSON form of events. serialize passes an event or a
 * list of events through toJson, which adds the app-wide fields to each event, and Gson then
 * writes the result. readValues parses cached lines back into UsageEvents. Failures the base class
 * reports go to app.feed.recordException, wrapped in a RuntimeException that carries the message.
 */
package flipboard.service

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's [UsageManager]: posts the batched usage events of the signed-in (or guest) user to the
 * backend's usage endpoint, each event with the app's version, device and user ids.
 */
class AppUsageManager(context: Context, httpClient: OkHttpClient) : UsageManager(
    context,
    httpClient,
    logToServer = { error, message -> app.feed.recordException(RuntimeException(message, error)) }
) {
    // A getter, so each read goes to the current FlipboardManager instance rather than one
    // captured at construction.
    private val manager get() = FlipboardManager.instance
    // One Gson instance serves both the event_data tree and the final string.
    private val gson = Gson()

    // Recomputed on every read from versionName, buildNumber and isBoxer, with false as the last
    // argument.
    override val version: String
        get() = constructAppVersionString(manager.versionName, manager.buildNumber, manager.isBoxer, false)

    override val productType: UsageEvent.ProductType get() = UsageEvent.ProductType.app

    override val udid: String? get() = manager.getUdid()

    // A missing or non-numeric uid becomes 0, for example for a guest. The same value goes into
    // the URL and into every event.
    override val userId: Long get() = manager.currentUser.uid?.toLongOrNull() ?: 0

    // Trailing slashes are trimmed so the path joins with a single slash. A base ending in "/"
    // still gives base + "v1/usage/" + userId, and a guest posts to the path ending "/usage/0".
    override val usageUrl: String
        get() = ServerUrls.getFlapUrl().trimEnd('/') + "/v1/usage/" + userId

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {}

    // Goes through toJson first, so each event gets the extra fields before Gson writes the tree.
    override fun serialize(usageEvent: Any): String = gson.toJson(toJson(usageEvent))

    override fun serialize(objects: Any, outputStream: OutputStream) {
        // Writes UTF-8 bytes with no trailing newline and leaves the stream open for the caller.
        outputStream.write(serialize(objects).toByteArray(Charsets.UTF_8))
    }

    /** Reads the cache file: one event a line, as [addToCache] writes them. */
    override fun readValues(inputStream: InputStream): List<UsageEvent> =
        inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            val json = JsonParser.parseString(line).asJsonObject
            // Names are matched exactly against the enum entries.
            val action = json.get("event_action")?.asString?.let { name -> UsageEvent.EventAction.entries.find { it.name == name } }
            val category = json.get("event_category")?.asString?.let { name -> UsageEvent.EventCategory.entries.find { it.name == name } }
            // An unknown or absent action or category drops only that line; the rest of the file
            // is still read.
            if (action == null || category == null) return@mapNotNull null
            // Restored data values come back as a Number for numbers, a Boolean for booleans and a
            // String for other primitives. Nested objects and arrays come back as their JSON text.
            UsageEvent.create(action, category).also { event ->
                json.getAsJsonObject("event_data")?.entrySet()?.forEach { (key, value) ->
                    event.set(key, if (value.isJsonPrimitive) value.asJsonPrimitive.let { if (it.isNumber) it.asNumber else if (it.isBoolean) it.asBoolean else it.asString } else value.toString())
                }
                // Without a "time" field, the event's time is left as create set it.
                json.get("time")?.asLong?.let { event.time = it }
            }
        }

    // Recursive: a list of events becomes a JSON array of event objects with null entries skipped.
    // Each element must be a UsageEvent, because the result is cast to JsonObject. Any other value
    // is returned as is for Gson to write.
    private fun toJson(value: Any): Any = when (value) {
        is UsageEvent -> JsonObject().apply {
            addProperty("event_category", value.event_category?.name)
            addProperty("event_action", value.event_action?.name)
            // event_data goes through Gson's tree conversion, so nested maps and lists keep their
            // structure.
            add("event_data", gson.toJsonTree(value.event_data))
            addProperty("time", value.time)
            // ver, udid, userid and utc_offset are read when the event is serialized, not when it
            // was created.
            addProperty("ver", version)
            addProperty("udid", udid)
            addProperty("userid", userId)
            addProperty("utc_offset", utcOffsetMinutes)
            // An event that carries prod_type in its event_data gets no top-level prod_type. Other
            // events get this manager's product type name, "app".
            if (!value.event_data.containsKey("prod_type")) addProperty("prod_type", productType.name)
        }
        is Iterable<*> -> JsonArray().apply { value.filterNotNull().forEach { add(toJson(it) as JsonObject) } }
        else -> value
    }
}
