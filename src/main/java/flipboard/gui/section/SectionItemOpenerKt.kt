/*
 * Routes a tapped feed item to the screen that fits its type, and logs ad clicks and ad metrics
 * along the way. openItem sends routed items to their own opener and all others to
 * openItemDirectly. openItemDirectly first unwraps an ad item, then takes the first branch of a
 * when that matches the unwrapped item's type, the device and the settings. Several branches end
 * in launchItemIntent, either directly or through openItemActivity. launchItemIntent adds extras,
 * makes sure the section holds the item, starts the item activity and then logs full-ad metrics.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.viewModels
import content.AdItem
import content.AlbumItem
import content.Collection
import content.CommentAd
import app.feed.item.ContentItem
import app.feed.item.PostItem
import content.Hosted
import content.RoutedItem
import content.TopicDescription
import content.TrackedItem
import content.WithFullAd
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R
import tracking.UsageTracker
import app.feed.ItemNavigator
import util.Navigator
import app.feed.SocialHelper

/**
 * pagesSinceLastAd, wasPreselected and viewToAnimateFrom reach whichever opener runs, but
 * positionInRoundUpCarousel, openSocialCard and isItemPromoted are used only on the direct path.
 */
fun openItem(
    item: ContentItem<FeedItem>,
    section: Section,
    pagesSinceLastAd: Int,
    positionInRoundUpCarousel: Int? = null,
    activity: FlipboardActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean = false,
    isItemPromoted: Boolean = false,
    filter: UsageEvent.Filter? = null,
) {
    // Routed items are handed to their own opener while it is enabled
    if (item is RoutedItem && RoutedItemOpener.isEnabled()) {
        RoutedItemOpener.open(item, section, pagesSinceLastAd, activity, wasPreselected, viewToAnimateFrom, navFrom, filter)
        return
    }
    openItemDirectly(
        item,
        section,
        pagesSinceLastAd,
        positionInRoundUpCarousel,
        activity,
        wasPreselected,
        viewToAnimateFrom,
        navFrom,
        openSocialCard,
        isItemPromoted,
        filter
    )
}

/**
 * Skips the routed-item check made in openItem. The when below takes only the first branch that
 * matches, so moving a branch changes which screen an item gets.
 */
internal fun openItemDirectly(
    item: ContentItem<FeedItem>,
    section: Section,
    pagesSinceLastAd: Int,
    positionInRoundUpCarousel: Int? = null,
    activity: FlipboardActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean = false,
    isItemPromoted: Boolean = false,
    filter: UsageEvent.Filter? = null,
) {
    // The branch is chosen on unboxedItem, but most branches still pass the original item, or its
    // feed item and id, onward. The two differ only for an ad item whose raw ad is an Ad.
    var unboxedItem: ContentItem<*> = item
    // Stays null for non-ad items and for ad items whose raw ad is not an Ad; the launch path then
    // logs ad metrics with a null ad.
    var ad: Ad? = null
    if (item is AdItem) {
        val rawAd = item.rawAd()
        if (rawAd is Ad) {
            ad = rawAd
            // The click is logged before either outcome below, so both deeplink ads and in-app ads
            // record it.
            AdManager2.logAdClick(
                item.clickUrl(),
                item.clickTrackingUrls(),
                rawAd,
                false
            )
            // Deeplink-click ads open their landing page with an ACTION_VIEW intent and skip the
            // item routing entirely.
            if (rawAd.deeplink_clicks) {
                val openExternalLinkIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(item.adLandingPageLink()))
                activity.startActivity(openExternalLinkIntent)
                return
            }
            // Only here is the ad's wrapped content exposed to the type checks. If the raw ad is
            // not an Ad, the AdItem itself is matched below.
            unboxedItem = item.unbox()
        }
    }
    when {
        unboxedItem is TopicDescription -> Unit // Do nothing.

        unboxedItem is Hosted -> {
            // Example: a navFrom of "layout" is reported as "section_item", and any other value,
            // such as "search", passes through unchanged.
            val target = if (navFrom == "layout") "section_item" else navFrom
            // The referral from the ad, if there is one, and from this section is stamped on the
            // section before it launches.
            val loader = SectionLauncher.fromValidLink(
                unboxedItem.validSectionLink,
                ad,
                section,
            )
            loader.launch(activity, target, section.remoteId, unboxedItem.itemId(), filter = filter)
        }

        unboxedItem is AlbumItem -> {
            SocialHelper.openItemDetail(item.feedItem(), activity, "item-album")
        }

        unboxedItem is CommentAd -> {
            // The view model is scoped to the activity, so comment actions share one instance with
            // everything else in that activity.
            val vm : FeedActionsViewModel by activity.viewModels()
            vm.handleCommentAction(
                context = SectionNavigation(
                    activity,
                    section,
                    "layout_item",
                    filter = filter
                ),
                info = SectionInputRequest.ItemRequest(
                    item.feedItem()
                )
            )
        }

        // With the Labs switch on and a custom tabs session bound, an article opens in a custom tab
        // (without a session its fallback, which opens the item again, takes the branches below).
        unboxedItem is PostItem<*> && ArticleShareHelper.isUseCustomTabsEnabled() && activity.customTabsSession != null -> {
            // The cast to PostItem<FeedItem> is not checked for its type argument at runtime.
            @Suppress("UNCHECKED_CAST")
            ArticleShareHelper.openInCustomTab(unboxedItem as PostItem<FeedItem>, section, pagesSinceLastAd, activity, wasPreselected, viewToAnimateFrom, navFrom, filter)
        }

        // On a tablet, every item not matched above that is not a Collection opens here. The
        // TrackedItem and fallback branches below therefore run only off tablets. This path adds
        // neither the wasPreselected extras nor the click tracking that those branches add.
        FlipboardManager.instance.isTablet &&
            unboxedItem !is Collection -> {

            val intent = Navigator.createItemIntent(activity = activity,
                itemId = item.itemId(),
                sectionId = section.remoteId,
                navFrom = navFrom,
                isSocialCard = openSocialCard,
                usageFilter = filter
            )
            launchItemIntent(intent, item, ad, section, pagesSinceLastAd, positionInRoundUpCarousel, activity, viewToAnimateFrom, isItemPromoted)
        }

        unboxedItem is Collection -> {
            // moreVideosSectionId comes from the item's section link unless the section shows a
            // video icon. When meta.videoIcon is true, null is passed even if the item has a link.
            ItemNavigator.startVideo(
                context = activity,
                originSectionId = section.remoteId,
                moreVideosSectionId = item.sectionLink()?.takeIf { !section.meta.videoIcon }?.sectionId,
                feedItemId = item.feedItem().idString,
                videoItem = item.feedItem(),
                videoUrl = item.feedItem().videoUrl,
                navFrom = navFrom,
                logUsage = true,
                singleTop = false,
                filter = filter
            )
        }

        unboxedItem is TrackedItem -> {
            // The click is tracked before the activity starts; the third argument is fixed at 0.
            UsageTracker.trackItemClick(section, item.feedItem(), 0)
            openItemActivity(
                flipboardActivity = activity,
                section = section,
                item = item,
                flintAd = ad,
                pagesSinceLastAd = pagesSinceLastAd,
                positionInRoundUpCarousel = positionInRoundUpCarousel,
                wasPreselected = wasPreselected,
                viewToAnimateFrom = viewToAnimateFrom,
                navFrom = navFrom,
                openSocialCard = openSocialCard,
                isItemPromoted = isItemPromoted,
                filter = filter
            )
        }

        else -> openItemActivity(
            flipboardActivity = activity,
            section = section,
            item = item,
            flintAd = ad,
            pagesSinceLastAd = pagesSinceLastAd,
            positionInRoundUpCarousel = positionInRoundUpCarousel,
            wasPreselected = wasPreselected,
            viewToAnimateFrom = viewToAnimateFrom,
            navFrom = navFrom,
            openSocialCard = openSocialCard,
            isItemPromoted = isItemPromoted,
            filter = filter
        )
    }
}

/**
 * Differs from the tablet branch of openItemDirectly only in the two extras it adds when
 * wasPreselected is true.
 */
private fun openItemActivity(
    flipboardActivity: FlipboardActivity,
    section: Section,
    item: ContentItem<FeedItem>,
    flintAd: Ad?,
    pagesSinceLastAd: Int,
    positionInRoundUpCarousel: Int?,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean,
    isItemPromoted: Boolean,
    filter: UsageEvent.Filter?
) {
    val intent = Navigator.createItemIntent(
        activity = flipboardActivity,
        itemId = item.itemId(),
        sectionId = section.remoteId,
        navFrom = navFrom,
        isSocialCard = openSocialCard,
        usageFilter = filter
    )
    if (wasPreselected) {
        // Passes this activity's launchedByFlipboard value along to the item screen.
        intent.putExtra("launched_by_flipboard_activity", flipboardActivity.launchedByFlipboard)
        intent.putExtra("opened_from_seneca", true)
    }
    launchItemIntent(
        intent,
        item,
        flintAd,
        section,
        pagesSinceLastAd,
        positionInRoundUpCarousel,
        flipboardActivity,
        viewToAnimateFrom,
        isItemPromoted
    )
}

/**
 * Final step shared by both item paths, in this order: intent extras, section membership, the
 * start call, then full-ad metric logging.
 */
private fun launchItemIntent(
    intent: Intent,
    item: ContentItem<FeedItem>,
    flintAd: Ad?,
    section: Section,
    pagesSinceLastAd: Int,
    positionInRoundUpCarousel: Int?,
    activity: FlipboardActivity,
    view: View?,
    isItemPromoted: Boolean
) {
    intent.putExtra("extra_item_promoted", isItemPromoted)
    // When the position is null the extra is left out rather than given a default, so it reads as
    // absent.
    positionInRoundUpCarousel?.let {
        intent.putExtra(
            "position_in_round_up_item_carousel",
            it
        )
    }
    // The feed item is added when the section has no item with its id, so the section handed to
    // the start call below holds it. If the item is already there, the section is left as it is.
    if (section.findItem(item.itemId()) == null) {
        section.addUniqueItems(listOf(item.feedItem()))
    }
    if (FlipboardManager.instance.isTablet && view != null) {
        // Scales up from the whole tapped view, starting at its top-left corner (0, 0) and
        // covering its width and height.
        val options = ActivityOptions.makeScaleUpAnimation(
            view, 0, 0, view.width, view.height
        )
        val sourceBundle = options.toBundle()
        Navigator.startItemActivityWithOptions(
            activity,
            item.feedItem(),
            section,
            intent,
            20034,
            sourceBundle
        )
        // Logged after the start call, and skipped when the item has no metrics or its metrics
        // have no url.
        if (item is WithFullAd) {
            item.adMetrics()?.url()?.let { url ->
                AdManager2.logAdMetricDefault(url, flintAd, true, false)
            }
        }
    } else {
        // On a phone, or without a source view, the start has no scale-up animation.
        Navigator.startItemActivity(activity, item.feedItem(), section, intent, 20034)
        if (item is WithFullAd) {
            // Must come right after the start call so that the fade-in replaces that start's
            // transition for full ads.
            activity.overridePendingTransition(R.anim.article_detail_fade_in, 0)
            item.adMetrics()?.url()?.let { url ->
                AdManager2.logAdMetricDefault(url, flintAd, true, false)
            }
        }
    }
}
