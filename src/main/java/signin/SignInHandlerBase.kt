/*
 * Drives Google's Identity API for saved passwords. requestCredentials and saveCredential each
 * record a request code and a callback, then start an Identity task. When the task succeeds, its
 * pending intent is launched for a result. The activity later hands that result to
 * handleSsoResult, which matches it by request code and calls the recorded callback. A task
 * failure skips the launch and reports straight away. A picked credential with a password goes to
 * the listener; one without a password goes to signInWithCredential.
 */
package signin

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.feed.SignInFlow.Credentials
import app.feed.SignInFlow.SignInMethod
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.auth.api.identity.SignInPassword
import com.google.android.gms.common.api.ApiException

/**
 * Smart Lock for the email flow: offers the email and password saved with Google, and asks to
 * save new ones. Handlers pass their activity results to [handleSsoResult] first.
 */
abstract class SignInHandlerBase(private val activity: FragmentActivity) {

    interface CredentialResultListener {
        /** A saved credential was picked; the caller signs in with it. */
        fun onCredentialSaved(credentials: Credentials)

        /** Nothing was picked, or nothing is saved: null, so the email form opens empty. */
        fun onCredentialLoaded(c: Credentials?)

        fun onCancelled(signInMethod: SignInMethod)
    }

    /**
     * Created on first use, then shared by beginSignIn and by the result parsing in
     * handleSsoResult.
     */
    private val signInClient by lazy { Identity.getSignInClient(activity) }
    /**
     * Both codes start at -1. The when in handleSsoResult tries the retrieve code first, so if the
     * two codes are equal, the retrieve branch takes the result.
     */
    private var retrieveCredentialRequestCode = -1
    private var saveCredentialRequestCode = -1
    private var credentialResultListener: CredentialResultListener? = null
    private var onCredentialSaveComplete: (() -> Unit)? = null

    /**
     * Signs in through this handler's provider with the account of a saved credential.
     */
    abstract fun signInWithCredential(email: String)

    /**
     * Shows the saved credentials to pick from; with none saved the listener gets null. The hints
     * request code is kept for callers; the picker has no separate hint step.
     */
    fun requestCredentials(activity: Activity, retrieveCredentialRequestCode: Int, signInHintsRequestCode: Int, credentialResultListener: CredentialResultListener) {
        // Recorded before the task starts, because the answer arrives later through the activity's
        // result callback.
        this.retrieveCredentialRequestCode = retrieveCredentialRequestCode
        this.credentialResultListener = credentialResultListener
        val request = BeginSignInRequest.Builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.Builder().setSupported(true).build())
                .build()
        // On success, the picker opens through the activity with this request code. On failure,
        // for example when nothing is saved, the listener gets null directly and no activity
        // result follows.
        signInClient.beginSignIn(request)
                .addOnSuccessListener { result ->
                    activity.startIntentSenderForResult(result.pendingIntent.intentSender, retrieveCredentialRequestCode, null, 0, 0, 0)
                }
                .addOnFailureListener { credentialResultListener.onCredentialLoaded(null) }
    }

    /**
     * Asks to save the email and password; [onCredentialSaveComplete] runs once that is decided,
     * whether saved, declined or failed.
     */
    fun saveCredential(activity: Activity, email: String, password: String, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        saveCredentialRequestCode = requestCode
        this.onCredentialSaveComplete = onCredentialSaveComplete
        val request = SavePasswordRequest.Builder().setSignInPassword(SignInPassword(email, password)).build()
        // On success, Google's save dialog opens with this request code. On failure, no dialog
        // appears, so the completion runs at once instead of through handleSsoResult.
        Identity.getCredentialSavingClient(activity).savePassword(request)
                .addOnSuccessListener { result ->
                    activity.startIntentSenderForResult(result.pendingIntent.intentSender, requestCode, null, 0, 0, 0)
                }
                .addOnFailureListener { onCredentialSaveComplete() }
    }

    /**
     * Returns true when the result belongs to a credential request or save started here.
     */
    fun handleSsoResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for any other request code, so the caller can try its other handlers.
        return when (requestCode) {
            retrieveCredentialRequestCode -> {
                // Read once. It is null if no request was started here, and then every listener
                // call below is skipped.
                val listener = credentialResultListener
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Reads the picked credential from the result intent; a missing or
                        // unreadable intent throws ApiException, which is caught below.
                        val credential = signInClient.getSignInCredentialFromIntent(data)
                        val password = credential.password
                        // A password means a saved email-and-password pair, which is handed over
                        // with its id, display name and any Google id token.
                        if (password != null) {
                            listener?.onCredentialSaved(Credentials(credential.id, credential.displayName, password, credential.googleIdToken, true, true))
                        } else {
                            // With no password, only the account id is used, and the subclass
                            // signs in with it.
                            signInWithCredential(credential.id)
                        }
                    } catch (e: ApiException) {
                        listener?.onCredentialLoaded(null)
                    }
                } else {
                    // A declined or dismissed picker reports a cancel and then a null credential,
                    // in that order.
                    listener?.onCancelled(SignInMethod.flipboard)
                    listener?.onCredentialLoaded(null)
                }
                true
            }
            saveCredentialRequestCode -> {
                // Runs whatever the save outcome was, and is cleared so that a repeated result
                // cannot run it twice.
                onCredentialSaveComplete?.invoke()
                onCredentialSaveComplete = null
                true
            }
            else -> false
        }
    }
}
