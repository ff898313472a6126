/*
 * Decides whether and how to ask for location, and reads the newest cached location fix. The
 * prompt only appears on a device with location support, when a one-time preference flag is unset,
 * and when permission or the location switch is missing. The prompt asks for permission first, or
 * opens location settings when permission is already held. The activity must pass its result back
 * to onActivityResultLocation with the shared request code. Every check reads the app context from
 * FlipboardManager at call time.
 */
package app.feed

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

/**
 * The device location for local topics and ad targeting: the prompt that asks the user to share it
 * (location permission, then the system location switch) and the last known fix.
 */
object LocationHelper {
    /** Request code of the permission request and of the system location-settings screen. */
    const val REQUEST_CODE_LOCATION = 23424
    /**
     * showLocationPrompt sets this flag itself, so even a direct call counts as the one prompt.
     */
    private const val PREF_LOCATION_PROMPT_SHOWN = "location_prompt_shown"

    private val context get() = FlipboardManager.instance.appContext

    /**
     * Either the coarse or the fine permission is enough.
     */
    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun locationManager(): LocationManager? = context.getSystemService(LocationManager::class.java)

    /**
     * A missing LocationManager counts as location being off.
     */
    private fun isLocationEnabled(): Boolean = locationManager()?.let { LocationManagerCompat.isLocationEnabled(it) } == true

    /** The newest fix of the enabled providers; null without permission or without any fix. */
    val lastLocation: Location?
        get() {
            if (!hasPermission()) return null
            val manager = locationManager() ?: return null
            return try {
                // Checks only enabled providers and takes each one's cached fix, skipping
                // providers that have none; the fix with the latest time wins. For example, gps at
                // time 1000 and network at 1500 gives the network fix. No provider is asked for a
                // new fix.
                manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
        }

    /** Whether the device can give a location at all. */
    fun isLocationAvailable(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /**
     * Asks for the location permission, or, when it is held but location is switched off, opens the
     * system location settings; the answer comes back to [onActivityResultLocation].
     */
    fun showLocationPrompt(activity: Activity, navFrom: String) {
        // The flag is saved before asking, and apply writes it in the background.
        AppPreferences.sharedPreferences.edit().putBoolean(PREF_LOCATION_PROMPT_SHOWN, true).apply()
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION
            )
        } else if (!isLocationEnabled()) {
            // The permission request and the settings screen share one request code but come back
            // through different callbacks: onRequestPermissionsResult for the permission,
            // onActivityResult for the settings screen.
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION)
        }
        Logger.MAIN.d("location prompt shown from $navFrom")
    }

    /** Shows the prompt once, on a device with location, while no location is known; true when it was shown. */
    fun showLocationPromptIfNeeded(activity: Activity, navFrom: String): Boolean {
        // On a device without location, or once a prompt has been shown, this returns false
        // without asking again, even if the user refused.
        if (!isLocationAvailable() || AppPreferences.sharedPreferences.getBoolean(PREF_LOCATION_PROMPT_SHOWN, false)) return false
        // With permission held and location on, there is nothing to ask.
        if (hasPermission() && isLocationEnabled()) return false
        showLocationPrompt(activity, navFrom)
        return true
    }

    /**
     * Back from the location settings: location switched on but the permission still missing
     * leads to the permission request.
     */
    fun onActivityResultLocation(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode != REQUEST_CODE_LOCATION) return
        // Only this case acts; when permission is already held or location is still off, the
        // method just logs.
        if (isLocationEnabled() && !hasPermission()) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION
            )
        }
        Logger.MAIN.d("location result $resultCode from $navFrom")
    }
}
