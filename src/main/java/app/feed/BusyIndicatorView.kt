/*
 * A frame holding one tinted busy spinner, sized from a dimension resource and centered; only the
 * Context constructor exists, so it is built in code.
 */
package app.feed

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.R.color as ColorRes2
import app.R.dimen as DimenRes
import app.util.ColorHelper.getColorFilterForResource
import flipboard.gui.FLBusyView

class BusyIndicatorView : FrameLayout {

	constructor(context: Context) : super(context) {
		val busyView = FLBusyView(context)
		val size = busyView.resources.getDimensionPixelSize(DimenRes.busy_view_size)
		// The spinner is square, with its pixel size on both sides, and centered by frame gravity.
		busyView.layoutParams = LayoutParams(size, size, Gravity.CENTER)
		busyView.indeterminateDrawable.colorFilter = getColorFilterForResource(busyView.context, ColorRes2.busy_view_color)
		addView(busyView)
	}
}
