/*
 * Finds every placed feed widget and sends all of them one broadcast. The broadcast carries either
 * the widget's own refresh action or the standard app-widget update action.
 */
package util

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.widget.FeedWidgetProvider

/** Asks the home-screen feed widgets to redraw. */
object WidgetUpdater {

    /**
     * Sends the widgets' own broadcast to every placed widget: [contentChanged] (the user changed)
     * clears each widget's last shown item and reloads; otherwise the widgets redraw what they show.
     * Nothing is sent when no widget is placed.
     */
    @JvmStatic
    fun update(contentChanged: Boolean) {
        val context = FlipboardManager.instance.appContext
        val component = ComponentName(context, FeedWidgetProvider::class.java)
        val ids = AppWidgetManager.getInstance(context)?.getAppWidgetIds(component) ?: return
        if (ids.isEmpty()) {
            return
        }
        val intent = Intent(if (contentChanged) FeedWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue else AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // The component makes the broadcast explicit, so only the widget provider receives it.
        intent.component = component
        // The ids extra tells the provider which widget instances to act on.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    }
}
