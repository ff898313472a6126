package flipboard.activities

import java.util.regex.Pattern

/**
 * Accepts input that contains no '@' character.
 */
internal object UsernameValidator : (String) -> Boolean {

    /**
     * Requires at least one character and no '@' anywhere, so empty input fails.
     */
    override fun invoke(inputString : String) : Boolean {
        return Pattern.compile("[^@]+").matcher(inputString).matches()
    }
}
