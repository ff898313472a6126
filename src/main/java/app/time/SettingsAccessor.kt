/*
 * Returns Coil's singleton image loader for the given context.
 */
package app.time

import android.content.Context

object SettingsAccessor {
    fun getSettings(context: Context): coil.ImageLoader {
        return coil.Coil.imageLoader(context)
    }
}
