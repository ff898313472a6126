/*
 * Keeps a drag flag and pushes it to the sheet behavior whenever it is set and again after each
 * setCancelable call, using the bottom sheet theme unless another is given.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.R

/**
 * Bottom sheet whose swipe dismiss can be programmatically disabled.
 * Defaults to enabled.
 */
class SwipeableBottomSheetDialog(
    context: Context,
    theme: Int = R.style.BottomSheetDialogTheme
) : BottomSheetDialog(context, theme) {
    private var swipeDismissable = true
    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        behavior.isDraggable = swipeDismissable
    }

    fun setSwipeDismissable(swipeDismissable: Boolean) {
        this.swipeDismissable = swipeDismissable
        behavior.isDraggable = swipeDismissable
    }
}
