/*
 * Accepts any string holding at least one non-whitespace character.
 */
package flipboard.activities

internal object NonEmptyValidator : (String) -> Boolean {

    override fun invoke(inputString: String): Boolean {
        return inputString.isNotBlank()
    }
}
