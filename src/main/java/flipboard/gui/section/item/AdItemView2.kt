/*
 * Shows one ad in a section feed: its script is loaded into an MraidView, its native requests
 * (open browser, dial, send SMS, play video) are wired to click tracking and activity launches,
 * and the ad is scaled to fit the row. bind runs once per view; it stores the item, sizes the
 * MraidView from the item's size and registers every callback. Expanding the ad adds a back-press
 * listener and closing removes it. onMeasure computes a scale and the scaled content box, which
 * onLayout then centers, so measure must run before layout. Press callbacks from PressTracker log
 * an impression and drive the web view impression tracker, which detach releases.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.util.DimensionUtils
import app.util.getResourceColor
import app.util.toPixels
import app.util.getThemeData
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ih.WebViewImpressionTracker
import app.feed.AdLauncher
import app.feed.PressTracker
import app.feed.ShareHelper
import app.feed.getActivity
import app.R.attr as AttrRes
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import kotlin.math.min

class AdItemView2(context: Context) : MarginViewGroup(context), SectionItemView, PressTracker.Listener {

    private lateinit var contentItem: FeedItem
    /**
     * Read once at construction; when false the report icon is never added as a child.
     */
    private val iconEnabled = AdHelper.isAdReportButtonEnabled()
    /**
     * Scaled ad size computed in onMeasure; onLayout uses it to center the ad.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    private var lightBackground = false
    /**
     * Once set, later bind calls return at once, so the view keeps its first item.
     */
    private var bound = false

    var onMraidViewLoaded: (() -> Unit)? = null

    private val iconView = ImageView(context)
    private val itemSpaceOverflow by ViewBindings.lazyDimensionPixelSize(this, DimenRes.section_item_space)

    private var tracker: WebViewImpressionTracker? = null
    /**
     * True when the item's size is 1x1. onMeasure then gives the ad all the space unscaled, and
     * bind drops the padding.
     */
    private var isPixelAd = false
    private val visibilityHelper = PressTracker(this)

    init {
        View.inflate(context, LayoutRes.section_ad_item_view, this)
        // Adds section_item_space above and below; bind resets it to zero for pixel ads.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
        if (iconEnabled) {
            iconView.setImageResource(DrawableRes.icon_ad_report)
            iconView.layoutParams = ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val padding = resources.getDimensionPixelSize(DimenRes.section_item_padding)
            iconView.setPadding(padding, padding, padding, padding)
            addView(iconView)
        }
        iconView.visibility = if (iconEnabled) View.VISIBLE else View.GONE
    }

    private fun trackClick() {
        // Shared by all four native feature callbacks, so every ad-initiated action is reported
        // before the launch.
        AdManager2.onCustomAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", false)
    }

    private val mraidView: MraidView by ViewBindings.bindView(this, IdRes.ad)

    override fun getItem(): FeedItem? = this.contentItem

    override fun setPosition(position: Int) = false

    override fun getView() = this

    /**
     * PressTracker turns press changes into onPressed/onReleased callbacks; the pressed flag is
     * returned unchanged.
     */
    override fun setActive(pressed: Boolean): Boolean {
        visibilityHelper.onPressedChanged(pressed)
        return pressed
    }

    override fun onReleased(millis: Long) {
    }

    override fun bind(service: Section?, section: Section?, item: FeedItem?) {
        if (bound) return
        if (item == null) return
        contentItem = item
        // The background is read only here, so setLightBackground must be called before the first
        // bind to change it.
        if (lightBackground) {
            setBackgroundColor(context.getThemeData(AttrRes.item_background))
        }
        item.size?.apply {
            // Size values are converted to pixels and set on the MraidView's layout params;
            // onMeasure reads those params as the unscaled ad size.
            isPixelAd = (width == 1) && (height == 1)
            val lp = mraidView.layoutParams
            lp.width = DimensionUtils.toPixels(width, getActivity())
            lp.height = DimensionUtils.toPixels(height, getActivity())
        }

        if (isPixelAd) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter {
            ShareHelper.buildUserAgent(it)
        }
        mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser {
            trackClick()
            getActivity().run {
                AdManager2.handleAdClick(this, section, contentItem.flintAd, it)
            }
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            Intent(Intent.ACTION_DIAL, Uri.parse(url)).apply {
                getActivity().startActivity(this)
            }
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            Intent(Intent.ACTION_SENDTO, Uri.parse(url)).apply {
                getActivity().startActivity(this)
            }
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()
            FeedItem().apply {
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
                AdLauncher.openItem(getActivity(), this, "layout")
            }
        }
        // One instance per bind, so the listener removed on close is the same object that was
        // added on expand.
        val backPressListener = FlipboardActivity.BackPressListener { handleBackPress(this) }
        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    // The tracker is created on the UI thread, and only for pre-embedded ads.
                    FlipboardManager.instance.runOnUiThread {
                        tracker = WebViewImpressionTracker.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdManager2.logAdMetricDefault(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
            getActivity().addBackPressListener(backPressListener)
        }
        mraidView.setMraidViewClosed {
            AdManager2.logAdMetricDefault(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
            getActivity().removeBackPressListener(backPressListener)
        }
        // A missing script is loaded as an empty one.
        mraidView.loadScript(item.script ?: "", item.flintAd?.opensdk_preembedded ?: false)

        bound = true

        // The icon tint follows the background flag: gray on light backgrounds, translucent white
        // otherwise.
        iconView.imageTintList = ColorStateList.valueOf(context.getResourceColor(if (lightBackground) ColorRes.gray_medium else ColorRes.white_alpha_60))
        iconView.setOnClickListener { onIconClicked(this, section, item, it) }
    }

    override fun isSticky() = false

    /**
     * The tracker is started on every press. If the ad's impression flag is already set, it
     * returns and leaves the tracker running; otherwise it logs the impression and then stops the
     * tracker.
     */
    override fun onPressed() {
        contentItem.flintAd?.also { flintAd ->
            tracker?.start()
            if (flintAd.impressionLogged) {
                return
            }
            AdManager2.logImpression(flintAd.impressionValue, AdManager2.AdEvent2.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, this)
            tracker?.stop()
        }
    }

    override fun onDetachedFromWindow() {
        // The tracker is released only when the impression flag is set; otherwise it is kept for a
        // later attach.
        if (contentItem.flintAd?.impressionLogged == true) {
            tracker?.release()
            tracker = null
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(isChanged: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftSpace = paddingLeft
        val topSpace = paddingTop
        val bottomSpace = b - t - paddingBottom
        val rightSpace = r - l - paddingRight

        // Centers the scaled box in the padded area, e.g. width 1080, no padding, contentWidth 300
        // gives x = (1080 - 300) / 2 = 390.
        val x = leftSpace + (rightSpace - leftSpace - contentWidth) / 2
        val y = topSpace + (bottomSpace - topSpace - contentHeight) / 2
        MarginViewGroup.run {
            layoutTopAligned(mraidView, y, x, rightSpace, Gravity.START)
            // The report icon sits at the bottom-end corner, inside the bottom padding.
            layoutBottomAligned(iconView, bottomSpace, leftSpace, rightSpace, Gravity.END)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidthSpace = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeightSpace = MeasureSpec.getSize(heightMeasureSpec)
        if (isPixelAd) {
            // Pixel ads take the full spec size, with no scale or translation.
            contentWidth = maxWidthSpace
            contentHeight = maxHeightSpace
            mraidView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY))
        } else {
            val widthSpace = maxWidthSpace - paddingLeft - paddingRight
            val heightSpace = maxHeightSpace - paddingTop - paddingBottom
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height

            // Example: a 1200x600 ad with widthSpace 1000 and heightSpace 800 gives scaleToFit
            // 0.833. Since 800 > 600 * 0.833 = 500, the ad scales to 1000x500.
            val scaleToFit = widthSpace.toFloat() / adWidth.toFloat()

            // Wide ads are fitted to the width while there is room below; otherwise the ad is fitted to the tighter of width and height
            val scaleToCover = if (adWidth > adHeight && heightSpace > adHeight * scaleToFit) {
                scaleToFit
            } else {
                min(scaleToFit, heightSpace.toFloat() / adHeight.toFloat())
            }

            // Ads are only shrunk, never enlarged; a 300x250 ad in a 1000x400 space stays at scale
            // 1.
            val scale = min(1f, scaleToCover)
            mraidView.scaleX = scale
            mraidView.scaleY = scale

            contentWidth = (adWidth.toFloat() * scale).toInt()
            contentHeight = (adHeight.toFloat() * scale).toInt()

            // Scaling keeps the default center pivot, so shifting by half the size difference
            // moves the image back to the layout origin: (1000 - 1200) / 2 = -100.
            mraidView.translationX = (contentWidth - adWidth).toFloat() / 2
            mraidView.translationY = (contentHeight - adHeight).toFloat() / 2

            // The ad is measured at its unscaled size; only its drawing is scaled.
            mraidView.measure(MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY))
        }
        measureChildSimple(iconView, widthMeasureSpec, heightMeasureSpec)
        // The view always takes the full size of both specs, in either branch.
        setMeasuredDimension(maxWidthSpace, maxHeightSpace)
    }

    companion object {

        private fun handleBackPress(v: AdItemView2): Boolean {
            v.mraidView.onBackPressed()
            // Returning true consumes the back press, so the activity does not act on it while the
            // ad is expanded.
            return true
        }

        private fun onIconClicked(itemView: AdItemView2, section: Section?, item: FeedItem, view: View) {
            AdHelper.showReportDialog(itemView.getActivity(), section, item, itemView)
        }
    }

    /**
     * Updates the icon tint at once; the background changes only on a bind that has not yet
     * happened.
     */
    fun setLightBackground(lightBackground: Boolean) {
        iconView.imageTintList = ColorStateList.valueOf(context.getResourceColor(if (lightBackground) ColorRes.gray_medium else ColorRes.white_alpha_60))
        this.lightBackground = lightBackground
    }

    fun destroyMraidView() {
        mraidView.destroy()
    }
}
