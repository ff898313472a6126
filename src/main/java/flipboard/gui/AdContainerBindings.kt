package flipboard.gui

import android.view.View
import androidx.annotation.IdRes
import kotlin.properties.ReadOnlyProperty

/** The ad containers' name for [bindView]: the child with [id], found on first use. */
internal fun <V : View> MarginViewGroup.id(@IdRes id: Int): ReadOnlyProperty<Any?, V> = bindView(id)
