package flipboard.gui

import android.content.Context

/** The app's cache of inflated views, bound to the application context; FlipboardManager holds the one instance. */
class ViewCache(val context: Context)
