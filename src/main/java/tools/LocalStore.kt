package tools

import android.content.Context

/** Local storage of the app, bound to its context; FlipboardManager holds the one instance (getLocalStore()). */
class LocalStore(val context: Context)
