/*
 * Validates a username as it is typed, showing the outcome as helper or error text under the field
 * and exposing it through hasValidInput. Every text change is checked locally at once and reported
 * through onStateChanged. Text that matches the allowed pattern is debounced for 500 ms and sent
 * to the server's username check. Replies are kept only if they still match the field, and
 * successful ones are stored in lastCheckResponse, which the local check compares against to
 * choose between the checking, taken and available states.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding4.widget.textChanges as observeOnTextChanged
import com.google.android.material.textfield.TextInputLayout
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import app.R.string as StringRes
import rx.ResultSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {

    var hasValidInput: Boolean = true
        private set

    /**
     * Revalidates at once, so messages and hasValidInput follow the new rule without waiting for a
     * keystroke.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validateInput()
            onStateChanged()
        }

    var onStateChanged: (() -> Unit) = {}

    /**
     * Latest successful server answer; validateInput trusts it only when its username equals the
     * current text.
     */
    private var lastCheckResponse: CheckUsernameResponse? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        val editText = editText
        if (editText != null) {
            // Asks the keyboard for ASCII input, matching the ASCII-only username pattern.
            editText.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
            // Each change updates the message first. Only pattern-valid text, after 500 ms without
            // typing, reaches the server. A reply for text the user has since changed is dropped,
            // and a failed request completes quietly so the outer text stream keeps running.
            editText.observeOnTextChanged()
                .doOnNext {
                    validateInput()
                    onStateChanged()
                }
                .filter { isValid(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { input ->
                    FlipboardManager.instance.flapClient.client.checkUsername(input.toString())
                        .subscribeOnIo()
                        .filter { response -> editText.text.toString() == response.username }
                        .observeOnMainThread()
                        .doOnNext { response ->
                            if (response.success) {
                                // Unsuccessful replies leave the previous answer in place, so the
                                // field stays in the checking state for this text.
                                lastCheckResponse = response
                            }
                            validateInput()
                            onStateChanged()
                        }
                        .onErrorComplete()
                }
                .subscribe(ResultSubscriber())
        }

    }

    /**
     * Success messages and forced ones become helper text with the error cleared; all others
     * become the error.
     */
    private fun showMessage(isSuccess: Boolean, messageRes: Int, forceHelper: Boolean = false) {
        if (isSuccess || forceHelper) {
            helperText = context.getString(messageRes)
            error = null
        } else {
            helperText = null
            error = context.getString(messageRes)
        }
    }

    companion object {
        /**
         * Whole-string match of 3 to 15 letters, digits or underscores.
         */
        private val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val shortUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun isValid(username: CharSequence): Boolean {
            return !username.isBlank() && usernamePattern.matcher(username).matches()
        }
    }

    /**
     * Checks run in order and the first match wins. The user's own name is accepted before
     * anything else, and the length checks give specific messages before the pattern check: "ab"
     * is too short and "ab-c" has invalid characters. A well-formed name stays in the checking
     * state until a server reply for that exact text arrives.
     */
    private fun validateInput(): Boolean {
        val input = editText?.text?.toString() ?: ""

        return when {
            input == FlipboardManager.instance.currentUser.getUsername("flipboard") -> {
                showMessage(true, StringRes.username_own)
                true
            }
            input.isEmpty() -> // No username,
                if (allowEmptyInput) {
                    showMessage(true, StringRes.username_optional)
                    true
                } else {
                    showMessage(false, StringRes.username_empty)
                    false
                }
            input.length < 3 -> {
                // Username too short
                showMessage(false, StringRes.username_too_short)
                false
            }
            input.length > 15 -> {
                // Username too long
                showMessage(false, StringRes.username_too_long)
                false
            }
            !isValid(input) -> {
                // Wrong pattern
                showMessage(false, StringRes.username_invalid_characters)
                false
            }
            input != lastCheckResponse?.username -> {
                // Server hasn't handle the last input yet
                showMessage(false, StringRes.username_checking, true)
                false
            }
            // Non-null here, because a null lastCheckResponse would have made the previous branch
            // match.
            !lastCheckResponse!!.available -> {
                // The username has been set
                showMessage(false, StringRes.username_taken)
                false
            }
            else -> {
                showMessage(true, StringRes.username_available)
                true
            }
        }.also {
            // Each call records its result, so hasValidInput reflects the latest validation.
            hasValidInput = it
        }
    }
}
