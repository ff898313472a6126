package app.mraid

import android.content.Context

/** The current width of the screen in dp, as the configuration gives it. */
val Context.screenWidthDp: Int
    get() = resources.configuration.screenWidthDp
