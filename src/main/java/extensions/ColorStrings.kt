package extensions

import app.util.ColorHelper

/** The colour a hex string ("RRGGBB" or "AARRGGBB", no '#') names ([ColorHelper.parseColor]). */
fun String.parseColor(): Int = ColorHelper.parseColor(this)
