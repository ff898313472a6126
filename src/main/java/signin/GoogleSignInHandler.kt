/*
 * Signs in through Google and hands the listener a server auth code rather than an access token.
 * Each sign-in first signs out any last signed-in account, then starts the sign-in intent under
 * requestCodeSsoAccessToken. handleActivityResult turns the result into a success, error or cancel
 * report and signs out again. The Google client is built lazily, using the scope chosen at
 * construction. Credential saving and recall, and handleSsoResult, come from SignInHandlerBase,
 * which gets the first look at each result.
 */
package signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.feed.SignInFlow.SignInMethod
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import flipboard.toolbox.usage.UsageEvent

/**
 * Sign-in via Google is tightly coupled with Credential recall and storage.
 */
class GoogleSignInHandler(
        private val activity: FragmentActivity,
        authScope: SignInScope,
        private val requestCodeSsoAccessToken: Int,
        private val resultListener: SignInResultListener
) : SignInHandlerBase(activity), SignInHandler {
    /**
     * YouTube adds a read-only YouTube scope to the requested options; SignInOnly adds none.
     */
    enum class SignInScope { SignInOnly, YouTube }

    companion object {
        fun isAvailable(context: Context): Boolean {
            // True only when Play Services reports SUCCESS; any other status, such as an update
            // being required, counts as unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

    /**
     * Built on first use and reused after that, so the scope captured from the constructor is
     * fixed; signInWithCredential copies its options instead of changing them.
     */
    private val googleClient by lazy {
        // Forcing the code for a refresh token asks Google for a server auth code that the backend
        // can exchange for a refresh token as well as an access token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode(
                        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", // server client id.
                        /* forceCodeForRefreshToken = */
                        true)
        when (authScope) {
            SignInScope.YouTube -> gso.requestScopes(Scope("https://www.googleapis.com/auth/youtube.readonly"))
            else -> {
            }
        }
        GoogleSignIn.getClient(activity, gso.build())
    }

    /**
     * Signs out the last signed-in account, if any, then runs [onComplete].
     */
    private fun signOutThen(onComplete: (() -> Unit)? = null) {
        // With no last signed-in account there is nothing to sign out, so onComplete runs at once
        // instead of after an async task.
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account != null) {
            // signOut is asynchronous; onComplete runs from the listener whether sign-out
            // succeeded or failed, since the task is not inspected.
            googleClient.signOut().addOnCompleteListener { onSignOutComplete(onComplete, it) }
        } else {
            onComplete?.invoke()
        }
    }

    private fun onSignOutComplete(onComplete: (() -> Unit)?, it: Task<Void>) {
        onComplete?.invoke()
    }

    override fun start(activity: Activity) {
        signOutThen {
            // Launched only after sign-out, so the result comes back to handleActivityResult under
            // requestCodeSsoAccessToken.
            activity.startActivityForResult(googleClient.signInIntent, requestCodeSsoAccessToken)
        }
    }

    override fun signInWithCredential(email: String) {
        // Same options as the picker path, with the saved account chosen up front.
        val options = GoogleSignInOptions.Builder(googleClient.apiOptions).setAccountName(email).build()
        // A fresh client is built per call with these options, so googleClient keeps no account
        // name and later picker sign-ins are unaffected.
        signOutThen {
            activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, requestCodeSsoAccessToken)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when {
            // Results that SignInHandlerBase claims are consumed before the Google sign-in request
            // code is checked.
            handleSsoResult(requestCode, resultCode, data) -> true
            requestCode == requestCodeSsoAccessToken -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        try {
                            val serverAuthCode = if (task.isSuccessful) {
                                // An unsuccessful task skips getResult and leaves the code null.
                                // That case, a null account and a missing auth code all end in the
                                // empty_token error below, not a status-code error.
                                task.getResult(ApiException::class.java)?.serverAuthCode
                            } else null
                            if (serverAuthCode != null) {
                                // The token passed is the server auth code, tagged with token type
                                // "authCode" and no server URL.
                                resultListener.onSignInSuccess("googleplus", serverAuthCode, "authCode", null)
                            } else {
                                resultListener.onSignInError("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                            }
                        } catch (e: ApiException) {
                            // The numeric status code is converted to its readable name for the
                            // error message.
                            resultListener.onSignInError("googleplus", null, GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                        }
                        // Runs after every RESULT_OK outcome, success or error, and needs no
                        // follow-up action.
                        signOutThen()
                    }
                    // Any result code other than OK or CANCELED reports nothing to the listener,
                    // though the request code is still counted as handled.
                    Activity.RESULT_CANCELED ->
                        resultListener.onSignInCancelled(SignInMethod.google)
                }

                // Returning true for this request code, whatever the outcome, keeps the result
                // from reaching other handlers.
                true
            }
            else -> false
        }
    }
}
