/*
 * Presents a change-email page that shows the account's current email and validates the new email
 * and the password as the user types. The submit button is enabled only when both fields are
 * filled and carry no error. Submitting sends the change on the IO thread and handles the reply on
 * the main thread. On success the user's services are refreshed, the saved sign-in credential is
 * optionally updated, and the activity finishes. On failure an error is shown and the button is
 * restored. Each field's error watcher is added before the shared submit watcher, so the submit
 * check always reads errors that are already up to date.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.util.getColor
import app.util.hideKeyboard
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import rx.ResultSubscriber
import signin.GoogleSignInHandler
import signin.SignInHelper
import app.R

class ChangeEmailPage(private val activity: FlipboardActivity) : GenericActivity.Presenter {

    private val title: String = activity.getString(R.string.change_email)
    private val pageKey: String = "change_email"
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmailView: TextView = contentView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = contentView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailEditText: TextView = contentView.findViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = contentView.findViewById(R.id.change_email_password_input_layout)
    private val existingPasswordEditText: TextView = contentView.findViewById(R.id.change_email_password)
    private val submitButton: IconButton = contentView.findViewById(R.id.change_email_button)
    /**
     * The four colors are resolved once and reused by every updateSubmitButton call.
     */
    private val disabledBackgroundColor = getColor(activity, R.color.gray_light)
    private val enabledBackgroundColor = getColor(activity, R.color.flipboard_brand)
    private val enabledTextColor = getColor(activity, R.color.white)
    private val disabledTextColor = getColor(activity, R.color.gray_dark)
    private val signInHelper: SignInHelper?
    private val currentEmail: String?

    init {
        // The helper exists only when Play services are available; when it is null, the credential
        // update and activity-result forwarding are skipped.
        signInHelper = if (GoogleSignInHandler.isGooglePlayServicesAvailable(activity)) {
            SignInHelper(activity)
        } else {
            null
        }
        // The email is captured once at construction and later used to reject an unchanged address
        // and to look up the saved credential.
        val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
        currentEmail = account?.email
        currentEmailView.text = currentEmail

        val reasonRequired = activity.getString(R.string.create_account_reason_required)
        val reasonInvalid = activity.getString(R.string.create_account_reason_invalid_email)

        newEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val email = editable.toString()
                // The checks run in order: blank gives "required", a pattern mismatch gives
                // "invalid", and a well-formed address equal to the current one also gives
                // "invalid".
                val error: String? = when {
                    email.isBlank() -> reasonRequired
                    !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() -> reasonInvalid
                    currentEmail != null && email == currentEmail -> reasonInvalid
                    else -> null
                }
                newEmailLayout.error = error
            }
        })
        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val password = editable.toString()
                val error: String? = when {
                    password.isBlank() -> reasonRequired
                    else -> null
                }
                passwordLayout.error = error
            }
        })

        // Added after the per-field watchers, so on each change the error fields are already
        // updated when this check runs.
        val submitWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val hasEmail = newEmailEditText.text.isNotBlank()
                val hasPassword = existingPasswordEditText.text.isNotBlank()
                val hasErrors = newEmailLayout.error != null || passwordLayout.error != null
                val enabled = hasEmail && hasPassword && !hasErrors
                updateSubmitButton(enabled)
            }
        }
        newEmailEditText.addTextChangedListener(submitWatcher)
        existingPasswordEditText.addTextChangedListener(submitWatcher)

        // Enter or the Done action submits only under the same conditions that enable the button;
        // returning false leaves the key to default handling.
        val editorListener = TextView.OnEditorActionListener { view, actionId, event ->
            val hasEmail = newEmailEditText.text.isNotBlank()
            val hasPassword = existingPasswordEditText.text.isNotBlank()
            val hasErrors = newEmailLayout.error != null || passwordLayout.error != null
            val enabled = hasEmail && hasPassword && !hasErrors
            val isEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
            val shouldSubmit = enabled && (actionId == EditorInfo.IME_ACTION_DONE || isEnter)
            if (shouldSubmit) {
                submit()
            }
            shouldSubmit
        }
        newEmailEditText.setOnEditorActionListener(editorListener)
        existingPasswordEditText.setOnEditorActionListener(editorListener)

        submitButton.setOnClickListener {
            submit()
        }

        // The button starts disabled because both fields start empty.
        updateSubmitButton(false)
    }

    private fun submit() {
        // This guard is shared by the button click and the keyboard action, which both call
        // submit.
        if (!submitButton.isClickable) {
            return
        }
        hideKeyboard(contentView)
        // The loading state stays until showContent restores the button on failure; on success the
        // activity finishes instead.
        submitButton.showLoading(activity.getString(R.string.add_service_loading))
        val password = existingPasswordEditText.text.toString()
        FlipboardManager.instance.flapClient
                .client
                .changeEmail(newEmailEditText.text.toString(), password)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext {
                    if (it.success) {
                        // The services from the response replace the user's list, so the lookup
                        // just below reads the updated email.
                        FlipboardManager.instance.currentUser.setServices(it.myServices)
                        val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
                        val newEmail = account?.email
                        val signInHelper = signInHelper
                        // The credential is updated only with a helper present and both the old
                        // and new emails non-blank.
                        val mustUpdateCredentials = signInHelper != null && currentEmail != null
                                && !currentEmail.isBlank() && newEmail != null && !newEmail.isBlank()
                        if (mustUpdateCredentials) {
                            // The saved credential is checked under the old email, then rewritten
                            // with the new email and password; the activity finishes whether or
                            // not the check passes.
                            signInHelper!!.checkPassword(currentEmail!!, { success ->
                                if (success) {
                                    signInHelper.changeEmail(activity, newEmail!!, password,
                                            3000, { activity.finish() })
                                } else {
                                    activity.finish()
                                }
                            })
                        } else {
                            activity.finish()
                        }
                    } else {
                        // An offline state wins first, then a blank server message falls back to a
                        // generic text; otherwise the server's own message is shown.
                        val errorMessage = when {
                            !FlipboardManager.instance.networkManager.isConnected -> activity.getString(R.string.sign_in_error_no_internet)
                            it.errormessage.isNullOrBlank() -> activity.getString(R.string.sign_in_error_unknown)
                            else -> it.errormessage
                        }
                        activity.toolbarHelper.showError(errorMessage)
                        submitButton.showContent()
                    }
                }
                .doOnError {
                    // Restores the button on a stream error so the user can try again.
                    submitButton.showContent()
                }
                .subscribe(ResultSubscriber())
    }

    private fun updateSubmitButton(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }

    override fun getTitle(): String = title

    override fun getSourceName(): String = pageKey

    override fun getView(): View = contentView

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards results so the helper's sign-in flows can complete; results are dropped when
        // the helper is null.
        signInHelper?.handleActivityResult(requestCode, resultCode, data)
    }
}
