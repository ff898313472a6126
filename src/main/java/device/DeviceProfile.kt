/*
 * Answers device and install questions from one object, which Java reaches through instance or the
 * @JvmStatic members. The NGL flag is one Boolean in the global user shared preferences and
 * defaults to false. isNglVariant, isListViewEnabled and setListViewEnabled read and write that
 * same flag.
 */
package device

import android.content.pm.ApplicationInfo
import flipboard.service.FlipboardManager
import flipboard.service.globalUserSharedPrefs

/**
 * What this device and install run as: tablet or phone, the NGL (scrolling, list-view) feed
 * switched on in the user settings (the key DisplayRepository.flipMode and NglFeature read), debuggable.
 */
object DeviceProfile {
    private const val NGL_KEY = "pref_key_ngl_toggle"

    @JvmField
    val instance: DeviceProfile = this

    @JvmStatic
    var isNglEnabled: Boolean
        get() = globalUserSharedPrefs.getBoolean(NGL_KEY, false)
        set(value) {
            // apply saves in the background but updates the in-memory prefs at once, so the next
            // read already sees the new value.
            globalUserSharedPrefs.edit().putBoolean(NGL_KEY, value).apply()
        }

    /** The requests name the NGL variant while its feed is on. */
    fun isNglVariant(): Boolean = isNglEnabled

    @JvmStatic
    fun isListViewEnabled(): Boolean = isNglEnabled

    @JvmStatic
    fun setListViewEnabled(enabled: Boolean) {
        isNglEnabled = enabled
    }

    @JvmStatic
    fun isTablet(): Boolean = FlipboardManager.instance.isTablet

    /**
     * Tests the FLAG_DEBUGGABLE bit of this app's own ApplicationInfo, so the answer depends on
     * how the build was made, not on the device.
     */
    @JvmStatic
    fun isDebug(): Boolean =
        (FlipboardManager.instance.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
