/*
 * Each provider implements this contract: start sign-in, then claim activity results by request
 * code.
 */
package signin

import android.app.Activity
import android.content.Intent

interface SignInHandler {
    fun start(activity: Activity)
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
