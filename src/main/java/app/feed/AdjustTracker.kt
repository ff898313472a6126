/*
 * Connects the app to the Adjust attribution SDK. init builds a production config, hooks the
 * deeplink and attribution listeners, starts the SDK, tags sessions with the user id and forwards
 * activity pause and resume to it. Attribution results are cached in shared preferences through
 * the three delegated properties. The deeplink listener reads that cached token, falling back to
 * the SDK's current attribution, then logs the link as a usage event and seeds FirstLaunchManager.
 * init must run before the listeners or the session parameters can take effect.
 */
package app.feed

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import app.onboarding.FirstLaunchManager
import app.util.stringPreference
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnDeeplinkResponseListener
import flipboard.service.FlipboardManager
import flipboard.service.globalNoBackupSharedPrefs
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent

object AdjustTracker {
    /**
     * Tracker token from the last attribution; it stays null until onAttribution or handleDeeplink
     * stores one.
     */
    var token: String? by globalSharedPrefs.stringPreference("adjust_token")
    var adCampaign: String? by globalSharedPrefs.stringPreference("adjust_ad_campaign")
    var adGroup: String? by globalSharedPrefs.stringPreference("adjust_ad_group")

    @JvmStatic
    fun init(application: Application, appToken: String) {
        val config = AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Passes handled = false, so the listener always reports the link as not handled; under
        // the Adjust listener contract, false means the SDK does not launch the link itself.
        config.setOnDeeplinkResponseListener(OnDeeplinkResponseListener {
            handleDeeplink(handled = false, deeplink = it)
        })
        config.setOnAttributionChangedListener(OnAttributionChangedListener {
            onAttribution(attribution = it)
        })
        Adjust.onCreate(config)

        // Track uid in Adjust
        setUid(FlipboardManager.instance.currentUser.uid)

        // Track paused state in Adjust
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    /**
     * A deeplink handler that _ensures_ our adjust token is added to the deep link.
     */
    private fun handleDeeplink(handled: Boolean, deeplink: Uri): Boolean {
        var uri = deeplink
        // A token found in prefs is appended as adjust_t. Otherwise the SDK's current tracker
        // token is tried, cached and appended. If both are null, the link is used unchanged.
        if (token != null) {
            uri = uri.buildUpon()
                .appendQueryParameter("adjust_t", token)
                .build()
        } else {
            val generatedToken = Adjust.getAttribution().trackerToken
            if (generatedToken != null) {
                token = generatedToken
                uri = uri.buildUpon()
                    .appendQueryParameter("adjust_t", token)
                    .build()
            }
        }

        // record the deeplink to our analytics service
        val fromUrl = uri.getQueryParameter("from")
        val sectionId = uri.getQueryParameter("section_id")
        val referUrl = uri.getQueryParameter("refer_url")
        val action = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                .set(UsageEvent.CommonEventData.url, uri.toString())
                .set(UsageEvent.CommonEventData.method, if (OnboardingState.isOnboardingComplete()) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
        if (fromUrl != null) {
            action.set(UsageEvent.CommonEventData.nav_from, fromUrl)
        }
        if (sectionId != null) {
            action.set(UsageEvent.CommonEventData.section_id, sectionId)
        }
        if (referUrl != null) {
            action.set(UsageEvent.CommonEventData.refer_url, referUrl)
        }
        action.submit()

        // set some data from first deep link
        FirstLaunchManager.sourceUrl = fromUrl
        // Example: from=home with no section_id gives flipboard/coverstories; any given section_id
        // wins; otherwise the value is null.
        FirstLaunchManager.partnerName = if (sectionId == null && fromUrl == "home") "flipboard/coverstories" else sectionId
        FirstLaunchManager.campaignId = uri.toString()
        FirstLaunchManager.deepLinkUrl = referUrl

        val promotionId = uri.getQueryParameter("promotion_id")
        // Only a link with from=promotion and a promotion_id records that id, and it goes to the
        // no-backup prefs.
        if (fromUrl == "promotion" && promotionId != null) {
            globalNoBackupSharedPrefs.edit().putString("install_promotion_id", promotionId).apply()
        }

        return handled
    }

    private fun onAttribution(attribution: AdjustAttribution) {
        // Overwrites all three cached values, with nulls if the attribution lacks them.
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    /**
     * Attaches the id as unique_id to every later Adjust session callback.
     */
    fun setUdid(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun setUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Only pause and resume are forwarded to Adjust; the other callbacks are left empty.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
    }
}
