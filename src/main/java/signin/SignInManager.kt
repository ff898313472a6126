/*
 * Holds one optional handler per sign-in provider for a FlipboardActivity and routes sign-in
 * requests and activity results to them. A provider's init or prepare method must run before
 * signIn or onActivityResult can use it; a provider left unset is silently skipped. Each handler
 * reports straight to the shared SignInResultListener. Credential saving and recall go only
 * through the Google handler, so both fall back when Google sign-in was never set up.
 */
package signin

import android.content.Intent
import app.bridge.AppComponent
import app.feed.FirstLaunchTracker
import app.feed.SignInFlow
import app.feed.SignInFlow.Credentials
import app.feed.SignInFlow.SignInMethod
import app.feed.ThanksHelper
import dagger.hilt.EntryPoints as ComponentLookup
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * Wrapper for SignIn handler methods.
 */
class SignInManager(
        flipboardActivity: FlipboardActivity,
        private val launchedFromBriefing: Boolean,
        private val resultListener: SignInResultListener
) {
    private val activity = flipboardActivity
    /**
     * Each handler field stays null until its init or prepare method runs, and is replaced if that
     * method runs again.
     */
    private var googleSignIn: GoogleSignInHandler? = null
    private var facebookSignIn: FacebookSignIn? = null
    private var twitterSignIn: TwitterSignIn? = null
    private var samsungSignIn: SamsungSignInHandler? = null
    /**
     * Looked up once through the Hilt entry point; only isInitialized is used here, to pick the
     * tap event's category.
     */
    private val branchClient = ComponentLookup.get(activity.applicationContext, AppComponent::class.java).branch

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Handlers are asked in this fixed order, and any stops at the first that claims the
        // result; false means no handler is set or none claimed it.
        return listOf(facebookSignIn, googleSignIn, twitterSignIn, samsungSignIn)
                .filterNotNull()
                .any { it.handleActivityResult(activity, requestCode, resultCode, data) }
    }


    fun signIn(signInMethod: SignInMethod, inFirstLaunch: Boolean, loginOnly: Boolean, navFrom: String): Boolean {
        // The tap event is submitted before the network check, so it is recorded even when sign-in
        // then stops for lack of network.
        FirstLaunchTracker.submitTapEvent(
                inFirstLaunch,
                if (branchClient.isInitialized()) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch,
                navFrom,
                signInMethod
        )

        // This is the only path that returns false, after tracking the no-network error.
        if (FirstLaunchTracker.showNoNetworkDialog(activity)) {
            SignInFlow.trackError(UsageEvent.EventDataType.no_network.name, signInMethod, loginOnly)
            return false
        }

        // When a provider's handler was never created, or the method is flipboard, nothing starts,
        // yet signIn still returns true.
        when (signInMethod) {
            SignInMethod.google -> googleSignIn
            SignInMethod.facebook -> facebookSignIn
            SignInMethod.twitter -> twitterSignIn
            SignInMethod.samsung -> samsungSignIn
            SignInMethod.flipboard -> null // Ignore/pass along handling non-proprietary login methods
        }?.start(activity)
        return true
    }

    /**
     * Signs in with the email of the [userCredential] passed in via the Google handler.
     */
    fun signInWithCredential(userCredential: Credentials) {
        // Does nothing when the Google handler was never created.
        googleSignIn?.signInWithCredential(userCredential.email)
    }

    /**
     * Creates a [FacebookSignIn]
     */
    fun prepareFacebookSignIn(): Boolean {
        // Created unconditionally, unlike the Google and Samsung handlers, so it always reports
        // true.
        facebookSignIn = FacebookSignIn(resultListener)
        return true
    }

    /**
     * Creates an [GoogleSignInHandler] if it is available
     */
    fun initGoogleSignIn(ssoAccessTokenRequestCode: Int): Boolean {
        val googleAvailable = GoogleSignInHandler.isAvailable(activity)
        if (googleAvailable) {
            // Always requests the SignInOnly scope, so no YouTube permission is asked for here.
            googleSignIn = GoogleSignInHandler(
                    activity = activity,
                    authScope = GoogleSignInHandler.SignInScope.SignInOnly,
                    requestCodeSsoAccessToken = ssoAccessTokenRequestCode,
                    resultListener = resultListener
            )
        }
        // Tells the caller whether Google sign-in can be offered.
        return googleAvailable
    }


    /**
     * Creates an [SamsungSignInHandler] if it is available
     */
    fun initSamsungSignIn(disclaimerAgreementRequestCode: Int, accessTokenRequestCode: Int): Boolean {
        // Requires ThanksHelper.shouldShowThanks() or launchedFromBriefing. Because &&
        // short-circuits, SamsungSignInHandler.isAvailable is checked only when one of those
        // holds.
        val samsungAvailable = (ThanksHelper.shouldShowThanks() || launchedFromBriefing)
                && SamsungSignInHandler.isAvailable(activity)
        if (samsungAvailable) {
            samsungSignIn = SamsungSignInHandler(
                    requestCodeDisclaimerAgreement = disclaimerAgreementRequestCode,
                    requestCodeAccessToken = accessTokenRequestCode,
                    resultListener = resultListener
            )
        }
        return samsungAvailable
    }

    /**
     * Creates an [TwitterSignIn]
     */
    fun initTwitterSignIn(): Boolean {
        // Like Facebook, created unconditionally and reported as available.
        twitterSignIn = TwitterSignIn(resultListener)
        return true
    }

    /**
     * Requests saved [Credentials] via the Google handler
     */
    fun requestCredentials(userIntentWasLogin: Boolean, retrieveCredentialRequestCode: Int, signInHintsRequestCode: Int, credentialResultListener: SignInHandlerBase.CredentialResultListener): Boolean {
        // Returns whether the Google handler exists. When it does but there is no network, the
        // result is still true, and the error is tracked against the flipboard method instead of
        // requesting credentials.
        val credentialsAvailable = googleSignIn != null
        if (credentialsAvailable) {
            if (FirstLaunchTracker.showNoNetworkDialog(activity)) {
                SignInFlow.trackError(UsageEvent.EventDataType.no_network.name, SignInMethod.flipboard, userIntentWasLogin)
            } else {
                googleSignIn?.requestCredentials(activity, retrieveCredentialRequestCode, signInHintsRequestCode, credentialResultListener)
            }
        }
        return credentialsAvailable
    }

    /**
     * Asks if user wants to save the [Credentials] passed in using [SignInHandlerBase.saveCredential]
     */
    fun saveCredential(credentials: Credentials?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        // With no Google handler or no credentials, the callback runs right away so the caller's
        // next step is not held up.
        if (googleSignIn == null || credentials == null) {
            onCredentialSaveComplete()
        } else {
            // Both email and password are handed to the Google handler along with the caller's
            // request code.
            googleSignIn?.saveCredential(activity, credentials.email, credentials.password, requestCode, onCredentialSaveComplete)
        }
    }
}
