/*
 * Builds a settings screen for choosing where the cache lives and how large it may be, plus an
 * entry that clears caches after a confirmation dialog. Both choices are stored as strings through
 * list preferences. The companion reads them back from AppPreferences and maps each stored string
 * to an enum constant, with a fixed fallback. getSummary joins the two current choices into one
 * line of text.
 */
package app.settings2

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import app.feed.ShareHelper
import app.feed.setTitleRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import app.R.string as StringRes

class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The location string is what the list preference stores and what getCacheLocation matches
     * against; the resource id supplies the label shown to the user.
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.cache_location_external),
        INTERNAL_STORAGE("internal", StringRes.cache_location_internal)
    }

    /**
     * displayName is both the label and the stored value, so any stored string that no longer
     * equals a displayName falls back to MB_128 in getCacheSize.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    companion object {
        /**
         * Returns true so the click counts as handled. The cache is cleared only from the dialog's
         * positive button; the negative button has no listener, so it just closes the dialog.
         */
        private fun onClearCacheClicked(context: Context, preference: Preference): Boolean {
            AlertDialogBuilder(context).apply {
                setTitleRes(StringRes.clear_cache)
                setMessage(StringRes.clear_cache_message)
                setPositiveButton(StringRes.ok_button) { dialog, which -> clearCache(context, dialog, which) }
                setNegativeButton(StringRes.cancel_button, null)
            }.show()
            return true
        }

        private fun clearCache(context: Context, dialog: DialogInterface, which: Int) {
            ShareHelper.clearWebAndCaches()
            Toast.makeText(context, StringRes.cache_cleared, Toast.LENGTH_SHORT).show()
        }

        /**
         * Any stored string that matches no constant's location yields EXTERNAL_STORAGE, the same
         * result as when the key is absent.
         */
        fun getCacheLocation(): CacheLocation {
            val location = AppPreferences.sharedPreferences.getString(
                "cache_location",
                CacheLocation.EXTERNAL_STORAGE.location
            )
            return CacheLocation.values().firstOrNull { it.location == location }
                ?: CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Matching is on displayName, so a stored "64MB" maps to MB_64, while "100MB" or an absent
         * key both give MB_128.
         */
        fun getCacheSize(): CacheSize {
            val cacheSize = AppPreferences.sharedPreferences.getString("cache_size", CacheSize.MB_128.displayName)
            return CacheSize.values().firstOrNull { it.displayName == cacheSize }
                ?: CacheSize.MB_128
        }

        fun currentCacheSize(): CacheSize = getCacheSize()

        /**
         * Takes its context from FlipboardManager rather than a fragment, so it can be called from
         * outside this screen. For example, internal storage with MB_256 gives the internal label,
         * a comma and a space, then 256MB.
         */
        fun getSummary(): String {
            val context = FlipboardManager.accessor.getInstance().context
            return "${context.getString(getCacheLocation().displayNameResId)}, ${getCacheSize().displayName}"
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Points this screen's preferences at the flipboard_settings file, so the keys below are
        // read from and written there.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val cacheLocationPreference = ListPreference(context).apply {
            setKey("cache_location")
            setTitle(StringRes.cache_location)
            setDialogTitle(StringRes.cache_location)
            setEntries(CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray())
            // Entries and entry values are index-aligned: the user sees the localized label, while
            // the stored value is the plain location string.
            setEntryValues(CacheLocation.values().map { it.location }.toTypedArray())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            setIconSpaceReserved(false)
        }
        screen.addPreference(cacheLocationPreference)

        val cacheSizePreference = ListPreference(context).apply {
            setKey("cache_size")
            setTitle(StringRes.cache_size)
            setDialogTitle(StringRes.cache_size)
            setEntries(CacheSize.values().map { it.displayName }.toTypedArray())
            setEntryValues(CacheSize.values().map { it.displayName }.toTypedArray()) // values == entries
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            // The default only takes effect while the key has no stored value.
            setDefaultValue(CacheSize.MB_128.displayName)
            setIconSpaceReserved(false)
        }
        screen.addPreference(cacheSizePreference)

        val clearCachePreference = Preference(context).apply {
            setTitle(StringRes.clear_cache)
            setOnPreferenceClickListener {
                onClearCacheClicked(context, it)
            }
            setIconSpaceReserved(false)
        }
        screen.addPreference(clearCachePreference)

        setPreferenceScreen(screen)
    }
}
