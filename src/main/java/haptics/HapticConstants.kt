/*
 * Maps the confirm and reject haptic kinds to Android's HapticFeedbackConstants codes for use
 * elsewhere.
 */
package haptics

import android.view.HapticFeedbackConstants

/**
 * The haptic kinds told apart by [HapticFeedbackTypes], as the platform's constant codes.
 */
internal object HapticConstants {
    val values = Values()

    class Values {
        val confirm = HapticFeedbackConstants.CONFIRM
        val reject = HapticFeedbackConstants.REJECT
    }
}
