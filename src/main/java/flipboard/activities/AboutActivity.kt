/*
 * Shows the about screen with the app version, build number and legal notice, plus buttons that
 * open the terms of use, privacy policy and support pages. It also overrides touch dispatch to
 * count a chain of gestures, so a hidden series of swipes opens an extra detail page while the
 * middle gestures are kept from the views. The gesture count and the down coordinates carry over
 * from one dispatchTouchEvent call to the next.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.experiments.RemoteConfigFlags
import app.feed.AdLauncher
import app.feed.ShareHelper
import app.push.FcmManager
import app.util.StringFormatter
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class AboutActivity : BaseActivity() {
    /**
     * Number of gestures in the current hidden series; each down event raises it, and a failed or
     * finished series clears it.
     */
    private var tapCount = 0
    /**
     * Coordinates of the latest down event, which the matching up event is measured against.
     */
    private var downX = 0f
    private var downY = 0f

    private fun openPartnerAds(view: View) {
        PartnerAdsPreferenceActivity.LAUNCHER.start(view.context)
    }

    override fun getScreenName(): String = "about"

    /**
     * Trace: a first gesture that ends at least 400 px lower and within 50 px sideways keeps the
     * count at 1. A second gesture, at count 2, must end more than 100 px to the right and within
     * 50 px vertically. A third such swipe, at count 3, opens the page and resets the count. Any
     * other up event resets it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // This returns before the reset, so the count of 1 carries into the next gesture.
                if (tapCount == 1 && Math.abs(event.x - downX) < 50 && event.y > downY + 400) {
                    return super.dispatchTouchEvent(event)
                }
                // This also returns before the reset, which leaves the count at 2 for a third
                // swipe.
                if (tapCount == 2 && Math.abs(event.y - downY) < 50 && event.x > downX + 100) {
                    return true
                }
                if (tapCount == 3 && Math.abs(event.y - downY) < 50 && event.x > downX + 100) {
                    ShareHelper.openUrlInDetail(this, "https://links.example/about-android", null)
                }
                // A failed second or third gesture is swallowed, and the series starts over.
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                tapCount = 0
            }
        }
        // While the count is above 1, down and move events are consumed here and never reach the
        // views.
        return tapCount > 1 || super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }

        setContentView(LayoutRes.activity_about)

        val versionText = findViewById<TextView>(IdRes.about_version)
        val copyrightText = findViewById<TextView>(IdRes.about_copyright)
        val buildText = findViewById<TextView>(IdRes.about_build)
        val htmlTermsText = findViewById<TextView>(IdRes.about_terms)
        val htmlEasterText = findViewById<TextView>(IdRes.about_extra_info)
        val settingsText = findViewById<TextView>(IdRes.about_settings_state)
        val onboardingTrackerState = findViewById<TextView>(IdRes.about_onboarding_tracker_state)
        val loadListBtn = findViewById<View>(IdRes.about_load_list_button)

        if (RemoteConfigFlags.isAdsPartnerSettingsEnabled) {
            loadListBtn.setOnLongClickListener { openPartnerAds(loadListBtn); true }
        }

        versionText.text = StringFormatter.format("", getString(StringRes.about_app_name), FlipboardManager.instance.versionName)
        copyrightText.text = StringFormatter.format("", getString(StringRes.about_copyright))
        buildText.text = FlipboardManager.instance.buildNumber.toString() + ", store"

        htmlTermsText.text = manager.legalNoticeHtml()
        // The extra info view is hidden once the token fetch calls its callback.
        FcmManager.fetchFcmToken {
            htmlEasterText.visibility = View.GONE
        }

        val stateId = manager.userState().id

        settingsText.visibility = View.GONE
        onboardingTrackerState.visibility = View.GONE

        findViewById<View>(IdRes.about_terms_of_use_button).setOnClickListener { openTermsOfUse(this) }
        findViewById<View>(IdRes.about_privacy_policy_button).setOnClickListener { openPrivacyPolicy(this) }
        findViewById<View>(IdRes.about_support_button).setOnClickListener { openAboutSupport(this) }
    }

    private fun openTermsOfUse(activity: BaseActivity) {
        AdLauncher.openWebPage(activity, activity.getString(StringRes.terms_of_use), FlipboardSettings.config.termsOfUseURLString, "about")
    }

    private fun openPrivacyPolicy(activity: BaseActivity) {
        AdLauncher.openWebPage(activity, activity.getString(StringRes.privacy_policy), FlipboardSettings.config.privacyPolicyURLString, "about")
    }

    private fun openAboutSupport(activity: BaseActivity) {
        AdLauncher.openSupport(activity, "about")
    }
}
