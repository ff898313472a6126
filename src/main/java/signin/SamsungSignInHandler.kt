/*
 * Signs in through the Samsung account app in two activity-result steps. start asks that app for
 * disclaimer agreement under requestCodeDisclaimerAgreement. An agreed result triggers an
 * access-token request under requestCodeAccessToken, and that request's result gives the listener
 * a token and an API server URL. Each step maps OK, CANCELED and any other result code to a
 * success, cancel or error report under the provider "samsung", and both request codes are always
 * consumed here.
 */
package signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.feed.SignInFlow.SignInMethod
import app.util.DimensionUtils
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent
import app.R.string as StringRes

class SamsungSignInHandler(
        private val requestCodeDisclaimerAgreement: Int,
        private val requestCodeAccessToken: Int,
        private val resultListener: SignInResultListener
) : SignInHandler {
    companion object {

        fun isAvailable(context: Context): Boolean {
            // Requires both the config flag and the installed Samsung account package.
            return FlipboardSettings.config.enableSamsungSso &&
                    DimensionUtils.isPackageInstalled(context, "com.osp.app.signin")
        }
    }

    override fun start(activity: Activity) {
        val intent = Intent()
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        // The result for this mode is read for the is_agree_to_disclaimer extra in
        // handleActivityResult.
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        intent.putExtra("OSP_VER", "OSP_02")// OSP version check
        activity.startActivityForResult(intent, requestCodeDisclaimerAgreement)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when {
            requestCode == requestCodeDisclaimerAgreement -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A null data intent or an absent extra counts as not agreed.
                        if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                            val intent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                            // Setting the package restricts the implicit token-request intent to
                            // the Samsung account app.
                            intent.setPackage("com.osp.app.signin")
                            intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                            // api_server_url is among the extra fields requested here and is read
                            // back from the token result.
                            intent.putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                            activity.startActivityForResult(intent, requestCodeAccessToken)
                        } else {
                            // Here the second argument carries a localized message for display and
                            // the third carries a fixed error code.
                            resultListener.onSignInError("samsung", activity.getString(StringRes.samsung_disclaimer_not_agreed), "need_agree_to_disclaimer")
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(SignInMethod.samsung)
                    }
                    else -> {
                        // Any result code besides OK and CANCELED is reported as not being logged
                        // in to a Samsung account.
                        resultListener.onSignInError("samsung", activity.getString(StringRes.samsung_not_logged_in), "not_logged_in_to_samsung_account")
                    }
                }
                true
            }
            requestCode == requestCodeAccessToken -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val accessToken = data?.getStringExtra("access_token")
                        if (accessToken != null) {
                            var apiServerUrl = data?.getStringExtra("api_server_url")
                            if (apiServerUrl != null && !apiServerUrl.startsWith("http")) {
                                apiServerUrl = "https://$apiServerUrl"
                            }
                            // The server URL goes in the fourth argument, where the Facebook and
                            // Google handlers pass null.
                            resultListener.onSignInSuccess("samsung", accessToken, null, apiServerUrl)
                        } else {
                            // A RESULT_OK without an access_token extra, including a null data
                            // intent, is reported as an empty token.
                            resultListener.onSignInError("samsung", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    }
                    // Other result codes on the token request are treated as not being logged in
                    // to the account.
                    Activity.RESULT_CANCELED ->
                        resultListener.onSignInCancelled(SignInMethod.samsung)
                    else -> {
                        resultListener.onSignInError("samsung", activity.getString(StringRes.samsung_not_logged_in), "not_logged_in_to_samsung_account")
                    }
                }
                // Consumed like the disclaimer step, so any result for either request code stops
                // here.
                true
            }
            else -> false
        }
    }
}
