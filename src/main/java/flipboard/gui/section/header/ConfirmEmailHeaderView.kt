/*
 * Holds a process-wide flag in a companion object that goes from false to true through markPending
 * and is never reset here.
 */
package flipboard.gui.section.header

/**
 * The header that asks the user to confirm their email address. A "showverifyemail" link marks
 * the confirmation as pending before it opens the profile.
 */
class ConfirmEmailHeaderView {
    companion object {
        @JvmStatic
        var isPending: Boolean = false
            private set

        @JvmStatic
        fun markPending() {
            isPending = true
        }
    }
}
