/*
 * Turns an integer haptic type into a system haptic effect on the wrapped view by comparing it
 * with the confirm and reject values from HapticFeedbackTypes.TYPES.
 */
package haptics

import android.view.HapticFeedbackConstants
import android.view.View
import haptics.HapticFeedbackTypes.Companion.sameType

internal class HapticFeedbackPerformer(private val view: View) : HapticFeedback {

    /**
     * A type equal to neither value does nothing, and the first match returns at once.
     */
    override fun perform(hapticFeedbackType: Int) {
        HapticFeedbackTypes.TYPES.apply {
            when {
                hapticFeedbackType sameType confirm -> {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    return
                }

                hapticFeedbackType sameType reject -> {
                    view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
                    return
                }
            }
        }
    }
}
