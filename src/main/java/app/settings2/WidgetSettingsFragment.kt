/*
 * Builds the widget settings screen from an optional pin-widget entry and a radio list of widget
 * update intervals. addPinWidgetCategory adds its entry only on Android O or later when the device
 * supports pinning. Tapping that entry logs a usage event and asks AppWidgetManager to pin the
 * widget provider, handing it a broadcast PendingIntent for the pin receiver.
 * addUpdateIntervalCategory reads and writes the interval through the widget manager's companion
 * object, with one button per interval value.
 */
package app.settings2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetProvider as FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import app.util.PendingIntentCompat

class WidgetSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addPinWidgetCategory(context, screen)
        addUpdateIntervalCategory(context, screen)

        preferenceScreen = screen
    }

    private fun addPinWidgetCategory(context: Context, screen: PreferenceScreen) {
        // bail early if we're lower than Android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // requestPinAppWidget and isRequestPinAppWidgetSupported were added in API 26, so this
            // check has to come before them.
            return
        }

        // make a new category for pinning the widget
        val pinWidgetCategory = FLPreferenceCategory(context).also {
            it.setEmptyTitleMargins(true)
            it.isPersistent = false
            // The category is added before the manager and support checks, so on a device without
            // the service or without pinning support it stays on the screen empty.
            screen.addPreference(it)
        }

        // get the app widget manager instance
        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java) ?: return

        // bail early if widget pinning is not supported
        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            return
        }

        // show the pin widget preference if pinning is supported
        val pinWidgetPreference = Preference(context).also { pinWidget ->
            pinWidget.setTitle(R.string.widget_settings_pin_widget)
            pinWidget.setOnPreferenceClickListener { preference ->
                requestPinWidget(context, appWidgetManager, preference)
                true
            }
            pinWidget.isPersistent = false
            pinWidgetCategory.addPreference(pinWidget)
        }
    }

    /**
     * Logs the entry event, then asks the launcher to pin the widget. The PendingIntent is
     * broadcast to the pin receiver only if the widget is actually pinned.
     */
    private fun requestPinWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        it: Preference
    ) {
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general,
        )
            .set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.pin_widget_to_home
            )
            .submit()

        val pinnedWidgetCallbackIntent = Intent(
            context,
            FlipboardWidgetPinBroadcastReceiver::class.java,
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across taps, and
        // mutable = false is passed to the compat helper that builds the flags.
        val successCallback = PendingIntent.getBroadcast(
            context,
            0,
            pinnedWidgetCallbackIntent,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, mutable = false),
        )

        // The second argument is null, so no extras bundle goes with the pin request.
        appWidgetManager.requestPinAppWidget(
            ComponentName(context, FlipboardWidgetMedium::class.java),
            null,
            successCallback
        )
    }

    /**
     * Adds the category, makes sure an interval is stored, then adds one radio button per
     * UpdateInterval value with the current one checked.
     */
    private fun addUpdateIntervalCategory(context: Context, screen: PreferenceScreen) {
        val updateIntervalCategory = PreferenceCategory(context).also {
            it.setTitle(R.string.widget_settings_update_interval)
            it.isPersistent = false
            screen.addPreference(it)
        }

        // Inside run, getWidgetSharedPrefs, update and getCurrentUpdateInterval are called on the
        // widget manager's companion object.
        FlipboardWidgetManager.run {
            // make sure that the never option is selected by default
            if (!getWidgetSharedPrefs().contains("pref_key_widget_update_interval_millis")) {
                // Runs before the buttons are built, and their checked state comes from
                // getCurrentUpdateInterval().
                update(FlipboardWidgetManager.Companion.UpdateInterval.NEVER)
            }

            val updateIntervals = FlipboardWidgetManager.Companion.UpdateInterval.values()
            var currentUpdateIntervalPreference: CheckBoxPreference? = null
            updateIntervals.forEach { updateInterval ->
                RadioButtonPreference(context).also {
                    it.setTitle(updateInterval.displayNameResId)
                    // If no interval matches, no button starts checked, and the first tap just
                    // records its button.
                    it.isChecked = getCurrentUpdateInterval() == updateInterval
                    if (it.isChecked) {
                        currentUpdateIntervalPreference = it
                    }
                    it.setOnPreferenceClickListener { preference ->
                        if (currentUpdateIntervalPreference != it) {
                            currentUpdateIntervalPreference?.isChecked = false
                            currentUpdateIntervalPreference = it
                        }

                        // Called on every tap, even for the interval that is already selected.
                        update(updateInterval)
                        true
                    }
                    it.isPersistent = false
                    updateIntervalCategory.addPreference(it)
                }
            }
        }
    }
}
