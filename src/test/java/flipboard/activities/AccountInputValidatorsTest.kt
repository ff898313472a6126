/*
 * Wraps each validator object with its error text in an InputValidator and checks, through the
 * boolean from validate, which inputs each one accepts.
 */
package flipboard.activities

import flipboard.gui.InputValidator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import flipboard.app.AppTestRunner

/** The sign-up form's checks, joined as AccountLoginActivity joins them. */
@RunWith(AppTestRunner::class)
class AccountInputValidatorsTest {
    private val email = InputValidator("invalid email", EmailAddressValidator)
    private val name = InputValidator("no @", UsernameValidator)
    private val nonEmpty = InputValidator("empty", NonEmptyValidator)

    @Test
    fun emailNeedsAnAddress() {
        // An address needs something after the at sign; an empty string fails too.
        assertTrue(email.validate("reader@news.test"))
        assertFalse(email.validate("reader@"))
        assertFalse(email.validate(""))
    }

    @Test
    fun nameRefusesAtSignAndEmpty() {
        assertTrue(name.validate("reader"))
        assertFalse(name.validate("re@der"))
        assertFalse(name.validate(""))
    }

    @Test
    fun blankIsEmpty() {
        // Whitespace alone fails the non-empty check, while a character with spaces around it
        // passes.
        assertFalse(nonEmpty.validate("   "))
        assertTrue(nonEmpty.validate(" a "))
    }
}
