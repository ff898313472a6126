/*
 * Runs a Facebook login and reports the outcome to a SignInResultListener under the provider
 * string "facebook". start either reports an unexpired current access token at once, or registers
 * a callback on the shared LoginManager and launches a read-permission login. The login's outcome
 * arrives as an activity result. The host must forward that result to handleActivityResult so the
 * CallbackManager can dispatch it to the registered callback.
 */
package signin

import android.app.Activity
import android.content.Intent
import app.feed.SignInFlow.SignInMethod
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.FlipboardSettings

class FacebookSignIn(private val resultListener: SignInResultListener) : SignInHandler {

    /**
     * Created per instance; only results fed through this manager in handleActivityResult reach
     * the callback registered with it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun start(activity: Activity) {

        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && accessToken.isExpired.not()) {
            // Reuse a still-valid access token instead of showing the login dialog
            resultListener.onSignInSuccess("facebook", accessToken.token, null, null)
            return
        }

        // Reached only when there is no current token or it has expired; the callback is
        // registered against this instance's callbackManager each time start runs.
        LoginManager.getInstance()
                .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        resultListener.onSignInSuccess("facebook", result.accessToken.token, null, null)
                    }

                    override fun onCancel() {
                        resultListener.onSignInCancelled(SignInMethod.facebook)
                    }

                    override fun onError(error: FacebookException) {
                        // Only the exception message is passed as the error, with no token type.
                        resultListener.onSignInError("facebook", null, error.message)
                    }
                })
        // The permissions come from config as one comma-separated string; split does no trimming,
        // so an entry written after ", " keeps its leading space.
        LoginManager
                .getInstance()
                .logInWithReadPermissions(
                        activity,
                        FlipboardSettings.config.facebookSingleSignOnReadPermissions.split(','))
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns whether the Facebook SDK consumed this result; SignInManager stops asking other
        // handlers once one returns true.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
