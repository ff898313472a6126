/*
 * Hosts an MRAID ad in the feed, binding it once in setAd and routing its browser, tel, SMS and
 * video requests to native handlers that first record a click. onMeasure scales the ad down to fit
 * the available space and stores the scaled size in mraidWidth and mraidHeight, which onLayout
 * then uses to center it. Expand and close callbacks log metrics and add or remove a back-press
 * listener, and press callbacks from pressTracker drive impression tracking. setAd must run before
 * any press callback, because contentItem is lateinit and reading it earlier throws.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import feed.FeedItemView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import kotlin.math.min
import ads.WebViewAdSession
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.DimensionUtils
import app.feed.AdLauncher
import app.feed.PressTracker
import util.formatFlipboardAndroidUserAgent
import app.feed.getActivity

/**
 * This view intercepts MraidView actions and handles them in a native way and maintains the correct size.
 */
internal class MraidAdContainerView(context: Context, private val maxHeight: Int?) : AbstractAdContainer(context), FeedItemView, PressTracker.Listener {
    private val mraidView by id<MraidView>(IdRes.mraid_view)
    private val pressTracker = PressTracker(this)

    private lateinit var contentItem: FeedItem
    /**
     * The ad's on-screen size in pixels after scaling, written by onMeasure and read by onLayout;
     * for tiny ads it equals the full measured size.
     */
    private var mraidWidth: Int = 0
    private var mraidHeight: Int = 0
    /**
     * Set at the end of setAd so later calls are ignored; a null content leaves it false.
     */
    private var adBound = false
    var onMraidViewLoaded: (() -> Unit)? = null
    lateinit var adManager: AdManager
    /**
     * Non-null only after a preembedded ad has loaded; it is started on press, then finished and
     * cleared on release.
     */
    private var impressionListener: WebViewAdSession? = null
    /**
     * True for a 1x1 ad size, which skips scaling, padding and the maxHeight cap.
     */
    private var isTinyAd = false

    init {
        View.inflate(context, LayoutRes.mraid_ad_container, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val verticalMargin = resources.getDimensionPixelSize(DimenRes.ad_vertical_margin)
        val horizontalMargin = resources.getDimensionPixelSize(DimenRes.ad_horizontal_margin)
        setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
    }

    /**
     * Used only while the ad is expanded; it collapses the ad and always returns true.
     */
    private fun handleBackPressed(): Boolean {
        mraidView.close()
        return true
    }

    private fun trackClick() {
        // Runs first in each native feature callback, so every browser, tel, SMS or video action
        // counts as a click.
        AdManager2.onCustomAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }

    override fun onPressedChanged(pressed: Boolean): Boolean {
        // pressTracker was built with this view as its listener and receives each pressed-state
        // change.
        pressTracker.onPressedChanged(pressed)
        return pressed
    }

    override fun onReleased(pressDuration: Long) {
        // Logs the press duration against the viewed metric when one exists, then ends and drops
        // the impression session.
        val viewed = contentItem.adMetricValues?.viewed
        if (viewed != null) {
            AdManager2.logAdMetricWithValue(viewed, pressDuration, null, null, true)
        }
        impressionListener?.finish()
        impressionListener = null
    }

    override fun onPressed() {
        // impressionListener may still be null here, in which case no session starts and null is
        // passed to trackImpression.
        impressionListener?.start()
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            adManager.trackImpression(flintAd, flintAd.impression_tracking_urls, AdManager2.AdEvent2.IMPRESSION, impressionListener, this)
        }
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom
        val paddingRight = paddingRight
        val w = right - left
        val h = bottom - top

        val usableWidth = w - paddingLeft - paddingRight
        val usableHeight = h - paddingTop - paddingBottom
        // Uses the scaled size stored by the last onMeasure; integer division drops an odd
        // leftover pixel.
        val widthRemainder = usableWidth - mraidWidth

        // center the mraid view
        val mraidLeft = paddingLeft + widthRemainder / 2
        val mraidTop = paddingTop + (usableHeight - mraidHeight) / 2
        AbstractAdContainer.layoutChild(mraidView, mraidTop, mraidLeft, w - paddingRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec

        if (maxHeight != null) {
            // For non-tiny ads, maxHeight becomes an AT_MOST limit, which also makes the height
            // bounded in the scaling below.
            if (!isTinyAd) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            }
        }
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val height: Int
        if (isTinyAd) {
            height = heightSize
            mraidWidth = widthSize
            mraidHeight = heightSize
            // A tiny ad is sized to exactly the whole spec, padding included, since setAd removed
            // the padding.
            mraidView.measure(MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
        } else {
            val usableWidth = widthSize - paddingLeft - paddingRight
            val usableHeight = heightSize - paddingTop - paddingBottom

            // These locals shadow the fields and hold the unscaled pixel size written into the
            // layout params by setAd.
            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height

            val horizontalScale = usableWidth.toFloat() / mraidWidth.toFloat()
            val verticalScale = usableHeight.toFloat() / mraidHeight.toFloat()

            var scale = horizontalScale

            val isLegacyMraid = mraidWidth <= mraidHeight
            val isUnboundedHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED

            // With a bounded height, portrait ads fit the height; landscape ads fit the width
            // unless that would exceed the available height.
            if (!isUnboundedHeight) {
                // For a 300x250 ad in 600x200 usable space, horizontalScale is 2 and verticalScale
                // is 0.8; since 300 > 250 the ad is not legacy, and 200 is not above 500, so 0.8
                // is chosen.
                scale = if (isLegacyMraid || !(usableHeight.toFloat() > mraidHeight * horizontalScale)) {
                    verticalScale
                } else {
                    horizontalScale
                }
            }

            // never scale video upwards
            scale = min(scale, 1f)

            // The view keeps its unscaled size for measuring; scaling about the default center
            // pivot shrinks only how it is drawn.
            mraidView.scaleX = scale
            mraidView.scaleY = scale

            this.mraidWidth = (mraidWidth * scale).toInt()
            this.mraidHeight = (mraidHeight * scale).toInt()

            // Moves the scaled content back to the view's top-left corner: in the example the
            // 240x200 result gives translations of -30 and -25.
            mraidView.translationX = (this.mraidWidth - mraidWidth) / 2f
            mraidView.translationY = (this.mraidHeight - mraidHeight) / 2f
            mraidView.measure(MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
            // Height follows the scaled ad, 200 plus vertical padding in the example, while width
            // always takes the full spec size.
            height = this.mraidHeight + paddingTop + paddingBottom
        }
        setMeasuredDimension(widthSize, height)
    }

    fun setAd(content: FeedItem?) {
        // Binding happens once per view; later calls, even with different content, change nothing.
        if (adBound) {
            return
        }

        if (content == null) {
            return
        }

        contentItem = content
        val size = content.size
        // Without a size the layout params keep their inflated values and isTinyAd stays false.
        if (size != null) {
            isTinyAd = size.width == 1 && size.height == 1
            val layoutParams = mraidView.layoutParams
            // Sizes arrive in dp and are converted to pixels here; onMeasure reads them back from
            // these layout params.
            layoutParams.width = DimensionUtils.dpToPx(size.width, getActivity())
            layoutParams.height = DimensionUtils.dpToPx(size.height, getActivity())
        }

        // tiny ads fill the container without padding
        if (isTinyAd) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.userAgentFormatter = ::formatFlipboardAndroidUserAgent
        mraidView.setSupportedFeatures(listOf(
                MraidView.Feature.TEL,
                MraidView.Feature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackClick()
            AdManager2.handleAdClick(getActivity(), null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            getActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            getActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()
            // Builds a minimal video FeedItem from the URL alone, using it as both id and source,
            // so AdLauncher can open it.
            val feedItem = FeedItem()
            feedItem.id = url
            feedItem.sourceURL = url
            feedItem.type = "video"
            feedItem.dateCreated = System.currentTimeMillis()
            AdLauncher.openItem(getActivity(), feedItem, "layout")
        }
        // A single listener instance is kept so the expanded and closed callbacks add and remove
        // the same object.
        val backPressListener = FlipboardActivity.BackPressListener { handleBackPressed() }
        mraidView.setMraidViewLoaded {
            val flintAd = contentItem.flintAd
            if (flintAd != null) {
                // Only preembedded ads get a WebViewAdSession, built on the ad's WebView through
                // runOnUiThread.
                if (flintAd.opensdk_preembedded) {
                    FlipboardManager.instance.runOnUiThread {
                        impressionListener = WebViewAdSession.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            val tapToExpand = contentItem.metricValues?.tap_to_expand
            AdManager2.logAdMetricDefault(tapToExpand, contentItem.flintAd, true, true)
            getActivity().addBackPressListener(backPressListener)
        }
        mraidView.setMraidViewClosed {
            val collapse = contentItem.metricValues?.collapse
            AdManager2.logAdMetricDefault(collapse, contentItem.flintAd, true, true)
            getActivity().removeBackPressListener(backPressListener)
        }
        val isPreembedded = contentItem.flintAd?.opensdk_preembedded ?: false
        // A missing script loads as an empty string.
        mraidView.load(contentItem.script ?: "", isPreembedded)
        adBound = true
    }

    fun pause() {
        // Passes the pause through to the MRAID view; nothing in this class resumes it.
        mraidView.pause()
    }
}
