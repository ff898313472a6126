/*
 * Reads the boolean preference on every call; it is false when the user never set it.
 */
package features

import flipboard.service.globalUserSharedPrefs

/** The NGL (scrolling) feed layout, switched on in the user settings (same key as DisplayRepository.flipMode). */
object NglFeature {
    fun isEnabled(): Boolean = globalUserSharedPrefs.getBoolean("pref_key_ngl_toggle", false)
}
