/*
 * Builds and drives a change-password screen shown through GenericActivity's presenter interface.
 * The init block inflates the layout and attaches text watchers to both password fields. Per-field
 * watchers set inline errors first, and a shared watcher then enables the submit button only when
 * both fields are filled and error-free. The button and the keyboard action both lead to
 * submitPasswordChange, which sends the request on an IO thread and handles the reply on the main
 * thread. On success, when a SmartLockHelper exists, the new password is saved as a credential
 * before the activity finishes.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.config as configSetting
import app.R
import signin.GoogleSignInHandler
import signin.SmartLockHelper
import rx.ResultSubscriber
import app.util.getColorCompat
import app.util.hideKeyboard
import app.util.observeOnMainThread
import app.util.subscribeOnIo

internal class UpdatePasswordController(private val activity: FlipboardActivity) :
    GenericActivity.Presenter {

    private val title: String
    private val tag = "update_password"
    /**
     * Inflated in init with a null parent, and handed to the host through getView.
     */
    @SuppressLint("InflateParams")
    private val contentView: View
    private val existingInputLayout: TextInputLayout
    private val existingPasswordEditText: EditText
    private val newInputLayout: TextInputLayout
    private val newPasswordEditText: EditText
    private val submitButton: IconButton

    private val disabledTintColor = activity.getColorCompat(R.color.button_disabled_background)
    private val enabledTintColor = activity.getColorCompat(R.color.button_enabled_background)

    private val enabledTextColor = activity.getColorCompat(R.color.button_enabled_text)
    private val disabledTextColor = activity.getColorCompat(R.color.button_disabled_text)

    /**
     * Null when Google sign-in is unavailable. In that case a successful change finishes the
     * activity without saving a credential.
     */
    private val smartLockHelper = if (GoogleSignInHandler.isAvailable(activity)) SmartLockHelper(activity) else null

    init {
        title = activity.getString(R.string.update_password)

        contentView = LayoutInflater.from(activity).inflate(R.layout.update_password, null)

        val reasonRequired = activity.getString(R.string.required_field_error)
        // Formatted once with the configured minimum length, so the message matches the check in
        // the new-password watcher.
        val passwordTooShort = activity.getString(R.string.password_too_short, configSetting.passwordMinLength)

        existingInputLayout = contentView.findViewById(R.id.update_password_existing_input_layout)
        existingPasswordEditText = contentView.findViewById(R.id.update_password_existing)
        newInputLayout = contentView.findViewById(R.id.update_password_new_input_layout)
        newPasswordEditText = contentView.findViewById(R.id.update_password_new)
        submitButton = contentView.findViewById(R.id.update_password_button)

        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val currentPassword = s.toString()

                // The current password is only checked for blankness, with no length rule.
                val error = when {
                    currentPassword.isBlank() -> reasonRequired
                    else -> null
                }

                existingInputLayout.error = error
            }
        })

        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val newPassword = s.toString()

                // Blankness is checked before length, so "   " shows the required-field message
                // rather than the too-short one. If passwordMinLength were 8, "abc" would show
                // passwordTooShort.
                val error = when {
                    newPassword.isBlank() -> reasonRequired
                    newPassword.length < configSetting.passwordMinLength -> {
                        passwordTooShort
                    }
                    else -> null
                }

                newInputLayout.error = error
            }
        })

        // Registered after the per-field watchers, so on each edit it reads the errors they have
        // just set.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val enabled =
                    !existingPasswordEditText.text.isBlank() &&
                    !newPasswordEditText.text.isBlank() &&
                    existingInputLayout.error == null &&
                    newInputLayout.error == null

                updateButtonState(enabled)
            }
        }

        existingPasswordEditText.addTextChangedListener(textWatcher)
        newPasswordEditText.addTextChangedListener(textWatcher)

        // Fires on the Done action or an Enter key event, but only when neither field shows an
        // error.
        val imeListener = TextView.OnEditorActionListener { v, actionId, event ->
            val shouldSubmit =
                (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) &&
                existingInputLayout.error == null &&
                newInputLayout.error == null

            if (shouldSubmit) {
                submitPasswordChange()
            }

            // Returning shouldSubmit consumes the editor event only when a submit was attempted.
            shouldSubmit
        }

        existingPasswordEditText.setOnEditorActionListener(imeListener)
        newPasswordEditText.setOnEditorActionListener(imeListener)

        submitButton.setOnClickListener(::onSubmitClick)
        // Starts disabled because the watchers have not run yet and both fields are empty.
        updateButtonState(false)
    }

    override fun getSourceName(): String = tag

    override fun getView(): View = contentView

    override fun getTitle(): String = title

    /**
     * Forwards activity results to the smart lock helper, and does nothing when there is no
     * helper.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        smartLockHelper?.onActivityResult(requestCode, resultCode, data)
    }

    private fun onSubmitClick(v: View) = submitPasswordChange()

    private fun submitPasswordChange() {
        // Both the click handler and the keyboard action come through here, so this check gates
        // both paths.
        if (!submitButton.isClickable) return

        submitButton.showLoading(activity.getString(R.string.updating_password))

        // Read once, so the same value is sent to the server and later saved as the credential.
        val newPassword = newPasswordEditText.text.toString()

        // Network work runs on IO, and doOnNext runs on the main thread, where it can touch views
        // and finish the activity.
        FlipboardManager.instance.flapClient.service.changePassword(
            existingPasswordEditText.text.toString(),
            newPassword
        )
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                if (response.success) {
                    hideKeyboard(newPasswordEditText)

                    val currentAccount = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
                    val userInfo = currentAccount?.screenName

                    // Finishes immediately when there is no "flipboard" account, no screen name,
                    // or no smart lock helper.
                    if (currentAccount == null || userInfo == null || smartLockHelper == null) {
                        activity.finish()
                        return@doOnNext
                    }

                    // The callback's flag picks the account identifier: screenName when true,
                    // otherwise name.
                    smartLockHelper.checkSavedCredential(userInfo) { savedPasswordKey ->
                        val accountName = if (savedPasswordKey) {
                            currentAccount.screenName
                        } else {
                            currentAccount.name
                        }

                        // The activity finishes only from the save callback, so the screen stays
                        // open until the save attempt completes.
                        smartLockHelper.saveCredential(activity, accountName, newPassword, 129) {
                            activity.finish()
                        }
                    }
                } else {
                    // Without a network connection, the no-network text replaces any server
                    // message. A blank server message falls back to the generic failure text.
                    var errorMessage = response.errormessage

                    val arm = FlipboardManager.instance
                    if (!arm.networkManager.isConnected) {
                        errorMessage = activity.getString(R.string.no_network_error) // no internet
                    } else if (errorMessage.isNullOrBlank()) {
                        // Fall back to a generic failure message when the response has none.
                        errorMessage = activity.getString(R.string.update_password_failed)
                    }

                    activity.toolbarHelper.showError(errorMessage)
                    // Restores the button from its loading state so the user can retry.
                    submitButton.showContent()
                }
            }
            .doOnError { submitButton.showContent() }
            .subscribe(ResultSubscriber())
    }

    /**
     * Keeps the enabled flag, text color and background tint in step for both states.
     */
    private fun updateButtonState(enabled: Boolean) {
        submitButton.isEnabled = enabled

        when {
            enabled -> {
                submitButton.setTextColor(enabledTextColor)
                submitButton.setBackgroundTintColor(enabledTintColor)
            }
            else -> {
                submitButton.setTextColor(disabledTextColor)
                submitButton.setBackgroundTintColor(disabledTintColor)
            }
        }
    }
}
