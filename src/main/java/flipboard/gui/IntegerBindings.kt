package flipboard.gui

import android.app.Activity
import androidx.annotation.IntegerRes

/** An integer resource read on first use. */
fun Activity.bindInt(@IntegerRes id: Int): Lazy<Int> = lazy { resources.getInteger(id) }
