/*
 * Turns a native ad feed item into a section item view by pairing an ad content view with an
 * optional NativeAdView wrapper, which is used only for unified native ads and stays hidden until
 * the content view reports that its session has begun. bind stores the item, attaches the unified
 * ad to the wrapper, binds the content, chooses which view handles clicks, links page-offset
 * visibility to a verification session and starts open measurement for custom template ads.
 * adItem, visible and verificationSession are shared between bind and the callbacks it installs,
 * so bind must run with a non-null item before getItem is called.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.google.android.gms.ads.nativead.NativeAdView
import app.feed.getActivity
import app.feed.recordException
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import app.R
import verification.VerificationSessionImpl

class NativeAdItemView2(context: Context, isDfpUnifiedNativeAd: Boolean) : SectionItemView {

    private var verificationSession: VerificationSessionImpl? = null
    private val context: Context = context
    private var visible: Boolean = false
    private lateinit var adItem: FeedItem
    private val paddingHorizontal = context.resources.getDimensionPixelSize(R.dimen.item_padding)
    private val paddingBottom = context.resources.getDimensionPixelSize(R.dimen.item_padding_bottom)
    /**
     * Padding goes on the content view only when there is no wrapper; otherwise the wrapper gets
     * it, so the padding is never applied twice.
     */
    private val adItemView = NativeAdItemView.create(context).also {
        it.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        if (!isDfpUnifiedNativeAd) {
            it.setPadding(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingBottom)
        }
    }
    private val nativeAdView: NativeAdView? = if (isDfpUnifiedNativeAd) {
        adItemView.wrapInNativeAdView().also {
            it.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            it.setPadding(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingBottom)
            // The wrapper stays GONE until the onSessionBegun callback set in bind makes it
            // visible.
            it.visibility = View.GONE
        }
    } else {
        null
    }
    /**
     * This is the view that getView returns and that open measurement observes.
     */
    private val itemView: ViewGroup = nativeAdView ?: adItemView

    /**
     * A session is created only when the ad has vendor_verification_scripts; otherwise any earlier
     * session is left in place. The session observes the content view, not the wrapper.
     */
    private fun createVerificationSession() {
        adItem.flintAd?.let {
            it.vendor_verification_scripts?.run {
                verificationSession = VerificationSessionImpl.create(adItemView, context, this, false)
            }
        }
    }

    override fun setPosition(offset: Int): Boolean {
        return false
    }

    override fun bind(topLevelSection: Section?, parentSection: Section?, feedItem: FeedItem?) {
        feedItem ?: return

        adItem = feedItem
        // adItem has already been replaced at this point, so an item without refersTo is still
        // returned by getItem but is otherwise left unbound.
        val refersTo = feedItem.refersTo ?: return

        val dfpUnifiedNativeAd = adItem.dfpUnifiedNativeAd
        if (dfpUnifiedNativeAd != null) {
            nativeAdView?.setNativeAd(dfpUnifiedNativeAd)
        }

        adItemView.bindItem(adItem, parentSection)


        if (nativeAdView != null || refersTo.isDfpCustomTemplateAd) {
            // Here, the native ad view handles click event.
            adItemView.setOnClickListener(null)
        } else {
            // Here, the full item view handles click event.
            adItemView.setOnClickListener {
                AdManager2.handleAdClick(adItemView.getActivity(), parentSection, refersTo.flintAd, refersTo.sourceURL)
                AdManager2.logAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, false)
            }
        }

        // Only changes in visibility act on the session. For offsets false, true, true, false it
        // starts and resumes on the second call, does nothing on the third, and on the fourth
        // pauses and replaces the session, so the next appearance starts a fresh one. The visible
        // flag is updated even when there is no session.
        adItemView.onPageOffsetChanged = { offsetVisibility ->
            verificationSession?.run {
                if (!visible && offsetVisibility) {
                    start()
                    resume()
                } else if (visible && !offsetVisibility) {
                    pause()
                    createVerificationSession()
                }
            }
            visible = offsetVisibility
        }

        // An impression is logged here only for custom template ads that carry a flintAd.
        adItemView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE

            adItem.flintAd?.let { flintAd ->
                if (adItem.dfpNativeCustomTemplateAd != null) {
                    AdManager2.logImpression(flintAd.impressionValue, AdManager2.AdEvent2.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, adItemView)
                }
            }
        }

        // Ads with these two sub_type values get no verification session.
        if (adItem.flintAd?.sub_type == "facebook") {
            // No VerificationSession.
        } else if (adItem.flintAd?.sub_type == "native_adx") {
            // No VerificationSession.
        } else {
            createVerificationSession()
        }

        val templateId = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // Open measurement is skipped when there is no custom template ad and for this one format
        // id.
        if (templateId != null && templateId != "11863818") {
            try {
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.apply {
                    setView(itemView)
                    start()
                }
            } catch (e: Exception) {
                adItem.dfpNativeCustomTemplateAd?.let { item ->
                    val info = "${item.availableAssetNames?.joinToString(separator = "-", transform = { "$it : ${item.getText(it)}" })}" + " - " + item.customFormatId
                    recordException(e, info)
                }
            }
        }
    }

    /**
     * Throws if bind has never stored an item.
     */
    override fun getItem(): FeedItem {
        return adItem
    }

    override fun getView(): ViewGroup {
        return itemView
    }

    override fun isSticky(): Boolean {
        return false
    }
}
