/*
 * Whole-string match against Android's Patterns.EMAIL_ADDRESS, used as an InputValidator
 * predicate.
 */
package flipboard.activities

import android.util.Patterns

internal object EmailAddressValidator : (String) -> Boolean {

    override fun invoke(inputString: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(inputString).matches()
    }
}
