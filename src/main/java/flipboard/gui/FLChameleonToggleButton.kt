package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** The vote toggles of a comment: a [FLChameleonImageView] (tinted, checkable) under the name the layouts use. */
class FLChameleonToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FLChameleonImageView(context, attrs)
