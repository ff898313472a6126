/*
 * Hosts one Google Ad Manager banner view as a feed tile and centers it inside the tile, with an
 * optional report badge in the bottom-right corner. The ad is sized from its ad size, or, when
 * full bleed, from the space the parent offers. The caller must assign publisherAdView before bind
 * or any measure, because bind adds it as a child and onMeasure reads its ad size. After bind,
 * setActive pauses or resumes the ad and forwards the active state to a PressTracker, whose
 * onPressed and onReleased callbacks log the impression and the viewed duration.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import app.util.DimensionUtils
import app.util.getColorCompat
import app.util.isInDarkTheme
import flipboard.activities.FlipboardActivity
import flipboard.gui.AbstractAdContainer
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.PressTracker
import app.R
import android.view.View.MeasureSpec

class AdTileView(context: Context) : AbstractAdContainer(context), SectionItemView, PressTracker.Listener {
    /**
     * Set at the end of the first bind with a non-null item; later bind calls return at once, so
     * the ad view is never added twice.
     */
    private var bound = false

    /**
     * Must be assigned before bind, onMeasure, onLayout or setActive run; reading it earlier
     * throws because it is lateinit.
     */
    lateinit var publisherAdView: AdManagerAdView
    /**
     * Assigned in bind; getItem, onPressed and onReleased throw if they run before a bind with a
     * non-null item.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Overwritten from the item in bind; when true the ad takes the full measure spec size and
     * isSticky reports true.
     */
    var fullBleed = false
    var fromBriefing = false

    private val badgeView: ImageView = ImageView(context)
    /**
     * Read once at construction, so a later change to the setting does not affect an existing
     * tile.
     */
    private val badgeEnabled = AdHelper.isAdReportButtonEnabled()

    init {
        val badgePadding = resources.getDimensionPixelSize(R.dimen.ad_badge_padding)

        val activity = FlipboardManager.instance.getActivity()
        // The tint follows the theme of the current activity at construction; with no activity the
        // light tint is used.
        val colorRes = if (activity?.isInDarkTheme() == true) R.color.ad_badge_tint_dark else R.color.ad_badge_tint_light

        // The badge is only added as a child when enabled; onAttachedToWindow still decides its
        // visibility on each attach.
        if (badgeEnabled) {
            badgeView.setImageResource(R.drawable.ad_badge_icon)
            badgeView.layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            badgeView.setPadding(badgePadding, badgePadding, badgePadding, badgePadding)
            badgeView.imageTintList = ColorStateList.valueOf(context.getColorCompat(colorRes))
            addView(badgeView)
        }
    }

    /**
     * Opens the report dialog only when the tile's parent has a context of the host activity type;
     * a detached tile does nothing.
     */
    private fun showItemMenu(adTileView: AdTileView, section: Section?, item: FeedItem, view: View) {
        (adTileView.parent as? View)?.context?.let { context ->
            if (context is FlipboardActivity) {
                AdHelper.showReportDialog(context, section, item, adTileView)
            }
        }
    }

    /**
     * Cached pixel size from the last onMeasure; it starts at zero, so the first measure with a
     * non-zero size always counts as a change.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * When true, attaching to a window hides the tile; only setActive(true) makes it visible again
     * here.
     */
    var flipping = false

    /* ItemView methods */

    override fun setPosition(offset: Int): Boolean {
        // Offset changes are ignored and false is always returned.
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        // Reports the active state to the tracker, which has this view registered as its listener.
        visibilityHelper.onPressedChanged(active)
        if (active) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return active
    }

    /**
     * Initialized after the init block, which is safe only because just setActive reads it, and
     * that runs after construction.
     */
    private val visibilityHelper = PressTracker(this)

    override fun onReleased(durationMillis: Long) {
        // Logs only when the item carries a viewed metric value; the duration comes from the
        // tracker.
        feedItem.adMetricValues?.viewed?.let {
            AdManager2.logAdMetricWithValue(it, durationMillis, null, null, fromBriefing)
        }
    }

    override fun bind(section: Section?, parentSection: Section?, item: FeedItem?) {
        if (bound) return
        // A null item leaves the tile unbound, so a later bind with an item still proceeds.
        if (item == null) return

        feedItem = item
        fullBleed = item.isMraidFullBleed

        val rsc = resources
        val adMargin = rsc.getDimensionPixelSize(R.dimen.ad_vertical_margin)
        // The height is the ad size's dp height converted to pixels; with no ad size it is 0.
        val adViewHeight = publisherAdView.adSize?.height?.toFloat() ?: 0f
        val adViewHeightPx = DimensionUtils.dpToPx(adViewHeight.toFloat(), context)
        val params = MarginLayoutParams(LayoutParams.WRAP_CONTENT, adViewHeightPx)
        // Keeps the default side margins and sets top and bottom to ad_vertical_margin.
        params.setMargins(params.leftMargin, adMargin, params.rightMargin, adMargin)
        publisherAdView.layoutParams = params
        addView(publisherAdView)

        badgeView.setOnClickListener { view -> showItemMenu(this, parentSection, item, view) }

        bound = true
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): AdTileView {
        return this
    }

    override fun onPressed() {
        // Logs an impression only for items that have a flintAd.
        feedItem.flintAd?.let {
            AdManager2.logImpression(it.impressionValue, AdManager2.AdEvent2.IMPRESSION, it.impression_tracking_urls, fromBriefing, it, null)
        }
    }

    override fun isSticky(): Boolean {
        return fullBleed
    }

    override fun onAttachedToWindow() {
        if (flipping) visibility = View.GONE
        val activity = (parent as? View)?.context as? FlipboardActivity
        // Rechecked on every attach: the badge shows only if enabled and the parent's context is
        // the host activity type.
        badgeView.visibility = if (badgeEnabled && activity != null) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        // w and h are the right and bottom content edges relative to this view, not content sizes.
        // Example: l=0, r=400, no padding and an ad 300 px wide give adXOffset (400-0-300)/2 = 50.
        val w = r - l - paddingRight
        val h = b - t - paddingBottom

        // center ad in the tile horizontally and vertically
        val adXOffset = (w - paddingLeft - AbstractAdContainer.measureWidth(publisherAdView)) / 2
        // Example: t=0, b=300, top and bottom padding 10 and an ad 250 px high give h=290 and
        // adYOffset = 10 + (290-10-250)/2 = 25.
        val adYOffset = paddingTop + (h - paddingTop - AbstractAdContainer.measureHeight(publisherAdView)) / 2
        AbstractAdContainer.layoutTopAligned(publisherAdView, adYOffset, adXOffset, w, Gravity.START)

        // badge is in the bottom right corner
        AbstractAdContainer.layoutBottomAligned(badgeView, h, paddingLeft, w, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val adSize = publisherAdView.adSize
        val adPlaceholderWidth = adSize?.width?.toFloat() ?: 0f
        val adPlaceholderHeight = adSize?.height?.toFloat() ?: 0f

        // Full bleed takes the parent's offered size; otherwise the ad size in dp is converted to
        // pixels, and a missing ad size gives 0.
        val adWidth = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec) else DimensionUtils.dpToPx(adPlaceholderWidth, context)
        val adHeight = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec) else DimensionUtils.dpToPx(adPlaceholderHeight, context)

        // update the ad size when the measured size changes
        if (adWidth != lastWidth || adHeight != lastHeight) {
            lastWidth = adWidth
            lastHeight = adHeight

            // Only full-bleed ads get a new AdSize, built from the pixel size converted back to
            // dp; comparing with the cache keeps setAdSizes from running on every measure pass.
            if (fullBleed) {
                val newSize = AdSize(DimensionUtils.pxToDp(lastWidth, context), DimensionUtils.pxToDp(lastHeight, context))
                publisherAdView.setAdSizes(newSize)
            }
        }

        // publisherAdView is measured at exactly the computed ad size
        val adViewWidthSpec = MeasureSpec.makeMeasureSpec(lastWidth, MeasureSpec.EXACTLY)
        val adViewHeightSpec = MeasureSpec.makeMeasureSpec(lastHeight, MeasureSpec.EXACTLY)
        publisherAdView.measure(adViewWidthSpec, adViewHeightSpec)

        // An UNSPECIFIED height wraps the ad plus vertical padding; any other mode uses the
        // offered size, and the width is always the offered width.
        val heightSize = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            paddingTop + AbstractAdContainer.measureHeight(publisherAdView) + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        // badge view gets the tile's own width and height specs
        measureChildSimple(badgeView, widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightSize)
    }

    fun destroyAdView() {
        // Nothing in this class calls this, so the owner decides when the ad view is destroyed.
        publisherAdView.destroy()
    }
}
