/*
 * Exposes the confirm and reject haptic values, read from HapticConstants on every access, plus an
 * infix equality test for type integers.
 */
package haptics

internal class HapticFeedbackTypes {

    class HapticTypeValues {
        val confirm
            get() = HapticConstants.values.confirm

        val reject
            get() = HapticConstants.values.reject
    }

    companion object {
        val TYPES = HapticTypeValues()
        fun identity(value: Int) = value
        infix fun Int.sameType(other: Int) = this == other
    }
}
