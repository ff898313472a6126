package flipboard.gui

/**
 * Pairs a check with the message to show when the check fails.
 */
class InputValidator(
    val errorMessage: String,
    private val validatorCheck: (String) -> Boolean
) {
    /**
     * Check if the given [input] is valid.
     *
     * @return true if input is valid, else false.
     */
    fun validate(input: String): Boolean {
        return validatorCheck(input)
    }
}
