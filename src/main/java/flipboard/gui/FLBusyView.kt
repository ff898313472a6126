/*
 * An indeterminate ProgressBar in the platform's default spinner style, with overloaded
 * constructors for code and for layout inflation.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's spinning busy indicator. */
open class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyle) {
    init {
        isIndeterminate = true
    }
}
