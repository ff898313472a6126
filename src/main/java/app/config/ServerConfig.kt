/*
 * Serves server settings from a SharedPreferences store, reading it again on every property access
 * so that changed overrides apply without rebuilding the object. baseUrl prefers the stored
 * override and otherwise falls back to the default given to the constructor.
 */
package app.config

import android.content.SharedPreferences

class ServerConfig(
    private val settingsSharedPrefs: SharedPreferences,
    private val defaultBaseUrl: String
) : ServerConfigProvider {

    override val baseUrl: String
        get() = getBaseUrlOverride() ?: defaultBaseUrl

    override val isServerTracingForced: Boolean
        get() = settingsSharedPrefs.getBoolean("force_enable_server_tracing", false)

    /**
     * A fixed value that no preference can change.
     */
    override val communityGuidelinesUrl: String
        get() = "https://about.newsreader.example/community-guidelines/"

    fun getBaseUrlOverride(): String? {
        return settingsSharedPrefs.getString("pref_key_flap_base_url_override", null)
    }
}
