/*
 * Receives the broadcast sent once a pinned widget has been placed, and redraws every widget
 * through WidgetUpdater.update(false) without reading the intent.
 */
package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import util.WidgetUpdater

/**
 * The callback of the widget settings' pin request (AppWidgetManager.requestPinAppWidget): once
 * the widget is placed, every widget is redrawn so the new one shows content at once.
 */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WidgetUpdater.update(false)
    }
}
