/*
 * Runs the flap client's sign-in and sign-up requests and turns each reply into one callback on a
 * SignInResultListener. The requests cover email and password, magic links and third-party service
 * tokens. Each entry point builds an Observable, subscribes on the IO scheduler and sends the
 * reply to a handler. The handler either reports an error, or saves server experiments, installs
 * or updates a UserManager and reports success once that user's sync ends. Both outcomes go
 * through notifyError and notifySuccess, which log usage or analytics events and then post the
 * listener call to the UI thread. The remaining functions track activation, report whether a
 * sign-in is pending and finish the first-launch flow.
 */
package app.feed

import android.os.Bundle
import app.bridge.AppComponent
import app.experiments.ExperimentsManager
import app.onboarding.FirstLaunchManager
import app.R.string as StringRes
import rx.ResultSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.flipboard.branch.BranchRepository
import flipboard.io.SectionPermissions
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.UserManager
import flipboard.service.UserManager.SyncStatus
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import dagger.hilt.android.EntryPointAccessors

/**
 * Holds no mutable state of its own; the state it reads and changes lives in FlipboardManager, the
 * current UserManager and FirstLaunchManager.
 */
object SignInFlow {

    /**
     * The lowercase constant names are what notifySuccess logs as the method parameter, through
     * name.
     */
    enum class SignInMethod {
        flipboard, facebook, google, samsung, twitter
    }

    /**
     * Carries what was entered for a login so the listener can get it back. fromSmartLock is set
     * from whether an idToken was present, and together with isSavedCredential it picks
     * smart_lock_usage_type in notifySuccess.
     */
    class Credentials(
        val email: String,
        val fullName: String?,
        val password: String,
        val idToken: String?,
        val fromSmartLock: Boolean,
        val isSavedCredential: Boolean
    )

    /**
     * Both callbacks are posted through runOnUiThread. onError gets non-null credentials only when
     * handleSignInResponse sees a retryable error code.
     */
    interface SignInResultListener {
        /**
         * hasToc receives the signIn argument of notifySuccess, which callers fill with either a
         * literal true or the server's hasToc flag.
         */
        fun onSuccess(signInMethod: SignInMethod, hasToc: Boolean, credentials: Credentials?)
        fun onError(message: String?, credentials: Credentials?)
    }

    /**
     * Resolved through the Hilt entry point when the object is first initialized, so
     * FlipboardManager.instance must already have its appContext by then. Only trackActivation
     * reads it.
     */
    private val branchExperiment: BranchRepository = EntryPointAccessors.fromApplication(
        FlipboardManager.instance.appContext,
        AppComponent::class.java
    ).branch

    /**
     * Builds Credentials with no full name and isSavedCredential false; a non-null idToken marks
     * them as fromSmartLock.
     */
    fun signInWithEmail(usernameOrEmail: String, password: String, idToken: String?, signIn: Boolean, resultListener: SignInResultListener) {
        signUp(Credentials(usernameOrEmail, null, password, idToken, idToken != null, false), signIn, resultListener)
    }

    /**
     * The third login argument is true when signIn is set and null otherwise. Replies arrive on
     * the IO thread, so the handlers rely on notifyError and notifySuccess to reach the UI thread.
     */
    fun signUp(userCredential: Credentials, signIn: Boolean, resultListener: SignInResultListener) {
        FlipboardManager.instance
            .flapClient
            .client
            .login(userCredential.email, userCredential.password, if (signIn) true else null)
            .subscribeOnIo()
            .doOnNext { userInfo: UserInfo -> onCredentialResult(userCredential, resultListener, userInfo) }
            .doOnError { throwable: Throwable -> onSignInError(resultListener, throwable) }
            .subscribe(ResultSubscriber())
    }

    private fun onCredentialResult(userCredential: Credentials, resultListener: SignInResultListener, userInfo: UserInfo) {
        handleSignInResponse(userInfo, userCredential, resultListener)
    }

    /**
     * The throwable is not passed on. The message is chosen by connectivity: network_unavailable
     * when offline, please_try_again_later otherwise. No error type is tracked.
     */
    private fun onSignInError(resultListener: SignInResultListener, throwable: Throwable) {
        val errorMessage: String = if (!FlipboardManager.instance.networkManager.isConnected) {
            FlipboardManager.instance.context.getString(StringRes.network_unavailable)
        } else {
            FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
        }
        // fromSignIn is true here whatever signIn flag was given to signUp.
        notifyError(resultListener, SignInMethod.flipboard, errorMessage, null, true, null)
    }

    /**
     * Logs in with an emailed token. The reply goes through handleSignInResponse without
     * credentials, so the listener gets null credentials in every outcome.
     */
    fun signInWithMagicLink(email: String, token: String, resultListener: SignInResultListener) {
        FlipboardManager.instance
            .flapClient
            .client
            .loginWithMagicLink(email, token)
            .subscribeOnIo()
            .doOnNext { userInfo: UserInfo -> onSignInResult(resultListener, userInfo) }
            .doOnError { throwable: Throwable -> onMagicLinkError(resultListener, throwable) }
            .subscribe(ResultSubscriber())
    }

    private fun onSignInResult(resultListener: SignInResultListener, userInfo: UserInfo) {
        handleSignInResponse(userInfo, null, resultListener)
    }

    /**
     * Uses the same connectivity-based message choice as onSignInError.
     */
    private fun onMagicLinkError(resultListener: SignInResultListener, throwable: Throwable) {
        val errorMessage: String = if (!FlipboardManager.instance.networkManager.isConnected) {
            FlipboardManager.instance.context.getString(StringRes.network_unavailable)
        } else {
            FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
        }
        notifyError(resultListener, SignInMethod.flipboard, errorMessage, null, true, null)
    }

    /**
     * Shared by the email and magic-link paths. On failure it reports once and returns. On success
     * it switches to a new UserManager whose sync callback reports later, so the listener hears
     * back only after that sync ends.
     */
    private fun handleSignInResponse(userInfo: UserInfo, credentials: Credentials?, resultListener: SignInResultListener) {
        var userInfo = userInfo
        if (!userInfo.success) {
            // Codes 1102 and 1107 count as retryable, and only then are the credentials handed
            // back. For example, 1102 with loginDetails.error 3111 shows the server's
            // errormessage, 1107 with any other detail shows login_error, and 500 shows
            // please_try_again_later with null credentials.
            val shouldRetry = userInfo.errorcode == 1102 || userInfo.errorcode == 1107
            val errorMessage: String? =
                if (!shouldRetry) {
                    FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
                } else if (userInfo.loginDetails?.error == 3111) {
                    userInfo.errormessage
                } else {
                    FlipboardManager.instance.context.getString(StringRes.login_error)
                }
            // The numeric code becomes the tracked error type, for example "1102".
            notifyError(resultListener, SignInMethod.flipboard, errorMessage, userInfo.errorcode.toString(), true, if (shouldRetry) credentials else null)
            return
        }
        ExperimentsManager.saveServerExperiments(userInfo.experiments)
        // When a nested userInfo is present, it replaces the outer reply for the user id, services
        // and magazines below. The outer success flag and experiments have already been used.
        val loadedUser = userInfo.userInfo
        if (loadedUser != null) {
            userInfo = loadedUser
        }
        val newUser = UserManager(userInfo.userid)
        newUser.syncServices(userInfo.myServices)
        newUser.setMagazines(userInfo.magazines)
        // Attached before switchUser, so the callback is in place for any status the switch
        // reports.
        newUser.addSyncCallback { user: UserManager, status: SyncStatus, msg: Any? ->
            onSyncStateChanged(resultListener, credentials, user, status, msg)
        }
        FlipboardManager.instance.switchUser(newUser)

        // Neither the magazine fetch nor the permission refresh is awaited before the sync
        // callback reports.
        FlipboardManager.instance.currentUser.fetchMagazines()
        SectionPermissions.refresh().subscribe(ResultSubscriber())
    }

    private fun onSyncStateChanged(
        resultListener: SignInResultListener,
        credentials: Credentials?,
        user: UserManager,
        status: SyncStatus,
        msg: Any?
    ) {
        // Only the two terminal statuses act, and a failed sync still ends as a success with
        // signIn true. Other statuses are ignored. Each terminal status delivered triggers its own
        // notifySuccess.
        if (status == SyncStatus.SYNC_FAILED || status == SyncStatus.SYNC_SUCCEEDED) {
            FlipboardManager.instance.markFirstLaunchDone()
            notifySuccess(resultListener, SignInMethod.flipboard, true, credentials)
        }
    }

    /**
     * Maps a backend service id to a SignInMethod, for example "googleplus" to google. Any other
     * id throws IllegalArgumentException.
     */
    fun serviceFromId(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "googleplus" -> SignInMethod.google
            "facebook" -> SignInMethod.facebook
            "samsung" -> SignInMethod.samsung
            "twitter" -> SignInMethod.twitter
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Unlike the login calls, this one observes on the main thread, so onRequestFinish runs there.
     * It receives null on success or a localized message on failure.
     */
    fun requestMagicLink(email: String, onRequestFinish: (errorMessage: String?) -> Unit) {
        FlipboardManager.instance
            .flapClient
            .client
            .requestMagicLink(email)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { result: FlapObjectResult<*> -> onMagicLinkRequested(onRequestFinish, result) }
            .doOnError { throwable: Throwable -> onMagicLinkRequestError(onRequestFinish, throwable) }
            .subscribe(ResultSubscriber())
    }

    /**
     * A reply with success false yields please_try_again_later whatever its error code.
     */
    private fun onMagicLinkRequested(onRequestFinish: (String?) -> Unit, result: FlapObjectResult<*>) {
        if (result.success) {
            onRequestFinish(null)
        } else {
            val errorMessage: String = if (result.errorcode == 1102 || result.errorcode == 1107) {
                FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
            } else {
                FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
            }
            onRequestFinish(errorMessage)
        }
    }

    /**
     * A thrown error gives network_unavailable when offline and please_try_again_later otherwise.
     */
    private fun onMagicLinkRequestError(onRequestFinish: (String?) -> Unit, throwable: Throwable) {
        val errorMessage: String = if (!FlipboardManager.instance.networkManager.isConnected) {
            FlipboardManager.instance.context.getString(StringRes.network_unavailable)
        } else {
            FlipboardManager.instance.context.getString(StringRes.please_try_again_later)
        }
        onRequestFinish(errorMessage)
    }

    /**
     * target_id is the SignInMethod. nav_from is "signin" when fromSignIn is true and "signup"
     * when it is false. type may be null, as from onLoginError.
     */
    fun trackError(type: String?, signInMethod: SignInMethod, fromSignIn: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.target_id, signInMethod)
            .set(UsageEvent.CommonEventData.nav_from, if (fromSignIn) "signin" else "signup")
            .submit()
    }

    @JvmStatic
    fun trackActivation(navFrom: String) {
        // The category is branch_firstlaunch when branchExperiment reports it is initialized,
        // firstlaunch otherwise.
        val eventCategory: UsageEvent.EventCategory =
            if (branchExperiment.isInitialized()) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
        val event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.activated, eventCategory)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
        // Each attribution value is added only if present and is then set to null, so it goes out
        // with at most one activation event. A later call sends the event without it.
        val deviceSource = FirstLaunchManager.sourceUrl
        if (deviceSource != null) {
            event.set(UsageEvent.CommonEventData.method, deviceSource)
            FirstLaunchManager.sourceUrl = null
        }
        val partnerName = FirstLaunchManager.partnerName
        if (partnerName != null) {
            event.set(UsageEvent.CommonEventData.section_id, partnerName)
            FirstLaunchManager.partnerName = null
        }
        val deferredDeep = FirstLaunchManager.deepLinkUrl
        if (deferredDeep != null) {
            event.set(UsageEvent.CommonEventData.refer_url, deferredDeep)
            FirstLaunchManager.deepLinkUrl = null
        }
        val campaignId = FirstLaunchManager.campaignId
        if (campaignId != null) {
            event.set(UsageEvent.CommonEventData.url, campaignId)
            FirstLaunchManager.campaignId = null
        }
        // The Adjust tracker token, campaign and group are set whatever their values.
        event.set(UsageEvent.CommonEventData.tracker_token, AdjustTracker.token)
        event.set(UsageEvent.CommonEventData.ad_campaign, AdjustTracker.adCampaign)
        event.set(UsageEvent.CommonEventData.ad_group, AdjustTracker.adGroup)
        event.submit()

        // After the usage event submits, the onboarding state is set, an analytics "activated"
        // event records navFrom as its source, and an Adjust event is tracked.
        OnboardingState.setState(3)
        val params = Bundle()
        params.putString("source", navFrom)
        FlipboardManager.instance.analyticsClient.logEvent("activated", params)
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }

    /**
     * True when the current user lacks an account or the pref_pending_account_details preference
     * is set; an absent preference counts as false.
     */
    @JvmStatic
    fun hasPendingSignIn(): Boolean {
        val flipboardManager: FlipboardManager = FlipboardManager.instance
        return flipboardManager.currentUser.isFlipboardAccountMissing
            || flipboardManager.preferences.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Tracks the error first, then posts onError, so the listener may run after this returns.
     * errorType becomes trackError's type.
     */
    private fun notifyError(
        resultListener: SignInResultListener,
        signInMethod: SignInMethod,
        errorMessage: String?,
        errorType: String?,
        fromSignIn: Boolean,
        credentials: Credentials?
    ) {
        trackError(errorType, signInMethod, fromSignIn)
        FlipboardManager.instance.runOnUiThread { resultListener.onError(errorMessage, credentials) }
    }

    /**
     * Logs analytics before posting onSuccess. For example, signIn true with method google and
     * credentials from an idToken that are not saved gives "logged_in" with method "google" and
     * smart_lock_usage_type "sign_in_hint". signIn false gives "created_account".
     */
    private fun notifySuccess(resultListener: SignInResultListener, method: SignInMethod, signIn: Boolean, credentials: Credentials?) {
        val eventType: String = if (signIn) "logged_in" else "created_account"
        val params = Bundle()
        params.putString("method", method.name)
        if (credentials != null && credentials.fromSmartLock) {
            val smartLockUsageType: String = if (credentials.isSavedCredential) "saved_credential" else "sign_in_hint"
            params.putString("smart_lock_usage_type", smartLockUsageType)
        }
        FlipboardManager.instance.analyticsClient.logEvent(eventType, params)
        FlipboardManager.instance.runOnUiThread { resultListener.onSuccess(method, signIn, credentials) }
    }

    /**
     * Marks as first launch done and completes the entire first-launch flow. Tracking signing in events.
     */
    fun completeLogin(isFreshLaunch: Boolean, navFrom: String) {
        // Only when isFreshLaunch is false: isBoxer chooses between full activation tracking,
        // which also sets the onboarding state, and setting the state alone, and then
        // PermutationPackage.onLoginCompleted runs.
        val fm = FlipboardManager.instance
        if (!isFreshLaunch) {
            if (fm.isBoxer) {
                trackActivation(navFrom)
            } else {
                OnboardingState.setState(3)
            }
            PermutationPackage.onLoginCompleted()
        }
        // These steps run on every call. apply writes the preference removal asynchronously.
        fm.markFirstLaunchDone()
        fm.setTrendingEnabled(false)
        fm.preferences
            .edit()
            .remove("key_playstore_flipit_redirect").apply()
    }

    /**
     * Logs in the user with email/user and password.
     */
    fun signInWithPassword(usernameOrEmail: String, password: String, fullName: String?, smartLockIdToken: String?, resultListener: SignInResultListener) {
        // The from value sent to connectAccount depends on isBoxer.
        val from: String = if (FlipboardManager.instance.isBoxer) "briefing_plus" else "flipboard"
        val login: Observable<UserInfo> = FlipboardManager.instance
            .flapClient
            .client
            .connectAccount(usernameOrEmail, fullName, password, null, from, smartLockIdToken)
        // Any pending user state is applied before the subscribeOnIo and result handlers are
        // attached, so they also cover the upsync.
        val observable: Observable<UserInfo> =
        applyPendingUserState(login).subscribeOnIo()
        .doOnNext { userInfo: UserInfo? -> onLoginResponse(resultListener, usernameOrEmail, fullName, password, smartLockIdToken, userInfo) }
        .doOnError { throwable: Throwable -> onLoginError(resultListener, throwable) }
        // Nothing is returned to the caller. The listener is the only outcome channel, through
        // onLoginResponse for replies and onLoginError for thrown errors.
        observable.subscribe(ResultSubscriber())
    }

    /**
     * Logs in the user with a Flipboard-supported service, like Facebook, Google.
     */
    fun signInWithService(
        serviceIdentifier: String,
        token: String,
        secretToken: String?,
        experiment: String?,
        signIn: Boolean,
        resultListener: SignInResultListener
    ) {
        // Called before the blank check, so an unsupported serviceIdentifier throws to the caller
        // instead of reaching the listener.
        val signInMethod: SignInMethod = serviceFromId(serviceIdentifier)
        // A token that is empty or only whitespace never reaches the network; the error is tracked
        // as empty_token with a null message.
        if (token.isBlank()) {
            notifyError(resultListener, signInMethod, null, UsageEvent.EventDataType.empty_token.name, signIn, null)
            return
        }
        // The request is chosen by the signIn flag (sign in when set, else sign up). It is also
        // passed on as fromSignIn when errors are tracked.
        val signInOrUp: Observable<UserInfo> = if (signIn) {
            FlipboardManager.instance.flapClient.client.loginWithSso(serviceIdentifier, token, secretToken, experiment)
        } else {
            FlipboardManager.instance.flapClient.client.connectWithSso(serviceIdentifier, token, secretToken, experiment)
        }
        val observable: Observable<UserInfo> =
        applyPendingUserState(signInOrUp)
            .subscribeOnIo()
            .doOnNext { userInfo: UserInfo? -> onSocialSignInResponse(resultListener, signInMethod, signIn, userInfo) }
            .doOnError { throwable: Throwable -> onSocialSignInError(resultListener, signInMethod, signIn, throwable) }
        observable.subscribe(ResultSubscriber())
    }

    /** Upsyncs the user's pending state, if there is one, before running the given request. */
    private fun applyPendingUserState(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        // Returns the request unchanged unless isBoxer holds and a pending UserState exists.
        var observable: Observable<UserInfo> = createObservable
        val flipboardManager: FlipboardManager = FlipboardManager.instance
        if (flipboardManager.isBoxer) {
            val user: UserManager = flipboardManager.currentUser
            // Marks the current user dirty inside a state change whose lambda returns true.
            user.applyStateChange {
                user.isDirty = true
                return@applyStateChange true
            }
            val pendingState: UserState? = user.pendingState
            if (pendingState != null) {
                // Cleared before the upload starts, so a later call does not send the same state
                // again.
                user.pendingState = null
                // Through flatMap, the request starts only after the upload emits. If the upload
                // fails, the error is recorded and passed downstream, so the request is not sent
                // and the caller's doOnError reports it.
                observable = user.putUserStateAsync(pendingState)
                .doOnError { throwable: Throwable ->
                    recordExceptionWithDefaults(RuntimeException("Error upsyncing state before creating an account", throwable))
                }
                .flatMap { state: UserState -> createObservable }
            }
        }
        return observable
    }

    /** Handles the response of the email/password request and switches to the returned user if needed. */
    private fun onLoginResponse(
        resultListener: SignInResultListener,
        usernameOrEmail: String,
        fullName: String?,
        password: String,
        idToken: String?,
        userInfo: UserInfo?
    ) {
        // A null reply and a reply with success false are both reported with fromSignIn false and
        // no error type.
        if (userInfo == null) {
            notifyError(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false, null)
            return
        } else if (!userInfo.success) {
            notifyError(resultListener, SignInMethod.flipboard, userInfo.errormessage, null, false, null)
            return
        }
        ExperimentsManager.saveServerExperiments(userInfo.experiments)
        // Prefers the nested userInfo and falls back to the outer reply.
        val loadedUser = userInfo.userInfo ?: userInfo
        val userId = loadedUser.userid
        // If the reply's user differs from the current one, a new UserManager is switched in and
        // success waits for its sync. Otherwise the current user is updated in place and success
        // is reported at once. Both paths build the same Credentials.
        if (userId != FlipboardManager.instance.currentUser.uid) {
            val newUser = UserManager(userId)
            newUser.addSyncCallback { user: UserManager, status: SyncStatus, msg: Any? ->
                onLoginSyncComplete(resultListener, userInfo, usernameOrEmail, fullName, password, idToken, loadedUser, user, status, msg)
            }
            FlipboardManager.instance.switchUser(newUser)
            return
        }
        val existingUser: UserManager = FlipboardManager.instance.currentUser
        existingUser.syncServices(loadedUser.myServices)
        existingUser.setMagazines(loadedUser.magazines)
        val creds = Credentials(usernameOrEmail, fullName, password, idToken, idToken != null, false)
        notifySuccess(resultListener, SignInMethod.flipboard, userInfo.hasToc, creds)
    }

    /**
     * Reads FlipboardManager.instance.currentUser rather than the user argument. It applies the
     * reply's services and magazines only once sync reaches SYNC_FAILED or SYNC_SUCCEEDED,
     * treating both alike.
     */
    private fun onLoginSyncComplete(
        resultListener: SignInResultListener,
        userInfo: UserInfo,
        usernameOrEmail: String,
        fullName: String?,
        password: String,
        idToken: String?,
        loadedUser: UserInfo,
        user: UserManager,
        status: SyncStatus,
        msg: Any?
    ) {
        if (status == SyncStatus.SYNC_FAILED || status == SyncStatus.SYNC_SUCCEEDED) {
            val newUser: UserManager = FlipboardManager.instance.currentUser
            newUser.syncServices(loadedUser.myServices)
            newUser.setMagazines(loadedUser.magazines)
            val hasToc = userInfo.hasToc
            val creds = Credentials(usernameOrEmail, fullName, password, idToken, idToken != null, false)
            notifySuccess(resultListener, SignInMethod.flipboard, hasToc, creds)
        }
    }

    /**
     * The throwable is not used; the listener gets a null message and the tracked type is null.
     */
    private fun onLoginError(resultListener: SignInResultListener, throwable: Throwable) {
        notifyError(resultListener, SignInMethod.flipboard, null, null, false, null)
    }

    /**
     * Unlike the email path, failures are tracked with a type: "empty_flap_response" for a null
     * reply, or the error code as text.
     */
    private fun onSocialSignInResponse(resultListener: SignInResultListener, signInMethod: SignInMethod, signIn: Boolean, userInfo: UserInfo?) {
        if (userInfo == null) {
            notifyError(resultListener, signInMethod, "Unexpected null response from flap", "empty_flap_response", signIn, null)
            return
        } else if (!userInfo.success) {
            notifyError(resultListener, signInMethod, userInfo.errormessage, userInfo.errorcode.toString(), signIn, null)
            return
        }
        ExperimentsManager.saveServerExperiments(userInfo.experiments)
        // Hands the whole reply to onUserLogin, whose callback leads to onSocialSyncComplete;
        // onSocialSyncComplete does not use the callback's arguments.
        FlipboardManager.instance.onUserLogin(userInfo) { userManager: FlipboardManager?, status: FlipboardManager.LoginStatus?, data: Any? ->
            onSocialSyncComplete(signIn, resultListener, signInMethod, userInfo, userManager, status, data)
        }
    }

    /**
     * Executed after a user is created/logged in to Flipboard.
     */
    private fun onSocialSyncComplete(
        signIn: Boolean,
        resultListener: SignInResultListener,
        signInMethod: SignInMethod,
        userInfo: UserInfo,
        flipboardManager: FlipboardManager?,
        status: FlipboardManager.LoginStatus?,
        data: Any?
    ) {
        // First launch is marked done only when signing in, not when signing up.
        if (signIn) {
            FlipboardManager.instance.markFirstLaunchDone()
        }
        // hasToc fills notifySuccess's signIn slot, so it picks the logged_in or created_account
        // event and is what onSuccess gets as hasToc. Credentials are null on this path.
        notifySuccess(resultListener, signInMethod, userInfo.hasToc, null)
    }

    private fun onSocialSignInError(resultListener: SignInResultListener, signInMethod: SignInMethod, signIn: Boolean, throwable: Throwable) {
        // The throwable's message serves as both the text shown and the tracked error type, and
        // may be null.
        notifyError(resultListener, signInMethod, throwable.message, throwable.message, signIn, null)
    }


}
