package flipboard.gui

import android.view.View

/**
 * A floating view that collapses by sliding.
 */
interface Floater<T : View> {
  fun getView(): T

  /**
   * The distance that the view moves when collapsing.
   */
  fun getCollapseDistance(): Int

  /**
   * Sets the listener notified when the floater is dismissed.
   */
  fun setOnFloaterDismissListener(dismissListener: FloaterDismissListener?)

  /**
   * This is called when moving the floater while the slide is in progress.
   * @param offset the distance the floater should be moved
   */
  fun onSlide(offset: Float)
}
