/*
 * Wraps Google's Identity API for the account pages. checkSavedCredential reports whether
 * beginSignIn succeeds. saveCredential records a request code and a completion, then either
 * finishes at once or launches Google's save dialog. onActivityResult matches the returned request
 * code and runs the completion through finishSave, which clears it before calling it, so each save
 * completes once. The remaining methods are other names for these.
 */
package signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.auth.api.identity.SignInPassword

/** The account pages name the same Smart Lock helper SignInHelper. */
typealias SignInHelper = SmartLockHelper

/**
 * Smart Lock for the account pages: tells whether a password is saved with Google, and saves the
 * changed email or password there. The page passes its activity results to [onActivityResult].
 */
class SmartLockHelper(private val activity: Activity) {

    /**
     * Stays -1 until a save starts; only a result with the recorded code is claimed.
     */
    private var saveRequestCode = -1
    private var onSaveComplete: (() -> Unit)? = null

    /**
     * Calls back true when Google holds a saved password to offer for this app (the Identity API
     * offers saved passwords without naming them, so [id] is not matched), false otherwise.
     */
    fun checkSavedCredential(id: String, onResult: (Boolean) -> Unit) {
        val request = BeginSignInRequest.Builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.Builder().setSupported(true).build())
                .build()
        // Only success or failure is used. The pending intent is never launched, so no picker
        // appears.
        Identity.getSignInClient(activity).beginSignIn(request)
                .addOnSuccessListener { onResult(true) }
                .addOnFailureListener { onResult(false) }
    }

    /** The change-email page's name for [checkSavedCredential]. */
    fun checkPassword(email: String, onResult: (Boolean) -> Unit) = checkSavedCredential(email, onResult)

    /**
     * Asks to save [id] with [password]; [onComplete] runs once that is decided, whether saved,
     * declined or failed. Without an [id] there is nothing to save under, and it runs at once.
     */
    fun saveCredential(activity: Activity, id: String?, password: String, requestCode: Int, onComplete: () -> Unit) {
        // Recorded before anything else, so a save that finishes at once still clears the
        // completion through finishSave.
        saveRequestCode = requestCode
        onSaveComplete = onComplete
        if (id == null) {
            finishSave()
            return
        }
        val request = SavePasswordRequest.Builder().setSignInPassword(SignInPassword(id, password)).build()
        // On success, Google's save dialog answers in the activity's result callback with this
        // request code. On failure, no dialog opens, so the save finishes at once.
        Identity.getCredentialSavingClient(activity).savePassword(request)
                .addOnSuccessListener { result ->
                    activity.startIntentSenderForResult(result.pendingIntent.intentSender, requestCode, null, 0, 0, 0)
                }
                .addOnFailureListener { finishSave() }
    }

    /** Saves the password under the new email, so Smart Lock offers the changed account. */
    fun changeEmail(activity: Activity, newEmail: String, password: String, requestCode: Int, onComplete: () -> Unit) =
            saveCredential(activity, newEmail, password, requestCode, onComplete)

    /** Returns true when the result belongs to a save started here. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != saveRequestCode) return false
        // Any result code finishes the save, so saving, declining and dismissing all run the
        // completion.
        finishSave()
        return true
    }

    /** The change-email page's name for [onActivityResult]. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            onActivityResult(requestCode, resultCode, data)

    private fun finishSave() {
        val onComplete = onSaveComplete
        // Cleared before invoking. If the callback starts another save, that new completion is
        // kept, and this one runs only once.
        onSaveComplete = null
        onComplete?.invoke()
    }
}
