/*
 * Runs sign-up and login for an account through a ViewFlipper of screens: provider and email
 * buttons, an email step that asks the server about the typed email or username before showing a
 * password field, a login-link screen, and a profile-details screen. The current screen, input
 * mode, typed email and pending token live in AccountLoginViewModel, and setScreen and
 * setInputMode keep the views in step with them. Text watchers validate each field as it changes
 * and enable the Next buttons. A successful sign-in either finishes with an existing-account
 * result or marks details as pending and opens the details screen.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchRepository
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.util.StringFormatter
import app.util.hideKeyboard
import app.util.observeOnIo
import app.util.observeOnMainThread
import flipboard.gui.AvatarPicker
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.InputValidator
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.DialogHelper as ToastHelper
import flipboard.gui.UsernameEditText
import flipboard.gui.UsernameTextInput
import flipboard.gui.bind
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.section.writeTermsAndPrivacyTextWithProminentButton
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent
import app.feed.AdLauncher as Navigator
import helpers.NewUserTracker
import app.feed.SignInFlow
import helpers.SignInUsageTracker
import app.feed.bindToActivity as bindToLifecycle
import rx.ResultSubscriber
import app.onboarding.FirstLaunchManager
import onboarding.LoggedIntoExistingEvent
import onboarding.LoginEvent
import app.onboarding.LoginResult
import onboarding.NewAccountEvent
import app.R
import signin.SignInManager
import signin.SignInHandlerBase
import signin.SignInResultListener as SsoLoginListener

/**
 * An activity for creating an account or logging in. This flow allows the user to sign up via Google, Facebook,
 * Twitter or Samsung, or log in or sign up through the email flow.
 */
class AccountLoginActivity : AccountLoginHiltActivity(), SignInFlow.SignInResultListener, SsoLoginListener {

    /**
     * contentLayout and viewFlipper bind the same view id, so the reveal and finish slide
     * animations move the flipper that holds every screen.
     */
    private val contentLayout: View by bind(R.id.viewflipper_account_screens)

    private val viewFlipper: ViewFlipper by bind(R.id.viewflipper_account_screens)

    private val skipButton: View by bind(R.id.skip_button)

    private val buttonsHeaderTextView: TextView by bind(R.id.header)

    private val buttonsSubheaderTextView: TextView by bind(R.id.subheader)

    private val emailButton: IconButton by bind(R.id.email_button)

    private val googleSsoButton: View by bind(R.id.google_button)

    private val facebookSsoButton: View by bind(R.id.facebook_button)

    private val twitterSsoButton: View by bind(R.id.twitter_button)

    private val samsungSsoButton: View by bind(R.id.samsung_button)

    private val tosAndPrivacyTextView: TextView by bind(R.id.terms_and_privacy)

    private val emailButtonLoginLink: TextView by bind(R.id.login_switch_email)

    private val emailHeaderTextView: TextView by bind(R.id.email_header)

    private val emailSubheaderTextView: TextView by bind(R.id.email_subheader)

    private val usernameOrEmailInputLayout: TextInputLayout by bind(R.id.editphone_input_layout_phone)

    private val usernameOrEmailEditText: EditText by bind(R.id.edittext_phone)

    private val avatarImageView: ImageView by bind(R.id.avatar_image)

    private val fullNameEditText: FLTextInputEditText by bind(R.id.edittext_full_name)

    private val fullNameTextLayout: TextInputLayout by bind(R.id.fullnameinputlayout)

    private val usernameTextLayout: UsernameTextInput by bind(R.id.editprofile_input_layout_username)

    private val usernameEditText: FLTextInputEditText by bind(R.id.edittext_username)

    private val userBioTextLayout: TextInputLayout by bind(R.id.editprofile_input_layout_userbio)

    private val userBioEditText: FLTextInputEditText by bind(R.id.edittext_userbio)

    private val passwordInputLayout: TextInputLayout by bind(R.id.editpassword_input_layout_password)

    private val passwordEditText: EditText by bind(R.id.edittext_password)

    private val helpLinkTextView: TextView by bind(R.id.link_account_help)

    private val emailNextButton: IconButton by bind(R.id.email_next)

    private val detailsNextButton: IconButton by bind(R.id.details_next)

    private val fullNameMaxLength: Int by bindInteger(R.integer.full_name_max_length)

    private val bioMaxLength: Int by bindInteger(R.integer.bio_max_length)

    private val enabledButtonColor: Int by bindColor(R.color.brand_red)

    private val disabledButtonColor: Int by bindColor(R.color.brand_light_grey)

    private val emptyStringErrorMessage: String by bindString(R.string.empty_string_error)

    private val atSignErrorMessage: String by bindString(R.string.name_invalid_characters_error)

    private val invalidEmailMessage: String by bindString(R.string.invalid_email_username_error)

    /**
     * Built lazily so the message carries the configured minimum password length at the time of
     * its first use.
     */
    private val passwordLengthMessage: String by lazy {
        getString(R.string.password_length, FlipboardSettings.config.passwordMinLength)
    }

    private val tooLongMessage: String by bindString(R.string.input_too_long_error)

    private val signingInMessage: String by bindString(R.string.signing_in)

    private val nextButtonLabel: String by bindString(R.string.next_button_label)

    /**
     * Analytics source passed on to tracking and help links; stays "unknown" unless the launching
     * intent carries EXTRA_NAV_FROM.
     */
    private var navFrom = "unknown"

    /**
     * Base email-entry mode for this launch, login-only or sign-up. Whenever viewModel.inputMode
     * equals it, the password field is hidden and Next checks the email or username; any other
     * mode means the password step is showing.
     */
    private var inputMode = LoginInputType.INPUT_EMAIL

    /**
     * Lazy, so the category is fixed at its first read; every read in this class happens after
     * onCreate has read inFirstLaunch from the intent.
     */
    private val eventCategory by lazy {
        if (inFirstLaunch && viewModel.isBranchFirstLaunch) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * ViewModelProvider returns the same AccountLoginViewModel across configuration changes, so
     * screen, input mode and typed email survive recreation of the activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(AccountLoginViewModel::class.java)
    }

    /**
     * nonEmptyValidator and nameCharacterValidator guard the full name, while emailValidator
     * decides in checkEmailOrUsername whether the input is checked as an email or as a username.
     */
    private val nonEmptyValidator by lazy { InputValidator(emptyStringErrorMessage, NonEmptyValidator) }

    private val emailValidator by lazy { InputValidator(invalidEmailMessage, EmailAddressValidator) }

    private val nameCharacterValidator by lazy { InputValidator(atSignErrorMessage, UsernameValidator) }

    private var isLoginOnly = false

    private var inFirstLaunch = false

    /**
     * Created in onCreate before any click listener is attached, so every sign-in button and
     * onActivityResult can use it.
     */
    private lateinit var loginHelper: SignInManager

    /**
     * Combined with FlipboardManager.instance.isBoxer into the second SignInManager argument.
     */
    private var initializedFromBriefing = false

    /**
     * Set in onCreate; its callback moves focus after a pick, and its avatarUrl is sent by
     * submitAccountDetails.
     */
    private lateinit var avatarChooserComponent: AvatarPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDefaultBehavior = false
        setContentView(R.layout.activity_account_login)

        // All launch extras are read before anything below depends on them, including
        // eventCategory and the SignInManager.
        isLoginOnly = intent.getBooleanExtra(EXTRA_IS_LOGIN_ONLY, false)
        inFirstLaunch = intent.getBooleanExtra(EXTRA_IN_FIRST_LAUNCH, false)
        initializedFromBriefing = intent.getBooleanExtra(EXTRA_INITIALIZED_FROM_BRIEFING, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: navFrom

        val shouldShowSkipButton = intent.getBooleanExtra(EXTRA_SHOW_SKIP_BUTTON, false)
        if (shouldShowSkipButton) {
            skipButton.setOnClickListener {
                // When this button is tapped, the user will skip past logging in.
                if (inFirstLaunch) {
                    FirstLaunchManager.completeOnboarding(false, navFrom)
                }

                // Reports RESULT_OK with no data even though nobody signed in, so startLogin's
                // callback sees isOk true and loggedIntoExisting false.
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            skipButton.visibility = View.GONE
        }

        tosAndPrivacyTextView.writeTermsAndPrivacyTextWithProminentButton(navFrom)

        // The activity is both host and SSO result listener; the second argument is true for
        // briefing launches or when isBoxer is set.
        loginHelper = SignInManager(this, initializedFromBriefing || FlipboardManager.instance.isBoxer, this)

        // Each provider button is shown only when SignInManager reports that provider ready, so an
        // unavailable provider leaves no button behind.
        googleSsoButton.visibility = if (loginHelper.initGoogleSignIn(131)) View.VISIBLE else View.GONE
        facebookSsoButton.visibility = if (loginHelper.prepareFacebookSignIn()) View.VISIBLE else View.GONE
        twitterSsoButton.visibility = if (loginHelper.initTwitterSignIn()) View.VISIBLE else View.GONE
        samsungSsoButton.visibility = if (loginHelper.initSamsungSignIn(133, 134)) View.VISIBLE else View.GONE

        // Defaults to -1 when the extra is absent, which falls into the else branches of both
        // texts below.
        val actionType = intent.getIntExtra(KEY_BRIEFING_ACTION_TYPE, -1)
        val topicName = intent.getStringExtra(KEY_BRIEFING_TOPIC_NAME)

        // Example: action type 1 with topicName "Tech" formats sign_up_button_label with "Tech";
        // type 2 ignores the topic in the header; any other value, including -1, shows login or
        // new-account text depending on isLoginOnly.
        buttonsHeaderTextView.text = when (actionType) {
            1 -> {
                if (topicName != null) {
                    StringFormatter.format(getString(R.string.sign_up_button_label), topicName)
                } else {
                    getString(R.string.briefing_sign_up_follow)
                }
            }
            2 -> getString(R.string.briefing_sign_up_share)
            else -> if (isLoginOnly) getString(R.string.login) else getString(R.string.new_flipboard_account_label)
        }

        // Both briefing action types share this subheader, and topicName alone decides between the
        // formatted and the generic text.
        buttonsSubheaderTextView.text = when (actionType) {
            1, 2 -> {
                if (topicName != null) {
                    StringFormatter.format(getString(R.string.use_your_flipboard_account_to_below), topicName)
                } else {
                    getString(R.string.briefing_sign_up_subheader)
                }
            }
            else -> if (isLoginOnly) getString(R.string.email_subheader_login) else getString(R.string.email_subheader)
        }

        // Stays disabled until nextButtonWatcher finds no errors.
        emailNextButton.isEnabled = false
        // Registered before nextButtonWatcher, so on each edit the error is recomputed here before
        // nextButtonWatcher reads it.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val input = s.toString().trim()

                // Reset the input mode when the input changes.
                if (viewModel.email != input) {
                    viewModel.email = input
                    // Clears the password as well.
                    setInputMode(inputMode)
                }

                // Input passes when it matches either the email pattern or
                // UsernameEditText.pattern; only input failing both gets invalidEmailMessage, and
                // blank input gets the empty-string error first.
                usernameOrEmailInputLayout.error = when {
                    input.isBlank() -> emptyStringErrorMessage
                    (!Patterns.EMAIL_ADDRESS.matcher(input).matches()
                            && !UsernameEditText.pattern.matcher(input).matches()) -> invalidEmailMessage
                    else -> null
                }
            }
        })

        // Shared by the email and password fields. In the base mode only the email/username error
        // counts; in a password mode both errors must be null.
        val nextButtonWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Example: once the server check moves viewModel.inputMode to
                // INPUT_PASSWORD_LOGIN, a blank password sets its error and keeps Next disabled
                // until a password is typed.
                val enabled = if (viewModel.inputMode == inputMode) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }

                emailNextButton.isEnabled = enabled
                emailNextButton.setTextColor(if (enabled) enabledButtonColor else disabledButtonColor)
            }
        }

        // Added after the validating watcher so the error it reads is already up to date.
        usernameOrEmailEditText.addTextChangedListener(nextButtonWatcher)

        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val input = s.toString()
                // Example: with passwordMinLength at 6 and a mode that enforces the limit, "abc12"
                // gets passwordLengthMessage; a mode that does not enforce it accepts any
                // non-blank password. Whitespace-only input counts as blank.
                passwordInputLayout.error = when {
                    input.isBlank() -> emptyStringErrorMessage
                    viewModel.inputMode.enforcePasswordCharacterLimit && input.length < FlipboardSettings.config.passwordMinLength -> passwordLengthMessage
                    else -> null
                }
            }
        })

        // Added after the password's own watcher for the same ordering reason as on the email
        // field.
        passwordEditText.addTextChangedListener(nextButtonWatcher)

        // Only refreshValidation enables this button.
        detailsNextButton.isEnabled = false

        // Set up the account info page.
        val pageChangeWatcher = object : SimpleTextWatcher() {
            // Any edit to the name, username or bio re-runs the whole details-page check.
            override fun afterTextChanged(s: Editable) {
                refreshValidation()
            }
        }
        fullNameEditText.addTextChangedListener(pageChangeWatcher)

        // The limit comes from a resource integer; a name one character longer than
        // fullNameMaxLength fails with tooLongMessage.
        val nameLength = InputValidator(tooLongMessage) { it.length <= fullNameMaxLength }
        // The full name must be non-blank, contain no '@', and fit the length limit.
        fullNameEditText.addValidator(nonEmptyValidator).addValidator(nameCharacterValidator).addValidator(nameLength)

        // Shows the name's errors as soon as focus leaves the field.
        fullNameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                fullNameEditText.validate(fullNameTextLayout)
            }
        }

        usernameTextLayout.allowEmptyInput = true
        // Username state changes reported by the layout re-run the details check too, alongside
        // the text watcher below.
        usernameTextLayout.onStateChanged = { refreshValidation() }
        usernameEditText.addTextChangedListener(pageChangeWatcher)

        // The email button starts the credential lookup rather than switching screens itself;
        // restoreLoginCredentials moves to the email screen afterwards.
        emailButton.setOnClickListener { beginSmartLockLogin() }

        userBioEditText.addTextChangedListener(pageChangeWatcher)
        userBioEditText.bindLayout(
            userBioTextLayout,
            getString(R.string.account_setup_bio_field_title),
            getString(R.string.onboarding_profile_creation_bio_hint)
        )

        val bioLength = InputValidator(tooLongMessage) { it.length <= bioMaxLength }
        userBioEditText.addValidator(bioLength)

        // After an avatar pick, focus moves to the first empty details field.
        avatarChooserComponent = AvatarPicker(
            this,
            avatarImageView
        ) {
            focusFirstEmptyField()
        }

        // A pending-details state goes straight to the details screen and marks the flow
        // completed, so onDestroy records no abandoned exit; otherwise the entry event is tracked.
        val loggedIn = FirstLaunchManager.hasPendingAccountDetails()
        if (loggedIn) {
            viewModel.completed = true
            showDetailsInput()
        } else {
            SignInUsageTracker.trackEnter(inFirstLaunch, viewModel.screen.usageName, navFrom, eventCategory)
        }

        // Assigned before viewModel.initialize so the initializer copies the right base mode into
        // a new view model.
        inputMode = if (isLoginOnly) {
            LoginInputType.INPUT_EMAIL_LOGIN_ONLY
        } else {
            LoginInputType.INPUT_EMAIL
        }

        // Runs once per view model; on recreation the restored inputMode is kept instead of being
        // reset to the base mode.
        viewModel.initialize { inputMode = this@AccountLoginActivity.inputMode }

        // Restore the correct screen and layout based on current state.
        setScreen(viewModel.screen)
        // setInputMode also shows or hides the password field, so applying the restored mode
        // rebuilds the email screen to match it.
        setInputMode(viewModel.inputMode)

        emailButtonLoginLink.setOnClickListener { requestLoginLink() }
        // Each provider button hands its method and launch context to SignInManager; the SSO
        // callbacks below belong to the listener this activity gave it.
        googleSsoButton.setOnClickListener { loginHelper.signIn(SignInFlow.SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom) }
        facebookSsoButton.setOnClickListener { loginHelper.signIn(SignInFlow.SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom) }
        twitterSsoButton.setOnClickListener { loginHelper.signIn(SignInFlow.SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom) }
        samsungSsoButton.setOnClickListener { loginHelper.signIn(SignInFlow.SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom) }
        helpLinkTextView.setOnClickListener { openAccountHelp() }

        // In the base mode Next asks the server about the email or username; in a password mode it
        // submits the form.
        emailNextButton.setOnClickListener { submitCurrentStep() }

        detailsNextButton.setOnClickListener { submitAccountDetails() }

        // IME Next or a hardware Enter advances only when the field has no error; returning false
        // leaves the action to the keyboard.
        usernameOrEmailEditText.setOnEditorActionListener { _, actionId, event ->
            val handled = (actionId == EditorInfo.IME_ACTION_NEXT || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                    && usernameOrEmailInputLayout.error == null
            if (handled) {
                submitCurrentStep()
            }
            handled
        }

        // IME Done or Enter on the password submits directly, and only when both fields are free
        // of errors.
        passwordEditText.setOnEditorActionListener { _, actionId, event ->
            val handled = (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                    && passwordInputLayout.error == null && usernameOrEmailInputLayout.error == null
            if (handled) {
                submitLoginForm()
            }
            handled
        }

        // Posted so the layout has measured its height before the reveal animation reads it.
        contentLayout.post { revealContent() }

        // A login link carries both email and token; with both present the sign-in runs at once
        // with this activity receiving onSuccess or onError.
        val loginEmail = intent.getStringExtra(EXTRA_LOGIN_LINK_EMAIL)
        val loginToken = intent.getStringExtra(EXTRA_LOGIN_LINK_TOKEN)
        if (!loginEmail.isNullOrEmpty() && !loginToken.isNullOrEmpty()) {
            showLoadingState(true)
            SignInFlow.signInWithMagicLink(loginEmail, loginToken, this)
        } else if (navFrom == "login_link") {
            ToastHelper.showError(this, getString(R.string.login_link_error_message))
        }

    }

    /**
     * Asks the server whether the typed text is a known email or username and picks the next input
     * mode from the reply.
     */
    private fun checkEmailOrUsername() {
        // Offline, this only records a no_network error and returns, leaving the button and mode
        // unchanged.
        if (SignInUsageTracker.isOffline(this)) {
            SignInFlow.trackError(UsageEvent.EventDataType.no_network.name, SignInFlow.SignInMethod.flipboard, isLoginOnly)
            return
        }

        emailNextButton.showLoading(null)

        val input = usernameOrEmailEditText.text.toString()
        // Input that matches the email pattern is checked as an email; anything else is checked as
        // a username.
        val validateEmail = emailValidator.validate(input)

        if (validateEmail) {
            // The filter drops a reply when the field no longer holds the text that was sent, so a
            // late answer for old input cannot change the mode; doFinally restores the button
            // either way.
            FlipboardManager.instance.flapClient.client.checkEmail(input)
                    .observeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeOnMainThread()
                    .doOnNext { onEmailChecked(it) }
                    .doFinally { emailNextButton.showContent() }
                    .subscribe(ResultSubscriber())
        } else {
            FlipboardManager.instance.flapClient.client.checkUsername(input)
                    .observeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeOnMainThread()
                    .doOnNext { onUsernameChecked(it) }
                    .doFinally { emailNextButton.showContent() }
                    .subscribe(ResultSubscriber())
        }
    }

    /**
     * Example: a sign-up launch with a valid email moves to INPUT_PASSWORD_SIGNUP. Otherwise
     * errorcode 3109 moves to INPUT_PASSWORD_LOGIN, the only way a login-only launch gets past an
     * email, and any other reply marks the field invalid.
     */
    private fun onEmailChecked(response: CheckEmailResponse) {
        if (!isLoginOnly && response.valid) {
            setInputMode(LoginInputType.INPUT_PASSWORD_SIGNUP)
        } else if (response.errorcode == 3109) {
            setInputMode(LoginInputType.INPUT_PASSWORD_LOGIN)
        } else {
            usernameOrEmailInputLayout.error = invalidEmailMessage
        }
    }

    /**
     * A username only ever leads to login: one the server reports available gets the invalid-input
     * error, while a taken one moves to the login password step.
     */
    private fun onUsernameChecked(response: CheckUsernameResponse) {
        if (response.available) {
            usernameOrEmailInputLayout.error = invalidEmailMessage
        } else {
            setInputMode(LoginInputType.INPUT_PASSWORD_LOGIN)
        }
    }

    /**
     * Sends name, avatar, username and bio to the server. Success and failure both finish as a new
     * account, but only success logs the exit event and clears the pending-details preference.
     */
    private fun submitAccountDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl
        val username = usernameEditText.text.toString()
        val bio = userBioEditText.text.toString()

        FlipboardManager.instance.updateUserProfile(fullName, avatarUrl, bio, username)
            .observeOnMainThread()
            .bindToLifecycle(this)
            .subscribe(object : ResultSubscriber<UserInfo>() {
                override fun onComplete() {
                    UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
                        .set(UsageEvent.CommonEventData.type, AccountScreen.DETAILS_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()

                    FlipboardManager.instance.preferences.edit {
                        putBoolean(PREF_PENDING_ACCOUNT_DETAILS, false)
                    }

                    finishWithResult(false)
                }

                override fun onError(e: Throwable) {
                    finishWithResult(false)
                }
            })
    }

    private fun submitLoginForm() {
        // INPUT_PASSWORD_LOGIN is a login; any other mode is handled as sign-up, which also
        // decides the endpoint, the button text and the error dialog style.
        val isLogin = viewModel.inputMode == LoginInputType.INPUT_PASSWORD_LOGIN
        if (SignInUsageTracker.isOffline(this)) {
            SignInFlow.trackError(UsageEvent.EventDataType.no_network.name, SignInFlow.SignInMethod.flipboard, isLogin)
            return
        } else if (!emailNextButton.isClickable) {
            return
        }
        emailNextButton.showLoading(if (isLogin) signingInMessage else nextButtonLabel)
        val email = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        // Success and failure both restore or replace the button's loading state, and success
        // marks the flow completed so onDestroy skips its abandoned-exit event.
        val listener = object : SignInFlow.SignInResultListener {
            override fun onSuccess(signInMethod: SignInFlow.SignInMethod, loggedIntoExistingAccount: Boolean, currentUser: SignInFlow.Credentials?) {
                viewModel.completed = true

                UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
                    .set(UsageEvent.CommonEventData.type, AccountScreen.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (loggedIntoExistingAccount) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()

                SignInUsageTracker.trackExit(inFirstLaunch, eventCategory, viewModel.screen.usageName, navFrom, signInMethod, loggedIntoExistingAccount, currentUser, 1)

                // Only marked when the user is signing up.
                if (!isLogin) {
                    NewUserTracker.markUserDirty(loggedIntoExistingAccount)
                }

                // Saving the credential comes first and the next step runs in its callback. An
                // existing account finishes with true; a new one completes onboarding on first
                // launch, marks details pending and opens the details screen.
                loginHelper.saveCredential(currentUser, 129) {
                    if (loggedIntoExistingAccount) {
                        finishWithResult(true)
                    } else {
                        if (inFirstLaunch) {
                            FirstLaunchManager.completeOnboarding(false, navFrom)
                        }

                        FlipboardManager.instance.preferences.edit {
                            putBoolean(PREF_PENDING_ACCOUNT_DETAILS, true)
                        }

                        showDetailsInput()
                        emailNextButton.showContent()
                    }
                }
            }

            // showLoginError gets isLogin as its flag, so only failed logins get the dialog with
            // retry and help buttons; a failed sign-up gets the plain error dialog.
            override fun onError(errorMessage: String?, user: SignInFlow.Credentials?) {
                emailNextButton.showContent()
                showLoginError(isLogin, errorMessage)
            }
        }
        // Both calls send the token restoreLoginCredentials stored in pendingToken, which is null
        // when no credential was loaded; sign-up passes null as its third argument.
        if (isLogin) {
            SignInFlow.signInWithEmail(email, password, viewModel.pendingToken, true, listener)
        } else {
            SignInFlow.signInWithPassword(email, password, null, viewModel.pendingToken, listener)
        }
    }

    /**
     * Single entry point for the Next button and the email field's IME action; the current mode
     * tells whether the server check or the form submit comes next.
     */
    private fun submitCurrentStep() {
        if (viewModel.inputMode == inputMode) {
            checkEmailOrUsername()
        } else {
            submitLoginForm()
        }
    }

    /**
     * Opens the account help URL built from the configured help link string, tagged with navFrom.
     */
    private fun openAccountHelp() {
        Navigator.openUrl(
            this, null, FlipboardManager.instance
                .getAccountHelpUrl(FlipboardSettings.config.accountHelpURLString), navFrom
        )
    }

    /**
     * The result and login event are set before finish(); since finish() only starts the slide-out
     * animation, the checks after it still run on this instance.
     */
    private fun finishWithResult(loggedIntoExistingAccount: Boolean) {
        contentContainer.hideKeyboard()

        // startLogin's callback reads KEY_LOGGED_INTO_EXISTING_ACCOUNT from this intent to fill
        // LoginResult.
        setResult(Activity.RESULT_OK, Intent().putExtra(KEY_LOGGED_INTO_EXISTING_ACCOUNT, loggedIntoExistingAccount))
        val loginEvent: LoginEvent = if (loggedIntoExistingAccount) LoggedIntoExistingEvent() else NewAccountEvent()
        FirstLaunchManager.loginEvents().post(loginEvent)
        finish()

        if (intent.getBooleanExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, false)) {
            SignInFlow.trackActivation(navFrom)
        }

        // In this file only start and startFromLoginLink set this extra; NEW_TASK with CLEAR_TASK
        // replaces the whole task, this activity included.
        if (intent.getBooleanExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, false)) {
            // Launch the main activity in a new task, clearing the current one.
            startActivity(LaunchActivity.launcher.createIntent(this, "firstlaunch").apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        }
    }

    /**
     * Picks full name, then username, then bio as the first field with no visible text; when name
     * and username are both filled, the bio is focused whatever it holds.
     */
    private fun focusFirstEmptyField() {
        val editText: View = if (fullNameEditText.text.isNullOrBlank()) {
            fullNameEditText
        } else if (usernameEditText.text.isNullOrBlank()) {
            usernameEditText
        } else {
            userBioEditText
        }

        editText.clearFocus()
        editText.requestFocus()
    }

    /**
     * Forwards every activity result to SignInManager, whose provider and credential calls in this
     * class were given request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back steps through the flow: login-link screen to the base email mode, password step to the
     * base email mode, base email mode to the button screen; any other screen falls through to the
     * default behaviour.
     */
    override fun onBackPressed() {
        if (viewModel.screen == AccountScreen.LOGIN_LINK_CHECK_EMAIL) {
            setScreen(AccountScreen.EMAIL_INPUT)
            setInputMode(inputMode)
            usernameOrEmailEditText.requestFocus()
            usernameOrEmailEditText.selectAll()
        } else if (viewModel.screen == AccountScreen.EMAIL_INPUT) {
            // If we are on a different email flow, go back to the default one.
            val viewModelInputMode = viewModel.inputMode
            if (viewModelInputMode != inputMode) {
                setInputMode(inputMode)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                // Fade animations for this backward move, while forward moves elsewhere use slide
                // animations.
                viewFlipper.setInAnimation(this, R.anim.fade_in)
                viewFlipper.setOutAnimation(this, R.anim.fade_out)
                setScreen(AccountScreen.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Records an exit with success 0 when no sign-in finished; every success path sets completed
     * first so this is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!viewModel.completed) {
            SignInUsageTracker.trackExit(inFirstLaunch, eventCategory, viewModel.screen.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * Hands the view model to the base class as this activity's state.
     */
    override fun createActivityState(): AccountLoginViewModel = viewModel

    override fun getScreenName(): String = "account_login"

    /**
     * Animate the content from the bottom when shown.
     */
    private fun revealContent() {
        // Starts one full content height below its place and slides up to zero over 300 ms,
        // slowing as it arrives.
        contentLayout.translationY = contentLayout.height.toFloat()
        contentLayout.animate()
            .translationY(0f).setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Every finish, including finishWithResult and the skip button, first slides the content down
     * by its height over 300 ms; the real finish runs in onAnimationEnd.
     */
    override fun finish() {
        contentLayout.animate()
            .translationY(contentLayout.height.toFloat()).setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@AccountLoginActivity.finish()
                }
            })
    }

    /**
     * fullNameValid is computed on its own so the name is always validated; the rest of the chain
     * short-circuits, so fields after the first failing check are not validated on that pass.
     */
    private fun refreshValidation() {
        val fullNameValid = fullNameEditText.validate(fullNameTextLayout)
        val enable = fullNameValid && usernameEditText.validate()
                && userBioEditText.validate(userBioTextLayout) && usernameTextLayout.hasValidInput

        detailsNextButton.isEnabled = enable
        detailsNextButton.setTextColor(if (enable) enabledButtonColor else disabledButtonColor)
    }


    /**
     * Exchanges the provider's tokens with the server behind a progress dialog; the result comes
     * back through onSuccess or onError on this activity.
     */
    override fun onSignInSuccess(serviceId: String, token: String, accessToken: String?, tokenSecret: String?) {
        showLoadingState(true)
        SignInFlow.signInWithService(serviceId, token, accessToken, tokenSecret, isLoginOnly, this)
    }

    /**
     * Shared success path for provider, login-link and credential sign-ups. Unlike the email form,
     * it calls markUserDirty for every outcome and saves no credential before moving on.
     */
    override fun onSuccess(signInMethod: SignInFlow.SignInMethod, loggedIntoExistingAccount: Boolean, currentUser: SignInFlow.Credentials?) {
        viewModel.completed = true

        SignInUsageTracker.trackExit(inFirstLaunch, eventCategory, viewModel.screen.usageName, navFrom, signInMethod, loggedIntoExistingAccount, currentUser, 1)

        NewUserTracker.markUserDirty(loggedIntoExistingAccount)

        // Closes the progress dialog opened by showLoadingState.
        dismissProgressDialog()

        if (loggedIntoExistingAccount) {
            finishWithResult(true)
        } else {
            // Prefills the name from the current user's "flipboard" account; with no such account,
            // setText receives null and the field is emptied.
            fullNameEditText.setText(FlipboardManager.instance.currentUser.findAccountByService("flipboard")?.name)

            if (inFirstLaunch) {
                FirstLaunchManager.completeOnboarding(false, navFrom)
            }

            FlipboardManager.instance.preferences.edit {
                putBoolean(PREF_PENDING_ACCOUNT_DETAILS, true)
            }

            showDetailsInput()
        }
    }

    /**
     * Tracks the provider's error code, then shows the message through the same path as server
     * failures.
     */
    override fun onSignInError(serviceId: String, errorMessage: String?, eventError: String?) {
        SignInFlow.trackError(eventError, SignInFlow.serviceFromId(serviceId), isLoginOnly)
        onError(errorMessage, null)
    }

    /**
     * A cancel is only tracked; no dialog is shown.
     */
    override fun onSignInCancelled(signInMethod: SignInFlow.SignInMethod) {
        SignInFlow.trackError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginOnly)
    }

    /**
     * The link stays unclickable until the callback, so a second tap cannot send another request
     * while one is running.
     */
    private fun requestLoginLink() {
        emailButtonLoginLink.isClickable = false
        emailNextButton.showLoading(signingInMessage)
        contentContainer.hideKeyboard()
        val email = usernameOrEmailEditText.text.toString().trim()
        SignInFlow.requestMagicLink(email) { errorMessage: String? ->
            emailButtonLoginLink.isClickable = true
            emailNextButton.showContent()
            // A null errorMessage means the link was sent, so the check-email screen slides in.
            if (errorMessage == null) {
                viewFlipper.setInAnimation(this, R.anim.slide_in)
                viewFlipper.setOutAnimation(this, R.anim.slide_out)
                setScreen(AccountScreen.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showLoginError(true, errorMessage)
            }
        }
    }

    /**
     * Always shows the dialog with buttons. Credentials marked fromSmartLock are still passed to
     * saveCredential, with an empty callback.
     */
    override fun onError(errorMessage: String?, user: SignInFlow.Credentials?) {
        dismissProgressDialog()
        showLoginError(true, errorMessage)

        if (user != null && user.fromSmartLock) {
            loginHelper.saveCredential(user, 129) {}
        }
    }

    /**
     * Shows a login error, as a dialog with retry and help buttons when [showButtons] is true.
     *
     * @param errorMessage the message to show.
     */
    private fun showLoginError(showButtons: Boolean, errorMessage: String?) {
        // Null or blank messages fall back to a generic unknown-error string.
        var message = errorMessage
        if (message.isNullOrBlank()) {
            message = getString(R.string.sso_login_unknown_error)
        }

        if (showButtons) {
            AlertDialogBuilder(this).apply {
                setTitle(getString(R.string.generic_login_err_title))
                // With a null listener, Try again just closes the dialog.
                setPositiveButton(R.string.try_again, null)
                setNegativeButton(R.string.get_help) { _, _ ->
                    Navigator.openUrl(
                        this@AccountLoginActivity, null, FlipboardManager.instance
                            .getAccountHelpUrl(FlipboardSettings.config.accountHelpURLString), navFrom
                    )
                }
                setMessage(message)
                contentContainer.post { showAlertDialogSafely(this) }
            }
        } else {
            DialogHelper.showErrorDialog(this, getString(R.string.login_failed_title), message, false)
        }
    }

    private fun showLoadingState(loading: Boolean) {
        // The flag only picks the message; every call opens a non-cancelable progress dialog,
        // which dismissProgressDialog closes in onSuccess or onError.
        val textResId = if (loading) R.string.signing_in else R.string.next_button_label
        createProgressBuilder().setMessageRes(textResId).setCancelable(false).show()
    }

    /**
     * Resets to the base email mode, then asks SignInManager for stored credentials; when none are
     * requested it falls back to an empty email form.
     */
    private fun beginSmartLockLogin() {
        inputMode = if (isLoginOnly) {
            LoginInputType.INPUT_EMAIL_LOGIN_ONLY
        } else {
            LoginInputType.INPUT_EMAIL
        }

        viewModel.inputMode = inputMode
        setInputMode(viewModel.inputMode)
        SignInUsageTracker.trackMethodSelected(inFirstLaunch, eventCategory, navFrom, SignInFlow.SignInMethod.flipboard)

        val credentialsListener = object : SignInHandlerBase.CredentialResultListener {
            // A credential saved through the picker is used at once to sign up, behind a progress
            // dialog, with this activity receiving the result.
            override fun onCredentialSaved(credentials: SignInFlow.Credentials) {
                showLoadingState(true)
                SignInFlow.signUp(credentials, true, this@AccountLoginActivity)
            }

            override fun onCredentialLoaded(c: SignInFlow.Credentials?) {
                restoreLoginCredentials(c)
            }

            override fun onCancelled(signInMethod: SignInFlow.SignInMethod) {
                SignInFlow.trackError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }
        }

        // In debug builds requestCredentials is never called because && short-circuits, so used is
        // false and the form opens empty.
        val used = !FlipboardManager.isDebugBuild && loginHelper.requestCredentials(true, 128, 130, credentialsListener)

        if (!used) {
            restoreLoginCredentials(null)
        }
    }

    /**
     * Slides to the details screen, logs its enter event and focuses the first empty field.
     */
    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in)
        viewFlipper.setOutAnimation(this, R.anim.slide_out)
        val screen = AccountScreen.DETAILS_INPUT
        setScreen(screen)

        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
            .set(UsageEvent.CommonEventData.type, screen.usageName)
            .submit()

        focusFirstEmptyField()
    }

    /**
     * Fills or clears the email, password and name fields from a loaded credential and keeps its
     * idToken in pendingToken for the next submit.
     */
    private fun restoreLoginCredentials(c: SignInFlow.Credentials?) {

        if (c != null) {
            viewModel.pendingToken = c.idToken
            // Email is set before password because the email watcher can call setInputMode, which
            // clears the password; the reverse order would lose it.
            usernameOrEmailEditText.setText(c.email)
            passwordEditText.setText(c.password)
            fullNameEditText.setText(c.fullName)
        } else {
            viewModel.pendingToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }

        // Filling or emptying the fields runs their watchers, which can set errors (an emptied
        // email gets the empty-string error), so they are cleared here.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null

        // Show the email input, to let user complete the flow
        if (viewModel.screen != AccountScreen.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in)
            viewFlipper.setOutAnimation(this, R.anim.slide_out)
            setScreen(AccountScreen.EMAIL_INPUT)

            UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
                .set(UsageEvent.CommonEventData.type, AccountScreen.EMAIL_INPUT.usageName)
                .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else SignInUsageTracker.defaultMethod())
                .submit()
        }

        // With an email or username present, the server check starts without a tap; otherwise the
        // field just takes focus.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkEmailOrUsername()
        }
    }

    /**
     * Stores the mode and redraws the email screen from its resource ids; the password is cleared
     * on every call, so any mode change starts with an empty password.
     */
    private fun setInputMode(mode: LoginInputType) {
        viewModel.inputMode = mode
        emailHeaderTextView.text = getString(mode.headerTextResId)
        emailSubheaderTextView.text = getString(mode.subheaderTextResId)

        emailNextButton.setText(mode.buttonTextResId)
        passwordEditText.setText(null)
        // Cleared after setText(null), which runs the password watcher and would otherwise leave
        // the blank-password error showing.
        passwordInputLayout.error = null

        if (mode == inputMode) {
            passwordInputLayout.visibility = View.GONE
            emailButtonLoginLink.visibility = View.GONE
        } else {
            passwordInputLayout.visibility = View.VISIBLE
            // The login-link button appears only for INPUT_PASSWORD_LOGIN; requestLoginLink sends
            // to the typed email.
            emailButtonLoginLink.visibility = if (mode === LoginInputType.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE

            // Focus on the password input.
            passwordEditText.requestFocus()
        }
        // The help link is likewise limited to the login password step.
        helpLinkTextView.visibility = if (mode === LoginInputType.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /**
     * Keeps the stored screen and the displayed child in step; screen.index must match the child
     * order of the ViewFlipper.
     */
    private fun setScreen(screen: AccountScreen) {
        viewModel.screen = screen
        viewFlipper.displayedChild = screen.index
    }

    companion object {

        /**
         * Represents the EXTRA used to identify whether this flow is only to login or not.
         */
        private const val EXTRA_IS_LOGIN_ONLY = "extra_is_login_only"

        /**
         * Represents the EXTRA used to identify this flow is starting from the first launch UX. This will be used to send UsageEvents correctly.
         */
        private const val EXTRA_IN_FIRST_LAUNCH = "in_first_launch"

        /**
         * Boolean determining whether this activity was launched from a briefing.
         */
        private const val EXTRA_INITIALIZED_FROM_BRIEFING = "extra_initialized_from_briefing"

        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_SETUP_ACCOUNT_AFTER_LOGIN = "extra_setup_account_after_login"
        private const val EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN = "extra_launch_main_activity_after_login"
        private const val EXTRA_LOGIN_LINK_EMAIL = "login_link_email"
        private const val EXTRA_LOGIN_LINK_TOKEN = "login_link_token"
        /**
         * startLogin's callback reads this key from the result intent.
         */
        private const val KEY_LOGGED_INTO_EXISTING_ACCOUNT = "logged_into_existing_account"
        /**
         * Set true when a new account still needs its details, and false once submitAccountDetails
         * saves them.
         */
        private const val PREF_PENDING_ACCOUNT_DETAILS = "pref_pending_account_details"

        /**
         * Builds the intent to launch this activity.
         *
         * @param isLoginOnly if true, displays the "log in" form instead of the "sign up" form.
         * @return The intent to launch this activity.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String?,
            initializedFromBriefing: Boolean = false,
            setupAccountAfterLogin: Boolean = false
        ): Intent {
            // The skip-button and briefing extras are not set here, so onCreate falls back to
            // false, -1 and null for them.
            val intent = Intent(context, AccountLoginActivity::class.java).apply {
                putExtra(EXTRA_IS_LOGIN_ONLY, isLoginOnly)
                putExtra(EXTRA_IN_FIRST_LAUNCH, inFirstLaunch)
                putExtra(EXTRA_INITIALIZED_FROM_BRIEFING, initializedFromBriefing)
                putExtra(EXTRA_NAV_FROM, navFrom)
                putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, setupAccountAfterLogin)
            }
            return intent
        }

        /**
         * Starts the login activity outside of the first-launch UX.
         *
         * @param isLoginOnly if true, displays the "log in" form instead of the "sign up" form.
         * @param navFrom where the user is currently browsing, used for analytics.
         */
        @JvmStatic
        fun start(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: BriefingAction) {
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            // start always asks for account-setup tracking and for relaunching the main activity
            // after login.
            intent.putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
            intent.putExtra(KEY_BRIEFING_ACTION_TYPE, action.actionType)
            intent.putExtra(KEY_BRIEFING_TOPIC_NAME, action.topicName)
            // With an activity context the window transition is suppressed, leaving
            // revealContent's slide as the only animation.
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Starts the login activity from a login link.
         *
         * @param email the email address from the link.
         * @param token the login token from the link.
         */
        @JvmStatic
        fun startFromLoginLink(context: Context, email: String?, token: String?) {
            // Only link-related extras are set, so isLoginOnly, inFirstLaunch and the skip button
            // take their false defaults.
            context.startActivity(Intent(context, AccountLoginActivity::class.java).apply {
                putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
                putExtra(EXTRA_NAV_FROM, "login_link")
                putExtra(EXTRA_LOGIN_LINK_EMAIL, email)
                putExtra(EXTRA_LOGIN_LINK_TOKEN, token)
            })
        }

        /**
         * Starts this activity for a result and passes the outcome to [onResult].
         *
         * @param activity                the activity that will listen for a result from this activity.
         * @param navFrom                 where the user is currently browsing, used for analytics.
         * @param isLoginOnly             if true, displays the "log in" form instead of the "sign up" form.
         * @param requestCode             the code to identify the request.
         */
        @JvmStatic
        fun startLogin(
            activity: FlipboardActivity,
            navFrom: String?,
            action: BriefingAction? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            initializedFromBriefing: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit
        ) {
            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, initializedFromBriefing, setupAccountAfterLogin)

            if (action != null) {
                intent.putExtra(KEY_BRIEFING_ACTION_TYPE, action.actionType)
                intent.putExtra(KEY_BRIEFING_TOPIC_NAME, action.topicName)
            }

            intent.putExtra(EXTRA_SHOW_SKIP_BUTTON, showSkipButton)

            // isOk comes from RESULT_OK; existingAccount is true only when OK and the current user
            // has no "flipboard" account; loggedIntoExisting reads finishWithResult's extra and is
            // false when data is null.
            activity.startActivityForResultWithListener(intent, requestCode) { _, resultCode, data ->
                val isOk = resultCode == Activity.RESULT_OK
                val existingAccount = isOk && !FlipboardManager.instance.currentUser.hasAccountForService("flipboard")
                val loggedIntoExisting = data != null && data.getBooleanExtra(KEY_LOGGED_INTO_EXISTING_ACCOUNT, false)
                val result = LoginResult(resultCode, isOk, existingAccount, loggedIntoExisting, data)
                onResult(result)
            }
            activity.overridePendingTransition(0, 0)
        }

        /**
         * [startLogin] with the reason the user is asked to log in ([SectionFollowLoginReason],
         * [ProfileFollowLoginReason]), which the screen's header names.
         */
        @JvmStatic
        fun startActivityForLogin(
            activity: FlipboardActivity,
            navFrom: String?,
            reason: BriefingAction?,
            onResult: (LoginResult) -> Unit
        ) = startLogin(activity, navFrom, action = reason, onResult = onResult)

        private const val KEY_BRIEFING_ACTION_TYPE = "briefing_action_type"
        private const val KEY_BRIEFING_TOPIC_NAME = "briefing_topic_name"
        private const val EXTRA_SHOW_SKIP_BUTTON = "extra_show_skip_button"
    }

    /* ViewModel */

    class AccountLoginViewModel(
        private val branchRepository: BranchRepository
    ) : StateViewModel() {

        /**
         * Starts at BUTTONS and INPUT_EMAIL; initialize swaps in the launch's base mode once, and
         * later navigation updates both.
         */
        var screen: AccountScreen = AccountScreen.BUTTONS

        internal var inputMode: LoginInputType = LoginInputType.INPUT_EMAIL

        /**
         * Last trimmed email or username seen by the text watcher; a different value triggers the
         * input-mode reset.
         */
        var email: String = ""

        /**
         * Set by each successful sign-in and when resuming pending details; suppresses onDestroy's
         * abandoned-exit tracking.
         */
        var completed: Boolean = false

        /**
         * idToken from a loaded credential, sent with the next email login or sign-up; null when
         * the form was cleared.
         */
        var pendingToken: String? = null

        /**
         * Delegates to the branch repository; eventCategory uses it to choose the branch
         * first-launch category.
         */
        val isBranchFirstLaunch
            get() = branchRepository.isInitialized()

        private var initialized = false
        /**
         * Runs the block only on the first call for this instance, so a recreated activity does
         * not overwrite restored state.
         */
        fun initialize(initialization: AccountLoginViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }
    }

}
