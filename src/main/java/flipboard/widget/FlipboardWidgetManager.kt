/*
 * Tracks which section each home-screen widget shows and schedules the widgets' periodic refresh.
 * A widget's chosen section is stored in the widget preferences under its id, and the cover
 * section is used when none resolves. The resolved section is wrapped in a WidgetSection that is
 * cached in memory per widget id. The refresh interval is stored as milliseconds. update writes
 * the interval and then calls startPeriodicWidgetUpdate, which turns it into a repeating broadcast
 * alarm or cancels it. All access goes through the single lazy instance.
 */
package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.SparseArray
import androidx.annotation.StringRes
import app.R
import app.feed.Logger
import app.util.PendingIntentCompat
import feed.WidgetSection
import flipboard.service.FlipboardManager

/**
 * The home-screen widgets' state: the section each widget shows (preference "<id>Section", the
 * cover stories when none was chosen) and the periodic refresh at the interval chosen in the
 * widget settings.
 */
class FlipboardWidgetManager private constructor() {
    val log: Logger = Logger.getOrCreate("widget")

    /**
     * An in-memory cache only, keyed by widget id; it is emptied when the process dies and trimmed
     * by removeWidgetIds.
     */
    private val widgetSections = SparseArray<WidgetSection>()

    fun getSelectedWidgetSection(context: Context, widgetId: Int): WidgetSection {
        val user = FlipboardManager.instance.currentUser
        // For widget 42 the key is "42Section"; its value is the remote id of a section.
        val remoteId = getWidgetPrefs().getString("${widgetId}Section", null)
        // The cover section is used when nothing is stored or when the stored id no longer matches
        // one of the user's sections.
        val section = remoteId?.let { user.findSection(it) } ?: user.getCoverSection()
        val cached = widgetSections[widgetId]
        // The wrapper is reused only when it holds the very same section object (an identity
        // check), so any other section object gets a fresh WidgetSection.
        if (cached != null && cached.sectionToShow === section) {
            return cached
        }
        // The new wrapper replaces whatever was cached for this widget.
        return WidgetSection(section).also { widgetSections.put(widgetId, it) }
    }

    fun removeWidgetIds(widgetIds: IntArray) {
        for (id in widgetIds) {
            widgetSections.remove(id)
        }
    }

    /**
     * (Re)schedules the refresh broadcast to the placed widgets at the chosen interval; with
     * [Companion.UpdateInterval.NEVER] the schedule is cancelled.
     */
    fun startPeriodicWidgetUpdate() {
        val context = FlipboardManager.instance.appContext
        // Without an alarm service the method returns quietly and schedules nothing.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val component = ComponentName(context, FlipboardWidgetProvider::class.java)
        val intent = Intent(FeedWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue).apply {
            this.component = component
            // The ids of the widgets placed at scheduling time go into the intent; an empty array
            // is used when none are placed.
            val ids = AppWidgetManager.getInstance(context)?.getAppWidgetIds(component) ?: IntArray(0)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        // Request code 0 with the same explicit intent always yields the same PendingIntent.
        // FLAG_UPDATE_CURRENT therefore refreshes its id extras, and cancel matches the alarm set
        // earlier. The intent is immutable.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false),
        )
        val interval = getCurrentUpdateInterval()
        if (interval == Companion.UpdateInterval.NEVER) {
            alarmManager.cancel(pendingIntent)
        } else {
            // RTC does not wake the device, and the first firing comes one interval from now. With
            // HOUR the refresh runs about an hour from now and then roughly hourly, with the
            // system free to batch it.
            alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + interval.millis,
                interval.millis,
                pendingIntent,
            )
        }
    }

    companion object {
        /**
         * millis is both the alarm period and the value stored in preferences; NEVER's 0 also
         * serves as the default.
         */
        enum class UpdateInterval(val millis: Long, @StringRes val displayNameResId: Int) {
            NEVER(0L, R.string.widget_update_interval_never),
            HALF_HOUR(AlarmManager.INTERVAL_HALF_HOUR, R.string.widget_update_interval_half_hour),
            HOUR(AlarmManager.INTERVAL_HOUR, R.string._1_hour),
            HALF_DAY(AlarmManager.INTERVAL_HALF_DAY, R.string.widget_update_interval_half_day),
            DAY(AlarmManager.INTERVAL_DAY, R.string.widget_update_interval_day),
        }

        private const val UPDATE_INTERVAL_KEY = "pref_key_widget_update_interval_millis"

        /**
         * Created on first use; provideWidgetManager and update share this one instance.
         */
        private val instance by lazy { FlipboardWidgetManager() }

        fun provideWidgetManager(): FlipboardWidgetManager = instance

        fun getWidgetPrefs(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE)

        fun getWidgetSharedPrefs(): SharedPreferences = getWidgetPrefs()

        /** The stored interval; NEVER when none (or an unknown value) is stored. */
        fun getCurrentUpdateInterval(): UpdateInterval {
            // A missing key reads as 0, which matches NEVER. A stored value that matches no entry,
            // such as 60000, also falls back to NEVER.
            val millis = getWidgetPrefs().getLong(UPDATE_INTERVAL_KEY, 0L)
            return UpdateInterval.values().firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
        }

        /** Stores the interval chosen in the widget settings and reschedules the refresh. */
        fun update(interval: UpdateInterval) {
            // apply updates the in-memory preferences at once, so the reschedule on the next line
            // already reads the new interval.
            getWidgetPrefs().edit().putLong(UPDATE_INTERVAL_KEY, interval.millis).apply()
            instance.startPeriodicWidgetUpdate()
        }
    }
}
