/*
 * Lets the current user edit the name, username, bio, avatar and privacy setting of their
 * flipboard account. onCreate fills the fields from that account and wires the text watchers and
 * the username input's state callback to updateSaveButtonState. That method validates the fields
 * and enables or greys out the save button. Saving sends the trimmed values through
 * updateUserProfile behind a progress dialog. On completion the local account is updated and the
 * screen closes; on error, an offline or generic message is shown. The privacy switch goes through
 * its own prompt dialog instead of the save path.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.feed.AdLauncher
import app.feed.bindToActivity
import app.util.getColor
import app.util.getThemeData
import app.util.observeOnMainThread
import com.google.android.material.textfield.TextInputLayout
import dialogs.ProgressDialog
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindInt
import flipboard.gui.bindView
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.id as IdRes
import app.R.integer as IntegerRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class UpdateAccountActivity : BaseActivity() {

    private val nameEditText by bindView<EditText>(IdRes.update_account_name)
    private val usernameEditText by bindView<EditText>(IdRes.update_account_username)
    private val bioEditText by bindView<EditText>(IdRes.update_account_bio)
    private val nameTextInput by bindView<TextInputLayout>(IdRes.update_account_name_input)
    private val usernameTextInput by bindView<UsernameTextInput>(IdRes.update_account_username_input)
    private val bioTextInput by bindView<TextInputLayout>(IdRes.update_account_bio_input)
    private val privateToggleContainer by bindView<View>(IdRes.update_account_private_container)
    private val privateToggleSwitch by bindView<CompoundButton>(IdRes.update_account_private_switch)
    private val actionBarButton by bindView<TextView>(IdRes.update_account_action_button)
    /**
     * max_name_length bounds the name field, not the username field.
     */
    private val maxUsernameLengthProperty = bindInt(IntegerRes.max_name_length)
    private val maxBioLengthProperty = bindInt(IntegerRes.max_bio_length)

    /**
     * Assigned in onCreate only after a flipboard account is found; saveProfile reads its
     * avatarUrl.
     */
    private lateinit var avatarChooserComponent: AvatarPicker

    private val maxBioLength get() = maxBioLengthProperty.value.toInt()
    private val maxUsernameLength get() = maxUsernameLengthProperty.value.toInt()

    override fun getScreenName(): String = "account_update"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops if finish was already requested, so no layout or listeners are set up.
        if (isFinishing) return

        setContentView(LayoutRes.activity_update_account)

        // The first two lambdas disable and re-enable the switch and its container; the last one
        // toggles the switch.
        privateToggleSwitch.setOnCheckedChangeListener { button, value ->
            AppPromptManager.showUpdatePrivacyDialog(this, value, {
                privateToggleContainer.isEnabled = false
                privateToggleSwitch.isEnabled = false
            }, {
                privateToggleContainer.isEnabled = true
                privateToggleSwitch.isEnabled = true
            }) {
                privateToggleSwitch.toggle()
            }
        }

        actionBarButton.setOnClickListener {
            saveProfile()
        }
        // Tapping anywhere on the row flips the switch, which goes through the listener above.
        privateToggleContainer.setOnClickListener {
            privateToggleSwitch.toggle()
        }
        // Without a flipboard account there is nothing to edit, so the screen closes before any
        // field is filled.
        val user = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
        if (user == null) {
            finish()
            return
        }

        val primaryActionButton = findViewById<TextView>(IdRes.update_account_avatar_subtitle)

        primaryActionButton.paint?.isUnderlineText = true

        val avatarPhoto = findViewById<ImageView>(IdRes.update_account_avatar)
        avatarChooserComponent = AvatarPicker(this, avatarPhoto, primaryActionButton)

        nameEditText.setText(user.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
               updateSaveButtonState()
            }
        })

        usernameEditText.setText(user.username)
        // The username input reports its validity through hasValidInput; this callback re-runs the
        // save button check when that changes.
        usernameTextInput.onStateChanged = this::updateSaveButtonState

        bioEditText.setText(user.getProfile().description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        privateToggleSwitch.isChecked = FlipboardManager.instance.currentUser.privateProfile

        findViewById<View>(IdRes.update_account_help).setOnClickListener {
            val newUrl = FlipboardManager.instance.rewriteUrl(FlipboardSettings.config.accountHelpURLString)
            AdLauncher.openUrl(this, null, newUrl, "profile")
        }
    }

    private fun validateBio(): Boolean {
        // Checks the untrimmed text, e.g. with a limit of 200, a 198-character bio plus three
        // trailing spaces fails even though the trimmed value would fit.
        return if (bioEditText.text.length > maxBioLength) {
            bioTextInput.error = getString(StringRes.error_too_long)
            false
        } else {
            bioTextInput.error = null
            true
        }
    }

    /**
     * Despite its name, this checks the name field. Empty text fails with the name-required error,
     * and text longer than maxUsernameLength fails as too long. The username itself is judged by
     * usernameTextInput.
     */
    private fun validateUsername(): Boolean {
        return when {
            nameEditText.text.isEmpty() -> {
                nameTextInput.error = getString(StringRes.error_name_required)
                false
            }
            nameEditText.text.length > maxUsernameLength -> {
                nameTextInput.error = getString(StringRes.error_too_long)
                false
            }
            else -> {
                nameTextInput.error = null
                true
            }
        }
    }

    private fun saveProfile() {
        if (FlipboardManager.instance.isTouchActive()) return

        // Values are trimmed before sending, while validation looked at the untrimmed text.
        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl

        val dialog = ProgressDialog(this, StringRes.updating_account)
        // Cancelling only dismisses the dialog; the subscription is not disposed here.
        dialog.setOnCancelListener(this::onProgressCancel)
        showDialogSafely(dialog)
        FlipboardManager.instance.updateUserProfile(name, avatarUrl, bio, username)
                .observeOnMainThread()
                .doOnComplete {
                    onSaveSuccess(dialog, username, name, bio, avatarUrl)
                }
                .doOnError {
                    onSaveError(dialog, it)
                }
                .bindToActivity(this)
                .subscribe()
    }

    private fun onProgressCancel(dialogInterface: DialogInterface) {
        dismissSafely(dialogInterface)
    }

    /**
     * Mirrors the saved values into the local flipboard account, if still present, then dismisses
     * the dialog and closes the screen.
     */
    private fun onSaveSuccess(dialog: ProgressDialog, username: String, name: String, bio: String, avatarUrl: String?) {
        FlipboardManager.instance.currentUser.findAccountByService("flipboard")?.apply {
            updateUsername(username)
            updateName(name)
            getProfile().description = bio
            updateAvatarUrl(avatarUrl)
        }
        dismissSafely(dialog)
        finish()
        onBackPressedDone()
    }

    private fun onSaveError(dialog: ProgressDialog, t: Throwable) {
        dismissSafely(dialog)
        // Picks an offline message or a generic failure; the Throwable itself is not inspected.
        val errorMessage: String = if (!FlipboardManager.instance.networkManager.isConnected) {
            getString(StringRes.error_no_connection)
        } else {
            getString(StringRes.update_account_failed) // Generic error message
        }
        toolbarHelper.showError(errorMessage)
    }

    fun updateSaveButtonState() {
        // Runs on every keystroke in the name and bio fields. Because && stops at the first false,
        // an invalid name leaves the bio's error state as it was.
        val enabled = validateUsername() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = enabled

        // The enabled colour comes from a theme attribute, the disabled one from a fixed colour
        // resource.
        actionBarButton.setTextColor(if (enabled)
            getThemeData(this, ColorRes.enabled_text_color)
        else getColor(this, ColorRes2.disabled_text_color))
    }

}
