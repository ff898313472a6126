/*
 * Extension accessors that read fields of feed item models (content items, native ads, section
 * feed items, grid list items and ad metrics) under fixed call names, each a direct property read
 * with no conversion. RoutedItemOpener opens a wrapped item by casting the item it refers to into
 * a content item and handing it, with the caller's section, ad pacing count and navigation data,
 * to openItemDirectly.
 */
package flipboard.gui.section

import android.view.View
import app.feed.item.ContentItem
import app.feed.item.GridListItem
import app.feed.item.NativeAdItem
import app.feed.item.SectionFeedItem
import app.feed.item.WrappedFeedListItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/* The item model's fields under the call forms the item opener (SectionItemOpenerKt) reads. */

internal fun ContentItem<*>.itemId(): String = id

/**
 * Returns the legacy model typed as the item's type parameter, so a ContentItem<FeedItem> yields a
 * FeedItem without a cast.
 */
internal fun <T> ContentItem<T>.feedItem(): T = legacyItem

internal fun ContentItem<*>.sectionLink(): ValidSectionLink? = sectionLink

/** The ad object behind a native ad item. */
internal fun NativeAdItem<*, *>.rawAd(): Any? = flintAd

/**
 * Reads the same clickValue as adLandingPageLink below.
 */
internal fun NativeAdItem<*, *>.clickUrl(): String? = clickValue

internal fun NativeAdItem<*, *>.clickTrackingUrls(): List<String> = clickTrackingUrls

/** Where a deep-link ad sends the user: its click value. */
internal fun NativeAdItem<*, *>.adLandingPageLink(): String? = clickValue

/** The content item the ad wraps. */
internal fun NativeAdItem<*, *>.unbox(): ContentItem<*> = item

internal val SectionFeedItem<*>.validSectionLink: ValidSectionLink get() = linkedSection

internal fun GridListItem<*>.adMetrics(): AdMetricValues? = adMetricValues

/** The metric of a full-screen ad that is opened: its tap-to-expand URL. */
internal fun AdMetricValues.url(): String? = tap_to_expand

/**
 * Opens a wrapped ("activity") item as the item it refers to, while [enabled].
 */
object RoutedItemOpener {
    @JvmStatic
    var enabled = true

    /**
     * Reports the flag only; open does not read it.
     */
    fun isEnabled() = enabled

    fun open(
        item: WrappedFeedListItem<*>,
        section: Section,
        pagesSinceLastAd: Int,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        // The cast checks only that refersTo is a ContentItem; its type argument is not checked at
        // run time.
        @Suppress("UNCHECKED_CAST")
        openItemDirectly(
            item.refersTo as ContentItem<FeedItem>,
            section,
            pagesSinceLastAd,
            null,
            activity,
            wasPreselected,
            viewToAnimateFrom,
            navFrom,
            filter = filter
        )
    }
}
