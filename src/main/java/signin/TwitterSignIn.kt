/*
 * Runs Twitter login through the SDK's TwitterAuthClient and reports to the listener under the
 * provider name "twitter". start launches authorization. The SDK answers through an activity
 * result, which handleActivityResult passes to the same client so it can finish the flow and call
 * success or failure.
 */
package signin

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

/**
 * Login through the Twitter SDK; the session's token and its secret go to the listener, which
 * hands both to the backend.
 */
class TwitterSignIn(private val resultListener: SignInResultListener) : SignInHandler {

    /**
     * One client is kept, so that authorize and onActivityResult work on the same instance.
     */
    private val authClient by lazy { TwitterAuthClient() }

    override fun start(activity: Activity) {
        authClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val authToken = result.data.authToken
                // The session's token and secret are passed as the two credential values, with
                // null as the last argument.
                resultListener.onSignInSuccess("twitter", authToken.token, authToken.secret, null)
            }

            override fun failure(exception: TwitterException) {
                // No token is passed on failure, and the exception's message, which may be null,
                // becomes the error text.
                resultListener.onSignInError("twitter", null, exception.message)
            }
        })
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results with other request codes belong to other handlers and are left to them.
        if (requestCode != authClient.requestCode) {
            return false
        }
        authClient.onActivityResult(requestCode, resultCode, data)
        return true
    }
}
