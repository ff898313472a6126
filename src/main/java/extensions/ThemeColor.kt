package extensions

import android.content.Context
import androidx.annotation.AttrRes
import app.util.getThemeData

/** The colour the theme gives [attr] (the callers' name for [getThemeData]). */
fun Context.getThemeColor(@AttrRes attr: Int): Int = getThemeData(attr)
