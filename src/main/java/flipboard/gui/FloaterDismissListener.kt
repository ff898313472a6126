/*
 * Callback told that a floater was dismissed, with an integer type.
 */
package flipboard.gui

interface FloaterDismissListener {
  fun onDismiss(floaterType: Int)
}
