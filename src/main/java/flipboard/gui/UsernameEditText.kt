package flipboard.gui

import app.R
import flipboard.model.flapresponse.CheckUsernameResponse
import android.content.Context
import android.util.AttributeSet
import flipboard.service.FlipboardManager
import java.util.regex.Pattern

/**
 * A text input field for username entry.
 * The entered text is checked locally and against the last username check response.
 * The feedback will be shown as colored helper text.
 */
class UsernameEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs) {
    /**
     * The colors are looked up lazily because resources cannot be read until the view exists.
     */
    private val colorGray: Int by lazy { resources.getColor(R.color.gray_dark_muted) }
    private val colorRed: Int by lazy { resources.getColor(R.color.red) }

    /**
     * Must be set before the view is used.
     */
    lateinit var onStateChanged: () -> Unit
    private var lastResponse: CheckUsernameResponse? = null
    private var isValid = false
    /**
     * Changing this setting re-runs validation and the callback at once. onStateChanged must
     * already be set, or the lateinit access throws.
     */
    var allowEmptyInput = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    /**
     * Checks the current input, updates the helper text and returns whether the input can be accepted.
     */
    override fun validate(): Boolean {
        val username = text.toString()

        // The user's current Flipboard username is always accepted, whatever the last response said.
        val flipboardName: String = FlipboardManager.accessor.instance.currentUser.getUsernameForService("flipboard")
        val result = when {
            username == flipboardName -> {
                applyHelperText(true, R.string.username_unchanged)
                true
            }
            username.isEmpty() -> {
                if (!allowEmptyInput) {
                    applyHelperText(false, R.string.username_empty)
                    false
                } else {
                    applyHelperText(true, R.string.username_optional)
                    true
                }
            }
            // The length checks run before the pattern check so that short or long input gets its
            // own message. The pattern alone allows 3 to 15 characters.
            username.length < 3 -> {
                applyHelperText(false, R.string.username_too_short)
                false
            }
            username.length > 15 -> {
                applyHelperText(false, R.string.username_too_long)
                false
            }
            // The name is qualified to call the companion's String check, not this instance's
            // validate state.
            !UsernameEditText.isValid(username) -> {
                applyHelperText(false, R.string.invalid_username)
                false
            }
            username != lastResponse?.username -> {
                // The response belongs to an earlier input; the current one is still being checked.
                applyHelperText(false, R.string.checking_username, colorGray)
                false
            }
            // This branch also catches a response with a null availability, treating it as taken.
            lastResponse?.available != true -> {
                applyHelperText(false, R.string.username_taken)
                false
            }
            else -> {
                applyHelperText(true, R.string.username_valid)
                true
            }
        }
        isValid = result

        return result
    }

    private fun applyHelperText(isNormal: Boolean, stringId: Int, colorOverride: Int? = null) {
        helperText = context.getString(stringId)
        // An explicit color wins over the normal colors; otherwise gray means accepted and red
        // means rejected.
        helperTextColor = colorOverride ?: if (isNormal) colorGray else colorRed
    }

    companion object {
        private val usernamePattern: Pattern =
            Pattern.compile("[a-zA-Z0-9_]{3,15}")
        val pattern: Pattern get() = usernamePattern
        private val partialUsernamePattern: Pattern =
            Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun isValid(username: CharSequence): Boolean {
            return username.isNotBlank() && usernamePattern.matcher(username).matches()
        }

        /**
         * The partial pattern accepts prefixes of 1 to 15 allowed characters, so it can be used to
         * check input while it is still being typed.
         */
        fun getPartialPattern(): Pattern = partialUsernamePattern
    }
}
