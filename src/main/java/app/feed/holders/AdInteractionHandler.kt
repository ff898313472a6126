/*
 * Handles ad events from a section layout: click, bind, session begin and session end. onAdBound
 * has to run first, because it stores the view and may open a verification session. onSessionBegun
 * then starts that session and reports the impression with it, and onSessionEnded finishes and
 * clears it.
 */
package app.feed.holders

import android.view.View

import ads.NativeAdSession

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2

/**
 * Custom listener to handle ad events on adapters
 */
class PackageAdHelper(private val activity: FlipboardActivity, private val adManager: AdManager) : SectionLayout.AdListener2 {
    /**
     * Null when the ad has no vendor verification scripts or fails the checks in onAdBound. Every
     * use goes through a safe call.
     */
    private var session: NativeAdSession? = null
    /**
     * Set only by onAdBound; reading it in onSessionBegun before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adView: View

    override fun onAdClicked(ad: Ad) {
        // Uses the item the ad item refers to when that is set, and otherwise the ad item itself,
        // for both click handling and logging.
        val item = ad.item.refersTo ?: ad.item
        AdManager2.handleAdClick(activity, null, item.flintAd, item.sourceURL)
        AdManager2.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, adManager.isFromBriefing())
    }

    override fun onAdBound(ad: Ad, view: View) {
        adView = view
        session = ad.vendor_verification_scripts?.let { vendorVerificationScripts ->
            val useeDfpAds = ad.item.dfpUnifiedNativeAd == null && "facebook" != ad.sub_type && !ad.impressionLogged
            if (useeDfpAds) NativeAdSession.create(view, activity, vendorVerificationScripts) else null
        }
    }

    override fun onSessionEnded(ad: Ad) {
        session?.finishSession()
        session = null
    }

    override fun onSessionBegun(ad: Ad) {
        session?.startSession()

        adManager.trackImpression(
                ad = ad,
                impressionTrackingUrls = ad.impression_tracking_urls,
                event = AdManager2.AdEvent2.IMPRESSION,
                session = session,
                view = adView
        )
    }
}
