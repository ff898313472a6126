package flipboard.service

import app.feed.recordExceptionWithDefaults
import json.JsonMapper
import com.google.gson.reflect.TypeToken as TypeReference
import rx.ResultSubscriber
import app.rx.ValueSubject
import app.util.getMap
import app.util.subscribeOnIo
import flipboard.model.ConfigSetting
import io.reactivex.rxjava3.core.Observable
import java.io.File

val configUpdates: ValueSubject<ConfigSetting> = ValueSubject()

val config: ConfigSetting
    get() {
        synchronized(lock) {
            // The first read subscribes to file changes. If parsing fails, a default ConfigSetting
            // is stored, returned and reported once, until a file change replaces it.
            return currentConfig ?: run {
                val fetcher = FlipboardManager.instance.getOrCreateFetcher("config.json")
                fetcher.updates.doOnNext { onConfigFileChanged(it) }.subscribe()

                parseConfig(fetcher)?.also {
                    setCurrentConfig(it)
                } ?: ConfigSetting().also {
                    currentConfig = it
                    recordExceptionWithDefaults(IllegalStateException("Didn't have a valid config.json at launch"))
                }
            }
        }
    }

private var currentConfig: ConfigSetting? = null

private fun onConfigFileChanged(fetcher: WatchedFile) {
    parseConfig(fetcher)?.let { setCurrentConfig(it) }
}

private fun parseConfig(fetcher: WatchedFile): ConfigSetting? {
    val processedFile = File(fetcher.getFile().absolutePath + "_processed")
    val timestamp = fetcher.getVersionInfo().second

    // Check if we have a cached json
    if (timestamp == FlipboardManager.instance.preferences.getString("pref_key_config_json_last_modified_timestamp", null) && processedFile.exists()) {
        JsonMapper.fromFile(processedFile, ConfigSetting::class.java)?.let { return it }
    }

    // Otherwise, parse the json and filter values
    val bytes = fetcher.getBytes()
    // Unreadable or null JSON returns null, so a file change keeps the previous config.
    val rawMap: MutableMap<String, Any> = try {
        JsonMapper.fromBytes(bytes, object : TypeReference<MutableMap<String, Any>>() {}.type)
    } catch (e: Exception) {
        return null
    } ?: return null
    val currentDeviceType = FlipboardManager.instance.deviceType
    // Keys under "idioms" for the current device type replace top-level keys. For example,
    // {"a":1,"idioms":{"phone":{"a":2}}} on a phone gives {"a":2}. Without a matching entry,
    // "idioms" stays in the map.
    if (rawMap.containsKey("idioms")) {
        rawMap.getMap("idioms").takeIf { it.containsKey(currentDeviceType) }?.let {
            val override = it.getMap(currentDeviceType)
            override.forEach { (key, value) -> if (value != null) rawMap[key] = value }
            rawMap.remove("idioms")
        }
    }
    // The processed copy and its timestamp are written on the IO scheduler, and failures are only
    // printed.
    return JsonMapper.treeToValue(JsonMapper.toTree(rawMap), ConfigSetting::class.java)?.also { settings ->
        Observable.just(processedFile)
                .subscribeOnIo()
                .doOnNext { cacheConfig(settings, processedFile, fetcher, it) }
                .doOnError(::logError)
                .subscribe(ResultSubscriber<File>())
    }
}

private fun cacheConfig(settings: ConfigSetting, processedFile: File, fetcher: WatchedFile, file: File) {
    // Cache the map version with excluded items
    JsonMapper.writeTo(settings, processedFile)

    // Cache the timestamp of last modification in prefs
    FlipboardManager.instance.preferences.edit()
            .putString("pref_key_config_json_last_modified_timestamp", fetcher.getVersionInfo().second)
            .apply()
}

private fun logError(exception: Throwable) {
    exception.printStackTrace()
}

/**
 * Only a non-null config is published to configUpdates.
 */
private fun setCurrentConfig(config: ConfigSetting?) {
    currentConfig = config
    if (config != null) {
        configUpdates.onNext(config)
    }
}

private val lock = Any()

/** The remote config (config.json) as one object, for callers in Kotlin and Java. */
object FlipboardSettings {
    @JvmStatic
    val config: ConfigSetting
        get() = flipboard.service.config
}

/** The remote config, as callers that ask for the settings call it. */
fun flipboardSettings(): ConfigSetting = config
