/*
 * Receives each provider handler's outcome: a token on success, an error, or a cancellation.
 */
package signin

import app.feed.SignInFlow.SignInMethod

interface SignInResultListener {
    fun onSignInSuccess(provider: String, token: String, tokenType: String?, serverUrlString: String?)
    fun onSignInError(provider: String, tokenType: String?, error: String?)
    fun onSignInCancelled(method: SignInMethod)
}
