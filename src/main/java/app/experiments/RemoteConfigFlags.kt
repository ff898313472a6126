package app.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * A central class for loading remote config variables.
 */
object RemoteConfigFlags {
    /**
     * Reads a boolean, falling back to [defaultValue] when the key has no value.
     */
    private fun readBoolean(key: String, defaultValue: Boolean): Boolean {
        val instance = FirebaseRemoteConfig.getInstance()
        // Checked as a string first because the boolean getter gives false for a missing key,
        // which would hide a default of true.
        return if (instance.getString(key).isNullOrBlank()) defaultValue else instance.getBoolean(key)
    }

    /**
     * Reads a long, falling back to [defaultValue] when the key has no value.
     */
    private fun readLong(key: String, defaultValue: Long): Long {
        val instance = FirebaseRemoteConfig.getInstance()
        // Same check for longs, whose getter gives 0 for a missing key; -1 then stands for no
        // delay set.
        return if (instance.getString(key).isNullOrBlank()) defaultValue else instance.getLong(key)
    }

    /**
     * Whether popups open in the original web view.
     */
    @JvmStatic
    @get:JvmName("shouldOpenPopupInOriginalWebView")
    val shouldOpenPopupInOriginalWebView: Boolean
        get() = readBoolean("open_popup_in_original_web_view", true)

    @JvmStatic
    fun fetchRemoteConfig() {
        // Fetched values take effect only after activate, which runs just on a successful fetch;
        // until then reads return the active values.
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener { task -> this.onFetchComplete(task) }
    }

    private fun onFetchComplete(task: Task<*>) {
        if (task.isSuccessful) {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    val isBriefingPersistentVideoAdsEnabled: Boolean
        get() = readBoolean("briefing_show_persistent_video_ads", true)

    val isAdsPartnerSettingsEnabled: Boolean
        get() = readBoolean("enable_ads_partner_settings", true)

    val insertSimilarArticleDelaySeconds: Long
        get() = readLong("insert_similar_article_delay_seconds", -1L)

    val isNglForEditorialFeedsEnabled: Boolean
        get() = readBoolean("enable_ngl_for_editorial_feeds", true)
}
