/*
 * Wraps HelpshiftClient for support chat, FAQs and push. Each screen opener first syncs the
 * current user, logging out when there is no Flipboard account and logging in otherwise. It then
 * passes metadata built fresh from the context: tags plus customIssueFields, where each field
 * holds a singleline type and a value. init installs the client with an app id chosen by isBoxer.
 * It fetches an FCM token only while the registered flag in shared preferences is unset;
 * registerToken sets that flag and hands the token to the client.
 */
package app.feed

import android.app.Activity
import android.app.Application
import android.content.Context
import app.push.FcmManager
import app.util.DimensionUtils
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import app.R.drawable as DrawableRes
import support.HelpshiftClient
import java.util.Locale

object HelpshiftManager {
    private fun buildMetadata(context: Context): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        val locale = Locale.getDefault()

        // Tags are bundled when DimensionUtils says so, plus the full locale string, such as
        // zh_CN, only when the default language is Chinese.
        result["tags"] = mutableListOf<String>().apply {
            if (DimensionUtils.isBundle(context)) {
                add("bundled")
            }
            val currentLanguage = Locale.CHINESE.language
            if (currentLanguage == locale.language) {
                add(locale.toString())
            }
        }.toTypedArray()

        val customInfo = mutableMapOf<String, Any>()
        customInfo["udid"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.getUdid())
        customInfo["tuuid"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.getTuuid())
        customInfo["ui_style"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.navigationMode.name)
        val displayMetrics = DimensionUtils.displayMetrics
        // Example value: 1080x1920, densityScale=3.0.
        customInfo["display_info"] = mapOf("type" to "singleline", "value" to "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}, densityScale=${displayMetrics.density}")
        customInfo["font_scale"] = mapOf("type" to "singleline", "value" to displayMetrics.scaledDensity.toString())
        customInfo["content_guide_edition"] = mapOf("type" to "singleline", "value" to ContentGuideManager.getContentGuideLocale())
        result["customIssueFields"] = customInfo

        return result
    }

    private fun isFcmKeyRegistered(): Boolean {
        return globalSharedPrefs.getBoolean("helpshift_x_fcm_key_registered", false)
    }

    private fun setFcmKeyRegistered(value: Boolean) {
        globalSharedPrefs.edit().apply {
            putBoolean("helpshift_x_fcm_key_registered", value)
            apply()
        }
    }

    private fun syncUserInfo() {
        val currentUser = FlipboardManager.instance.currentUser
        // A user without a Flipboard account is logged out of the client; otherwise uid, email and
        // name are sent, the last two possibly null.
        if (currentUser.isFlipboardAccountMissing) {
            HelpshiftClient.logout()
        } else {
            val account = currentUser.findAccountByService("flipboard")
            HelpshiftClient.login(
                mapOf(
                    "userId" to currentUser.uid,
                    "userEmail" to account?.email,
                    "userName" to account?.name
                )
            )
        }
    }

    @JvmStatic
    fun openChat(activity: Activity, navFrom: String) {
        // Logs the chat open with its nav_from before syncing the user and showing the
        // conversation.
        UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        syncUserInfo()
        HelpshiftClient.showConversation(activity, buildMetadata(activity))
    }

    @JvmStatic
    fun openFaq(activity: Activity) {
        syncUserInfo()
        HelpshiftClient.showFaqs(activity, buildMetadata(activity))
    }

    fun init(application: Application) {
        val config = mutableMapOf<String, Any>(
            "notificationIcon" to DrawableRes.notification_icon
        )
        val instance = FlipboardManager.instance
        if (instance.isPhone) {
            // The screen orientation option is set only on phones.
            config["screenOrientation"] = 1
        }

        HelpshiftClient.install(
            application,
            if (instance.isBoxer) {
                "YOUR_HELPSHIFT_APP_ID_ALT"
            } else {
                "YOUR_HELPSHIFT_APP_ID"
            },
            "helpdesk.example",
            config
        )

        // The token fetch runs only until registerToken has stored the flag once.
        if (!isFcmKeyRegistered()) {
            FcmManager.fetchFcmToken(TokenCallback)
        }
    }

    fun handlePush(data: Map<String, String>): Boolean {
        // Returns true only for pushes whose origin is helpshift, after handing them to the
        // client, so the caller can skip its own handling.
        return if (data["origin"] == "helpshift") {
            HelpshiftClient.handlePush(data)
            true
        } else {
            false
        }
    }

    fun registerToken(token: String) {
        // The flag is set before registration, so a later init skips the fetch.
        setFcmKeyRegistered(true)
        HelpshiftClient.registerPushToken(token)
    }

    fun openSection(activity: Activity, publishId: String) {
        syncUserInfo()
        HelpshiftClient.showFaqSection(activity, publishId, buildMetadata(activity))
    }

    /** One FAQ, by its publish id (the contextual help buttons of the settings). */
    fun showFaq(activity: Activity, faqPublishId: String) {
        syncUserInfo()
        HelpshiftClient.showSingleFaq(activity, faqPublishId, buildMetadata(activity))
    }

    /**
     * A null token is ignored, leaving the flag unset so the next init fetches again.
     */
    private object TokenCallback : (String?) -> Unit {
        override fun invoke(token: String?) {
            token?.let(::registerToken)
        }
    }
}
