/*
 * Plays one haptic, given one of the HapticConstants.values codes.
 */
package haptics

/**
 * Plays a haptic of the given kind; the kinds are the [HapticConstants.values] codes.
 */
internal interface HapticFeedback {
    fun perform(hapticFeedbackType: Int)
}
