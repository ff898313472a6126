/*
 * Measures the physical display once at construction and derives from it a diagonal in inches and
 * a phone or tablet mode based on the smallest width in dp. A stored override, read on every call,
 * can force the mode, and deviceTag joins that mode with device facts from AppConfigProvider.
 * flipMode is likewise re-read from the user settings store on each access.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import androidx.core.content.ContextCompat
import kotlin.math.hypot

class DisplayRepository(
    appContext: Context,
    private val appConfigProvider: AppConfigProvider,
    private val settingsSharedPrefs: SharedPreferences,
    private val userSettingsSharedPrefs: SharedPreferences
) : DisplayInfo {

    companion object {

        private const val MAX_PHONE_DP_SMALLEST_WIDTH = 500.0f
        internal const val APPMODE_APAD = "apad"
        internal const val APPMODE_APHONE = "aphone"
    }

    /**
     * Set by computeAppMode at the end of init, so it is filled before any caller can read it.
     */
    private lateinit var appModeInternal: String
    override val screenSizeInches: Float

    override val flipMode: String
        get() {
            val nglEnabled = userSettingsSharedPrefs.getBoolean("pref_key_ngl_toggle", false)
            return if (nglEnabled) "ngl" else "flipping"
        }

    override val deviceTag: String
        get() = "${getAppMode()}-${appConfigProvider.deviceManufacturer}-${appConfigProvider.deviceModel}-${appConfigProvider.androidSdkInt}"

    init {
        // These stay 0 if no WindowManager is available, which gives a 0-inch size and the phone
        // mode.
        var actualDisplayWidth = 0
        var actualDisplayHeight = 0
        ContextCompat.getSystemService(appContext, WindowManager::class.java)?.let { wm ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = wm.maximumWindowMetrics.bounds
                actualDisplayWidth = bounds.width()
                actualDisplayHeight = bounds.height()
            } else {
                val appDisplay = Point()
                wm.defaultDisplay.getRealSize(appDisplay)
                actualDisplayWidth = appDisplay.x
                actualDisplayHeight = appDisplay.y
            }
        }

        val dm = appContext.resources.displayMetrics
        // Pixels divided by dots per inch on each axis, then the diagonal: 1080 by 2340 px at 400
        // dpi gives 2.7 and 5.85 inches, about 6.44.
        screenSizeInches = hypot(
            (actualDisplayWidth / dm.xdpi).toDouble(),
            (actualDisplayHeight / dm.ydpi).toDouble()
        ).toFloat()

        computeAppMode(actualDisplayWidth, actualDisplayHeight, dm.density)
    }

    private fun computeAppMode(width: Int, height: Int, density: Float) {
        // The smallest side in dp decides: 1080 px at density 2.75 is about 393 dp, below 500, so
        // phone; 1600 px at density 2 is 800 dp, so tablet.
        appModeInternal = if (minOf(width, height) / density < MAX_PHONE_DP_SMALLEST_WIDTH) APPMODE_APHONE else APPMODE_APAD
    }

    fun getAppMode(): String {
        // Only the exact strings Phone and Tablet override; null or any other value falls back to
        // the measured mode.
        return when (getAppModeOverride()) {
            "Phone" -> APPMODE_APHONE
            "Tablet" -> APPMODE_APAD
            else -> appModeInternal
        }
    }

    fun getAppModeOverride(): String? {
        return settingsSharedPrefs.getString("pref_app_mode_override", null)
    }
}
