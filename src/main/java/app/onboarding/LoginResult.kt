/*
 * Outcome of a login attempt with its result code and returned intent.
 */
package app.onboarding

import android.content.Intent

data class LoginResult(
    val resultCode: Int,
    val success: Boolean,
    val isSignUpOrLoginCompleted: Boolean,
    val loggedIntoExistingAccount: Boolean,
    val data: Intent?
)
