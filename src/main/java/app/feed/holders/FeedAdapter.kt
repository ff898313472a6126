/*
 * Turns loaded feed content into an ordered list of row models for a RecyclerView, places ads
 * between those rows, and spaces and paints dividers between them. Content enters through
 * addLoadedItem. In a home carousel it may buffer up to three items for a cover, and in a magazine
 * it holds a cover back until the next item arrives; flush releases whatever is held and appends
 * the actions footer. addItem adds leading headers before the first row, then addValidItem expands
 * grouped pages into rows, each appended through addWithDivider so that two full-page rows are
 * never adjacent. placeAd asks findAdInsertIndex for a paced slot past what the user has seen. Row
 * view types are ViewType ordinals, which onCreateViewHolder maps back to holders, and the inner
 * DividerDecoration reads the same items list by adapter position.
 */
package app.feed.holders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.Logger
import app.feed.SectionActions
import app.feed.item.ContentItem
import app.feed.item.ContentItem.ItemSize
import app.feed.item.SectionCoverItem
import app.feed.item.FeedItemPage
import app.feed.item.AuthorCore
import app.feed.item.SectionFeedItem
import app.feed.item.ItemCore
import quaravan.QuaraVanView.ParcelableHolder
import app.util.addToSet
import app.util.getThemeData as getThemeColor
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FloaterManager
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafety
import flipboard.gui.board.BrandSafetyResult
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.CarouselItemBinder
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdManager2.PlacedAd
import flipboard.service.Section

/**
 * The list width and height are passed to every row built by PackageItemFactory. The height minus
 * dividerHeight also gives the cover height for screen-sized ad and discovery holders.
 * isInHomeCarousel switches on cover buffering and suppresses section headers, cover rows and,
 * outside the dynamic today section, the share footer.
 */
class FeedAdapter(
        private val context: Context,
        private val layoutManager: LinearLayoutManager,
        private val adManager: AdManager,
        private val section: Section,
        private val parentSection: Section?,
        private val subsections: List<ValidSectionLink>?,
        private val subsectionsBarState: ParcelableHolder?,
        private val actionHandler: SectionActions,
        private val adEventHandler: SectionLayout.AdListener2,
        private val nglFeedConfig: NglFeedConfig?,
        private val isInHomeCarousel: Boolean,
        private val recyclerViewWidth: Int,
        private val recyclerViewHeight: Int,
        private val sectionViewUsageTracker: SectionViewUsageTracker,
) : RecyclerView.Adapter<ItemViewHolder>() {
    /**
     * Holds the view type table and the divider rule that callers apply to raw view type integers,
     * plus the shared logger.
     */
    companion object ViewTypes {
        private val DEFAULT_SIZE = ItemSize.Large
        /**
         * Read-only access to the Large default, so callers cannot replace it.
         */
        val defaultItemSize: ItemSize
            get() = DEFAULT_SIZE
        private val LOG = Logger.getOrCreate("curated package")

        /**
         * viewType must be an ordinal produced by getItemViewType; values()[viewType] throws for
         * any integer outside the enum's range. The when has no else branch, so adding a ViewType
         * constant forces a decision here. For example, ordinal 0 is DIVIDER, which yields false.
         */
        fun needsDivider(viewType: Int): Boolean = when (ViewType.values()[viewType]) {
            ViewType.FRANCHISE_CAROUSEL,
            ViewType.FRANCHISE_SINGLE,
            ViewType.FEED_HEADER_COMMUNITY,
            ViewType.FEED_HEADER_MAGAZINE,
            ViewType.FEED_HEADER_PACKAGE,
            ViewType.FEED_HEADER_PACKAGE_CONDENSED,
            ViewType.FEED_HEADER_PROFILE,
            ViewType.FEED_HEADER_TODAY,
            ViewType.FEED_HEADER_TOPIC,
            ViewType.FEED_ACTIONS,
            ViewType.ITEM_HOME_CAROUSEL_COVER,
            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE,
            ViewType.ITEM_INTRO,
            ViewType.ITEM_POST_FULL_PAGE,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_SECTION,
            ViewType.ITEM_SECTION_STORYBOARD,
            ViewType.ITEM_STATUS_COMPOSE,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION,
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM,
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.RECOMMENDED_MAGAZINES_CARD,
            ViewType.RECOMMENDED_TOPICS_CARD,
            ViewType.AD_MRAID,
            ViewType.AD_MRAID_FULL_PAGE,
            ViewType.AD_VAST,
            ViewType.AD_CONSTRUCTED_NATIVE,
            ViewType.AD_CONSTRUCTED_NATIVE_DFP,
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
            ViewType.AD_SHADOW,
            ViewType.SPONSOR_HEADER,
            ViewType.HIDDEN_ITEM,
            -> true
            // Placeholders for missing ads, dividers themselves, group headers and see-more
            // footers get no divider from this rule.
            ViewType.AD_NO_AD,
            ViewType.DIVIDER,
            ViewType.GROUP_HEADER,
            ViewType.SEE_MORE,
            -> false
        }

        /**
         * Constant order defines the integer view types: getItemViewType returns ordinal and
         * onCreateViewHolder and needsDivider index values() with it. Any new constant needs a
         * branch in needsDivider and a holder in onCreateViewHolder.
         */
        enum class ViewType {
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_STATUS_COMPOSE,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE,
        }
    }

    /**
     * Exposed through decoration so the RecyclerView can attach it; clear resets its remembered
     * positions together with the list.
     */
    private val dividerDecoration = DividerDecoration()
    /**
     * Row index of the first non-cover single item added, or -1 until one arrives; numbering of
     * the first ten items counts from here.
     */
    private var firstItemIndex = -1
    /**
     * Used as the spacing for rows outside a group, and subtracted from the list height to size
     * screen-filling holders.
     */
    val dividerHeight: Int = context.resources.getDimensionPixelSize(app.R.dimen.grid_width_quarter)
    /**
     * The only backing list of the adapter; every mutation must be followed by a notify call with
     * the same indices, or RecyclerView's cached positions go out of sync.
     */
    private val items = ArrayList<PackageItem>()
    /**
     * A magazine cover held back until the next item arrives, so the cover can learn whether that
     * item is its main item.
     */
    private var pendingCoverItem: SectionCoverItem<FeedItem>? = null
    /**
     * Home carousel buffer of up to three items waiting to become one carousel cover row.
     */
    private val pendingItems = ArrayList<ContentItem<FeedItem>>()
    /**
     * Passed to PackageItemFactory for every row created after it is set; set each time a held
     * cover is released and reset only by clear.
     */
    private var mainItemMatched = false
    /**
     * True until the home carousel buffer is resolved, either into a cover row or into separate
     * rows; clear sets it back to true.
     */
    private var isBuffering = true
    /**
     * A snapshot taken with toList, so later adapter changes do not show up in it.
     */
    val itemsCopy: List<PackageItem> get() = items.toList()
    val decoration: DividerDecoration
        get() = dividerDecoration

    /**
     * Appends the rows for one content item and returns how many it counted, which addItem uses
     * for notifyItemRangeInserted. Grouped pages expand into header, member and footer rows;
     * single items may get a number and a forced size. Rows added through addWithDivider always go
     * to items, whatever target is.
     */
    private fun addValidItem(target: MutableList<PackageItem>, item: ContentItem<FeedItem>): Int {
        var result = 0
        // A page that is not single becomes several rows; anything else, including single pages,
        // takes the one-row branch below.
        if (item is FeedItemPage && !item.isSingle) {
            val items = item.items
            val sectionItems = items.filterIsInstance<SectionFeedItem<FeedItem>>()
            when {
                // More than one section member with the "carousel" layout collapses the whole page
                // into one carousel row; no header, members or footer follow.
                sectionItems.size > 1 && item.layout == "carousel" -> {
                    target.add(FranchiseCarouselItem(item, sectionItems))
                    return 1
                }
                // Exactly one section member in the dynamic today section becomes a single
                // franchise row, also without header or footer.
                sectionItems.size == 1 && section.isDynamicToday -> {
                    target.add(FranchiseSingleItem(item, sectionItems.single()))
                    return 1
                }
            }

            // A non-blank group header adds its own row in front of the members.
            if (!item.groupHeader.isNullOrBlank()) {
                LOG.d { "[${section.displayTitle}] + ${target.size} (GroupHeader: ${item.groupHeader})" }
                target.add(GroupHeaderItem(item))
                result++
            }

            // itemNumber advances only when a member row is actually added. For example, members
            // A, muted B and C are numbered 1 and 2, with no gap.
            var itemNumber = 1
            val isNumbered = item.numbered
            for ((index, feedItem) in items.withIndex()) {
                val actualItem = feedItem.data
                // Muted members add no row and use no number.
                if (!section.isMuted(actualItem)) {
                    val s =
                        feedItem.size ?: item.size ?: when {
                            index == 0 -> ItemSize.Large
                            else -> ItemSize.Small
                        }
                    // createViewItem returns null for covers in a home carousel outside the today
                    // section, hence the type check before adding.
                    val packageItem = createViewItem(size = s, item = feedItem, groupItem = item, number = if (isNumbered) itemNumber else null)
                    if (packageItem is PackageItem) {
                        LOG.d { "[${section.displayTitle}] + ${target.size} (${packageItem.javaClass.simpleName}${if (packageItem is ContentPackageItem<*>) ": " + packageItem.contentItem().title else ""})" }
                        addWithDivider(packageItem)
                        result++
                        itemNumber++
                    }
                }
            }
            // A page footer adds a see-more row after all members.
            if (item.footer != null) {
                target.add(SeeMorePackageItem(item))
                result++
            }
        } else {
            // The first non-cover item fixes the numbering origin at the current row count, after
            // any sponsor header or cover rows.
            if (firstItemIndex == -1 && item !is SectionCoverItem<*>) {
                firstItemIndex = target.size
            }
            val isNumberedFeed: Boolean = nglFeedConfig?.numberFirst10Items == true
            // Only rows within ten positions of the origin qualify. Positions are counted in rows
            // of items, not in content items.
            val isCandidateItem = firstItemIndex != -1 && target.size < firstItemIndex + 10

            // Example: with the origin at 2 (a sponsor header and a cover before it), a row added
            // at position 2 gets 1, at 11 gets 10, and at 12 gets null.
            val number: Int? =
                if (isNumberedFeed && isCandidateItem) target.size + 1 - firstItemIndex else null

            // A numbered feed forces Large for the first ten and Small afterwards, ignoring the
            // item's own size; otherwise the item's size is used, or Undefined.
            val size: ItemSize =
                if (isNumberedFeed) {
                    if (isCandidateItem) {
                        ItemSize.Large
                    } else {
                        ItemSize.Small
                    }
                } else {
                    item.size ?: ItemSize.Undefined
                }

            val packageItem = createViewItem(size = size, item = item, number = number)
            if (packageItem is PackageItem) {
                LOG.d { "[${section.displayTitle}] + ${target.size} (${packageItem.javaClass.simpleName}${if (packageItem is ContentPackageItem<*>) ": " + packageItem.contentItem().title else ""})" }
                addWithDivider(packageItem)
                result++
            }
        }
        return result
    }

    /**
     * Adds at most one header and returns 1 or 0 for the caller's notify count. The private
     * profile case is checked first and wins. The topic test reads as isTopic || (isBoard &&
     * !isBoardWithoutRoot), because && binds tighter than ||.
     */
    private fun addSectionHeader(section: Section): Int {
        var added = 1

        when {
            section.hasPrivateProfileSidebar() -> {
                LOG.d { "[${section.displayTitle}] + ${items.size} (ProfileFeedHeader)" }
                addWithDivider(ProfileFeedHeaderItem())
            }
            section.isTopic || section.isBoard && !section.isBoardWithoutRoot -> {
                LOG.d { "[${section.displayTitle}] + ${items.size} (TopicFeedHeader)" }
                addWithDivider(TopicHeaderItem(parentSection, subsections))
            }
            section.isCommunity -> {
                LOG.d { "[${section.displayTitle}] + ${items.size} (CommunityFeedHeader)" }
                addWithDivider(CommunityFeedHeaderItem())
            }
            else -> added = 0
        }

        return added
    }

    /**
     * Adds a sponsor row and returns 1 only when the section's sponsored author has a non-blank
     * display name; otherwise returns 0. The icon stays null when the author has no image.
     */
    private fun addSponsorHeader(section: Section): Int = section.meta.sponsoredAuthor?.let { sponsor ->
        sponsor.authorDisplayName?.takeUnless { it.isNullOrBlank() }?.let { sponsorName ->
            LOG.d { "[${section.displayTitle}] + ${items.size} (SponsorHeader)" }
            addWithDivider(
                SponsorHeaderItem(
                    name = sponsorName,
                    icon = sponsor.authorImage?.let { image -> image.toValidImage() }
                )
            )
            1
        }
    } ?: 0

    /**
     * Appends the actions footer and notifies on its own, so callers must not count it again. The
     * dynamic today section always gets it; any other section gets it only outside the home
     * carousel and when sharing is allowed. flush calls this as its last step.
     */
    fun addPackageActions() {
        val size = items.size
        if (section.isDynamicToday || !isInHomeCarousel && section.meta.canShare) {
            addWithDivider(FeedActionsItem(section.isEdition))
            notifyItemInserted(size)
            LOG.d { "[${section.displayTitle}] + ${size} (PackageActions)" }
        }
    }

    /**
     * Adds every row that one content item produces at the end of items, then issues one range
     * notification starting at the old row count.
     */
    private fun addItem(contentItem: ContentItem<FeedItem>) {
        val itemCount = items.size

        var added = 0

        // A sponsor header can appear only in front of the very first row.
        if (itemCount == 0) {
            added += addSponsorHeader(section)
        }

        // The cover branch is taken only for a top-level section (no parent), only while the list
        // is empty, and only when either a feed config exists or the section is a magazine and
        // this item is not a cover itself. && binds tighter than ||.
        if (parentSection == null && (itemCount == 0 && nglFeedConfig != null || itemCount == 0 && section.isMagazine && contentItem !is SectionCoverItem<*>)) {
            // Each config override is null when the config or that field is missing, which lets
            // the ?: chains below fall back to the item or section values.
            val image = nglFeedConfig?.headerImageURL?.let { imageUrl -> ValidImage.create(null, null, imageUrl) }
            val authorLink = nglFeedConfig?.headerAuthorRemoteId?.let { remoteId -> ValidSectionLink(remoteId) }
            val authorAvatar = nglFeedConfig?.headerAuthorAvatarURL?.let { avatarUrl -> ValidImage.create(null, avatarUrl) }

            // An incoming cover is copied with the config values taking precedence field by field;
            // for any other item, a cover is synthesized from the section.
            val coverItem = when {
                contentItem is SectionCoverItem<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    contentItem as SectionCoverItem<FeedItem>

                    contentItem.copy(
                        image = image
                            ?: contentItem.image,
                        description = nglFeedConfig?.headerDescription
                            ?: contentItem.description,
                        author = contentItem.author.copy(
                            authorDisplayName = nglFeedConfig?.headerAuthorName
                                ?: contentItem.authorDisplayName,
                            authorSectionLink = authorLink
                                ?: contentItem.authorSectionLink,
                            authorImage = authorAvatar
                                ?: contentItem.authorImage,
                        ),
                    )
                }

                else -> {
                    // The synthesized author name prefers the config header name, then the
                    // section's author name.
                    val authorName = nglFeedConfig?.headerAuthorName
                        ?: section.authorName
                    // The placeholder FeedItem, of type "synthetic-section-cover", carries the
                    // author name as the cover's data.
                    FeedItem().apply {
                        type = "synthetic-section-cover"
                        authorDisplayName = authorName
                    }.let {
                        // The synthesized cover takes its identifier from section.remoteId and
                        // uses an empty title when the section has none. The description comes
                        // from the config, else from the section's table-of-contents entry. The
                        // author link comes from the config, else from the section's user id, else
                        // stays null.
                        SectionCoverItem(
                            ItemCore("synthetic-section-cover", null, it, null, false, null, null, "default", null, null, null, false),
                            section.remoteId,
                            section.displayTitle ?: "",
                            image,
                            null,
                            nglFeedConfig?.headerDescription
                                ?: section.tocSection.description,
                            AuthorCore(
                                authorDisplayName = authorName,
                                authorSectionLink = authorLink
                                    ?: section.userId?.let { uid ->
                                        ValidSectionLink(Section.FACTORY.userRemoteId(uid))
                                    },
                                authorImage = authorAvatar ?: section.meta.authorImage?.let { authorImage -> authorImage.toValidImage() },
                                authorUsername = section.meta.authorUsername
                            )
                        )
                    }
                }
            }

            // The cover is added first, and a non-cover item that triggered it follows directly,
            // so the cover is always row 0 or comes right after the sponsor header.
            added += addValidItem(items, coverItem)
            // A synthetic cover goes in front of the item itself
            if (contentItem !is SectionCoverItem<*>) added += addValidItem(items, contentItem)
        } else {
            // Outside the cover branch, the first row outside a home carousel gets a section
            // header, built from the parent section when there is one.
            if (itemCount == 0 && !isInHomeCarousel) added += addSectionHeader(parentSection ?: section)
            added += addValidItem(items, contentItem)
        }

        // Nothing is notified when no rows were counted, for example a home carousel cover that
        // createViewItem dropped.
        if (added > 0) {
            notifyItemRangeInserted(itemCount, added)
        }
    }

    /**
     * Always appends to items. When both the new row and the current last row are full-page, a
     * DividerItem goes between them; for example [A full] plus B full gives [A, Divider, B]. An
     * empty list or a non-full-page neighbour adds nothing extra.
     */
    private fun addWithDivider(item: PackageItem) {
        if (item.fullPage) {
            val lastItem = items.lastOrNull()
            if (lastItem != null && lastItem.fullPage) {
                // need one more divider!
                items.add(DividerItem())
            }
        }
        items.add(item)
    }

    /**
     * Picks the row type for a placed ad; the first matching branch wins, so order matters. The
     * order is invalid or no-ad, floatable video as a shadow, MRAID with a ready view, DFP native,
     * sponsored storyboard, native non-magazine, VAST, and else no-ad.
     */
    private fun createAdHolder(adHolder: PlacedAd): AdContentItem<PlacedAd> {
        val contentItem = adHolder.ad.item
        val floater = adHolder.floater
        // A shadow row is chosen only when a floater exists and the platform allows floating that
        // video kind; it comes before MRAID and native checks, so such an ad never gets a normal
        // row.
        return when {
            contentItem == null || !adHolder.ad.isValid || adHolder.ad.isNoAd -> {
                LOG.d { "[${section.displayTitle}] ad is 'no-ad' or invalid" }
                NoAdItem(adHolder)
            }
            // Create an AdShadowItem instead of the normal ad item explicitly
            floater != null && (contentItem.isVast && AdManager.canFloatVastAds() || adHolder.ad.isDfpVideoAd && AdManager.canFloatDfpVideoAds()) -> AdShadowItem(adHolder)
            (adHolder.ad.is300x250Mraid || adHolder.ad.is300x600Mraid) && adHolder.view != null
                    || contentItem.isMraidFullBleed && adHolder.view != null -> MraidAdItem(adHolder)
            // Native ads with a DFP unified native ad take the DFP row before the generic native
            // check below.
            contentItem.isNativeAd && contentItem.dfpUnifiedNativeAd != null -> DfpAdContentItem(adHolder)
            contentItem.isSponsoredStoryboard -> SponsoredStoryboardAdItem(adHolder)
            // Native ads whose sub_type is "magazine" skip this branch and, unless they are VAST,
            // end up as no-ad.
            contentItem.isNativeAd && adHolder.ad.sub_type != "magazine" -> NativeAdItem(adHolder)
            contentItem.isVast -> AdViewHolder(adHolder)
            else -> {
                LOG.d { "[${section.displayTitle}] unsupported ad (ad type: ${adHolder.ad.ad_type} / ${adHolder.ad.sub_type} | item type: ${contentItem.type} | content item type: ${contentItem.refersTo?.type})" }
                // The unsupported ad object itself is rewritten to ad_type "no-ad", so other
                // holders of this ad see the change, not just this row.
                adHolder.ad.ad_type = "no-ad"
                NoAdItem(adHolder)
            }
        }
    }

    /**
     * Returns null for cover items in a home carousel outside the dynamic today section. Every
     * other item is built by PackageItemFactory, using the current mainItemMatched and the list
     * dimensions.
     */
    private fun createViewItem(size: ItemSize, item: ContentItem<FeedItem>, groupItem: FeedItemPage<FeedItem>? = null, number: Int? = null): PackageItem? {
        val inHomeCarousel = isInHomeCarousel && !section.isDynamicToday
        val isCover = item is SectionCoverItem<*>
        // Outside the today tab, home carousels show no cover items
        return if (inHomeCarousel && isCover) null else PackageItemFactory.create(
            size, item, section, parentSection, nglFeedConfig, recyclerViewWidth, recyclerViewHeight, groupItem, number, mainItemMatched
        )
    }

    /**
     * Scans forward from the ad manager's last placed index (clamped to 0), summing sizeOf of each
     * row. Once the sum reaches the section's pacing minimum, the first brand-safety-aware row
     * whose following slot is not inside a group and lies past lastShownItemIndex gives the slot i
     * + 1; -1 means no slot. Example: with pacing 4, last placed 10, weight-1 rows and lastShown
     * 12, the count reaches 4 at row 13, and 14 > 12 returns 14.
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null): Int {
        // A null ad means a lookahead, as used by getSourceUrls and findBrandSafeAdSlot; it only
        // changes the log text and turns off the brand-safe-only filter.
        val action = if (ad == null) "Requesting Ad" else "Placing Ad"
        val lastPlacedAdIndex = adManager.lastPlacedIndex
        val adPacingMinimumItemCount = adManager.getAdPacing(section.remoteId)

        var itemCount = 0
        val startIndex = lastPlacedAdIndex.coerceAtLeast(0)
        for (i in startIndex until getItemCount()) {
            val feedItem = items[i]
            itemCount += sizeOf(feedItem)
            // Rows that are not brand-safety aware still add to the count but can never sit
            // directly above an ad.
            if (feedItem is BrandSafetyAware) {
                if (itemCount < adPacingMinimumItemCount) {
                    LOG.d { "[${section.displayTitle}] [$action] found ad safe item at $i, current count: $itemCount" }
                } else {
                    val nextItemIndex = i + 1
                    val nextItem = items.getOrNull(nextItemIndex)
                    // No ad between two items of the same group
                    val canPlaceAd = !(feedItem is FlagProvider && feedItem.isEnabled() && nextItem is FlagProvider && nextItem.isEnabled())

                    // Both this row and the next being FlagProvider with isEnabled() means the
                    // slot would split a group, so the scan moves on.
                    if (!canPlaceAd) {
                        LOG.d { "[${section.displayTitle}] [$action] found ad safe item at $i, cannot place ad at ${nextItemIndex} because it's inside a group" }
                        continue
                    }

                    // Only place ads after the items the user has already seen
                    if (nextItemIndex > lastShownItemIndex) {
                        // The brand-safe-only restriction applies only when the insertion range is
                        // enabled and the ad being placed is brand safe; it is always false for a
                        // lookahead.
                        val allowBrandSafeAdsOnly = AdHelper.isInsertionRangeEnabled() && ad?.let { BrandSafety.isBrandSafeAd(it) } == true

                        // The row above the slot must itself be marked brand safe; otherwise the
                        // scan continues to later rows.
                        if (allowBrandSafeAdsOnly && feedItem is BrandSafetyAware && !feedItem.isBrandSafe) {
                            LOG.d { "[${section.displayTitle}] [$action] found ad safe item at $i, cannot place ad at ${nextItemIndex} because it is outside of ad insertion range" }
                            continue
                        }
                        LOG.d { "[${section.displayTitle}] [$action] found ad safe item at $i, current count: $itemCount (now eligible to place ad at ${nextItemIndex})" }
                        return nextItemIndex
                    } else {
                        // Slots at or before the last shown row are passed over; the scan keeps
                        // going, and the count keeps growing.
                        LOG.d { "[${section.displayTitle}] [$action] found ad safe item at $i, cannot place ad at ${nextItemIndex} because user has seen up to ${lastShownItemIndex}" }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Linear scan returning the first row whose single content item has the id, or that lists the
     * id among its several items; -1 when none matches.
     */
    fun indexOfItem(itemId: String): Int {
        for ((i, packageItem) in items.withIndex()) {
            if (packageItem is ContentPackageItem<*>) {
                if (packageItem.contentItem().id == itemId) return i
            }
            if (packageItem is FeedItemsSource) {
                for (item in packageItem.items) {
                    if (item.id == itemId) return i
                }
            }
        }
        return -1
    }

    /**
     * Starting at the row just above the next ad slot, walks Selectable rows. Each row not inside
     * a group is marked selected and counted, and the brand safety data of it and of the next
     * Selectable row is merged into sets. It returns the collected data once the count reaches the
     * insertion range from AdHelper, or null when the list ends first. The isSelected marks stay
     * set on the rows.
     */
    fun findBrandSafeAdSlot(lastShownItemIndex: Int): BrandSafetyResult? {
        var adCount = 0
        val brandSafetyTags: MutableSet<String> = mutableSetOf()
        val brandSafetyKeywords: MutableSet<String> = mutableSetOf()
        val brandSafetyAdjacentTopics: MutableSet<String> = mutableSetOf()
        val adjacentUrls: MutableSet<String> = mutableSetOf()
        // Set to the first source URL found among counted rows; URLs of the following rows never
        // become primary.
        var primaryContentUrl: String? = null
        // Stays null unless the item that gave the primary URL has tags; then it records whether
        // those tags contain "b:clean".
        var adjacentTagCleanFirst: Boolean? = null
        val ads = AdHelper.getAdInsertionRangeNgl()

        val adInsertIndexStart = findAdInsertIndex(lastShownItemIndex)
        LOG.d { " >>> Brand Safety: Next Ad insert index starts at ${adInsertIndexStart}" }
        // Starting one row early includes the row directly above the slot. A -1 slot gives -2,
        // which clamps to 0, so the scan then covers the whole list.
        for (i in (adInsertIndexStart - 1).coerceAtLeast(0) until getItemCount()) {
            val currentItem = items[i]
            if (currentItem is Selectable) {
                // Skips non-selectable rows such as dividers, to find the next Selectable
                // neighbour or null at the end.
                var j = i + 1
                var nextItem = items.getOrNull(j)
                while (nextItem != null && nextItem !is Selectable) {
                    nextItem = items.getOrNull(++j)
                }

                // Rows inside a group add nothing and are not counted, though the end check below
                // still runs for them.
                val isInsideGroup = currentItem is FlagProvider && currentItem.isEnabled() && nextItem is FlagProvider && nextItem.isEnabled()
                if (!isInsideGroup) {
                    currentItem.isSelected = true
                    adCount++
                    currentItem.visit(followWhen = 3) {
                        brandSafetyTags.addAll(it.data.brandSafetyTags)
                        brandSafetyKeywords.addAll(it.data.brandSafetyKeywords)
                        brandSafetyAdjacentTopics.addAll(it.data.brandSafetyAdjacentTopics)

                        it.data.sourceURL?.let { url ->
                            if (primaryContentUrl == null) {
                                primaryContentUrl = url

                                if (it.data.brandSafetyTags.isNotEmpty()) {
                                    adjacentTagCleanFirst = it.data.brandSafetyTags.contains("b:clean")
                                }
                            }
                        }

                        adjacentUrls.addToSet(it.data.sourceURL)

                        LOG.d {
                            " >>> Brand Safety item at $i: [${it.data.strippedTitle}], tags ${it.data.brandSafetyTags}, " +
                            "keywords ${it.data.brandSafetyKeywords}, adjacent topics ${it.data.brandSafetyAdjacentTopics}, content url ${it.data.sourceURL}"
                        }
                    }

                    // The neighbour's tags, keywords, topics and URL join the sets, so the result
                    // describes both sides of each counted slot; the neighbour is not marked
                    // selected.
                    nextItem?.visit(followWhen = 3) {
                        brandSafetyTags.addAll(it.data.brandSafetyTags)
                        brandSafetyKeywords.addAll(it.data.brandSafetyKeywords)
                        brandSafetyAdjacentTopics.addAll(it.data.brandSafetyAdjacentTopics)

                        adjacentUrls.addToSet(it.data.sourceURL)

                        if (adCount == ads) {
                            LOG.d {
                                " >>> Brand Safety item at ${i + 1}: [${it.data.strippedTitle}], tags ${it.data.brandSafetyTags}, " +
                                "keywords ${it.data.brandSafetyKeywords}, adjacent topics ${it.data.brandSafetyAdjacentTopics}, content url ${it.data.sourceURL}"
                            }
                        }
                    }
                }
            }

            // Checked after every row; with an insertion range of 0 or less, the first row already
            // returns an empty result.
            if (adCount >= ads) {
                LOG.d { " >>> Brand Safety: Next Ad insert index ends at ${i + 1}" }
                return BrandSafetyResult(
                    brandSafetyTags,
                    brandSafetyKeywords,
                    brandSafetyAdjacentTopics,
                    adjacentUrls,
                    primaryContentUrl,
                    adjacentTagCleanFirst,
                )
            }
        }

        return null
    }

    /**
     * Gets the currently first visible item, or null if we have no visible items
     */
    fun getFirstVisibleItem(): ContentItem<FeedItem>? {
        val itemCount = getItemCount()
        if (itemCount > 0) {
            // Both positions are clamped into the list, so NO_POSITION (-1) becomes 0 while the
            // list is not empty.
            val firstItemPos = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            val lastItemPos = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)

            for (item in items.subList(firstItemPos, lastItemPos + 1)) {
                // The first row in the span that carries content wins; a multi-item row yields its
                // first member, or null when it has none.
                if (item is ContentPackageItem<*>) return item.contentItem() else if (item is FeedItemsSource) {
                    return item.items.firstOrNull()
                }
            }
        }

        return null
    }

    /**
     * Returns the range of visible views including a threshold to cover "pre-caching items"
     *
     * @param extraItemsThreshold The threshold that extends the start and end of the range
     */
    fun getVisibleRange(extraItemsThreshold: Int = 0): List<PackageItem> {
        val count = getItemCount()
        if(count == 0) return emptyList()

        // Both ends are widened by the threshold and clamped to [0, count - 1]. Example: visible
        // rows 3..6, threshold 2 and 8 rows give rows 1..7, because 8 clamps to 7.
        val firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold
        val lastVisibleItemIndex = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, count - 1)
        // subList returns a view backed by items, so the returned list reflects later changes to
        // the adapter until it is discarded.
        return items.subList(firstVisibleItemIndex.coerceIn(0, count - 1), (lastVisibleItemIndex + 1))
    }

    /**
     * Returns the source URLs of the items from the next ad insert index on, at most as many as the ad insertion range
     *
     * @param lastShownItemIndex the index of the last item the user has seen
     */
    fun getSourceUrls(lastShownItemIndex: Int): List<String> {
        val maxCount = AdHelper.getAdInsertionRangeNgl()
        // Uses the same lookahead slot as findBrandSafeAdSlot; the row just above the slot is
        // included.
        val adInsertIndexStart = findAdInsertIndex(lastShownItemIndex)

        // Flattens only Selectable rows into their content items; sponsored storyboard ads
        // contribute the item converted from their feed item.
        val allItems = items
            .subList((adInsertIndexStart - 1).coerceAtLeast(0), items.size)
            .flatMap { packageItem ->
                when {
                    packageItem !is Selectable -> emptyList()
                    packageItem is FeedItemsSource -> packageItem.items
                    packageItem is ContentPackageItem<*> -> listOf(packageItem.contentItem())
                    packageItem is SponsoredStoryboardAdItem -> listOf(packageItem.feedItem.toValidItem())
                    else -> emptyList()
                }
            }

        // Null items and missing URLs are dropped before the cap, so the result holds at most
        // maxCount URLs, in list order.
        return allItems.mapNotNull { hit -> hit?.data?.sourceURL }.take(maxCount)
    }

    /**
     * Public entry point for each loaded item. Checks run in order: muted items are dropped, home
     * carousel covers outside the today section are dropped, the home carousel buffer may take the
     * item, a magazine cover is held, and anything else releases a held cover and is added.
     */
    fun addLoadedItem(item: ContentItem<FeedItem>) {
        if (section.isMuted(item.data)) {
            return
        }

        if (isInHomeCarousel && !section.isDynamicToday && item is SectionCoverItem<*>) {
            // ignore cover items in the home carousel apart from the today tab
            return
        }

        // Buffering covers only the first three items of a home carousel; once it ends, later
        // items go through the other branches.
        if (isInHomeCarousel && isBuffering && pendingItems.size < 3) {
            pendingItems += item

            // Three eligible items in a row become one carousel cover row. The first ineligible
            // item flushes everything buffered so far, itself included, as separate rows. Example:
            // A and B eligible, C not, gives rows for A, B and C.
            when (CarouselCoverItem.isCarouselEligible(item)) {
                // An eligible item arriving while fewer than three are buffered adds nothing yet;
                // flush releases such items later.
                true -> if (pendingItems.size == 3) {
                    val size = items.size
                    // toList copies the buffer because it is cleared right after.
                    addWithDivider(CarouselCoverItem(pendingItems.toList()))
                    notifyItemInserted(size)
                    isBuffering = false
                    pendingItems.clear()
                }
                else -> {
                    pendingItems.forEach { pendingItem ->
                        addItem(pendingItem)
                    }
                    pendingItems.clear()
                    isBuffering = false
                }
            }
        } else if (section.isMagazine && item is SectionCoverItem<*>) {
            @Suppress("UNCHECKED_CAST")
            item as SectionCoverItem<FeedItem>
            // A second cover arriving before any other item replaces the first without adding it.
            pendingCoverItem = item
        } else {
            pendingCoverItem?.let { coverItem ->
                mainItemMatched = coverItem.data.mainItem?.id == item.id
                // mainItemMatched is updated before the cover is added, so the cover row and every
                // later row see whether the item after the cover is the cover's main item.
                addItem(coverItem)
            }
            pendingCoverItem = null
            addItem(item)
        }
    }

    /**
     * Inserts the [item] on [index] in the adapter and updates the UI right away.
     */
    fun insertItem(item: ContentItem<FeedItem>, index: Int) {
        // Inserts without divider handling; index must lie in 0..items.size, or add throws. Items
        // with no size become Large, and a null from createViewItem inserts nothing.
        val size = item.size ?: ItemSize.Large
        createViewItem(size = size, item = item)?.let { packageItem ->
            items.add(index, packageItem)
            notifyItemInserted(index)
            LOG.debug("Successfully inserted an item at $index.")
        }
    }

    /**
     * Call after the last loaded item. It releases a held cover, then the buffered carousel items
     * one by one, then adds a section header if the list is still empty and not in a home
     * carousel, and finally appends the actions footer.
     */
    fun flush() {
        (pendingCoverItem)?.let { pendingCover -> addItem(pendingCover) }
        pendingCoverItem = null
        if (!pendingItems.isNullOrEmpty()) {
            for (item in pendingItems) {
                addItem(item)
            }
            pendingItems.clear()
        }

        // Only reached with an empty list, so the header takes position 0, which matches the
        // single notifyItemInserted(0).
        if (items.size == 0 && !isInHomeCarousel) {
            val added = addSectionHeader(parentSection ?: section)
            if (added > 0) notifyItemInserted(0)
        }

        addPackageActions()
    }

    /**
     * Replaces the given item and all muted items with a hidden placeholder
     */
    fun refreshItem(index: Int, item: FeedItem? = null) {
        // Only single-item rows are checked, so multi-item rows stay visible. With the default
        // null, only rows whose data is now muted are hidden. Each HiddenItem keeps the original
        // row and the given index.
        for ((i, packageItem) in items.withIndex()) {
            if (packageItem is ContentPackageItem<*> && packageItem.contentItem().data.let { it == item || section.isMuted(it) }) {
                items[i] = HiddenItem(packageItem, index)
                notifyItemChanged(i)
            }
        }
    }

    fun restoreHiddenItems() {
        // Restoring waits until the section has finished loading; before that, this call does
        // nothing.
        if (!section.isFinished()) {
            return
        }

        for ((i, packageItem) in items.withIndex()) {
            if (packageItem is HiddenItem) {
                // Only rows whose source is no longer muted get their original row back, in the
                // same position.
                if (!section.isMuted(packageItem.original().contentItem().data)) {
                    items[i] = packageItem.original()
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * After the muted-sources screen: rows of sources that are no longer muted come back, rows of
     * newly muted sources are hidden.
     */
    fun onMutedSourcesChanged() {
        // Restoring first and hiding second means a row whose source is still muted is not
        // restored and then hidden again in the same pass.
        restoreHiddenItems()
        refreshItem(-1)
    }

    /** Removes the row that shows the item with [itemId]; nothing happens when no row shows it. */
    fun removeItem(itemId: String) {
        // Removes only the first row that shows the id, with no divider adjustment.
        val index = indexOfItem(itemId)
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Rebuilds the row that shows the item with [itemId] from its new [value], keeping the row's
     * size and group; nothing happens when no single-item row shows it.
     */
    fun updateItem(itemId: String, value: FeedItem) {
        val index = indexOfItem(itemId)
        // getOrNull absorbs the -1 from indexOfItem, and the cast limits updates to single-item
        // rows.
        val packageItem = items.getOrNull(index) as? ContentPackageItem<*> ?: return
        val old = packageItem.contentItem()
        // Conversion keeps the old item's group membership; a null result leaves the row
        // unchanged.
        val contentItem = value.toValidItem(old.isInGroup) ?: return
        // Size precedence is the old row's size, then the new item's size; when both are null,
        // nothing changes. A null from createViewItem also leaves the row unchanged.
        val updated = createViewItem(old.size ?: contentItem.size ?: return, contentItem) ?: return
        items[index] = updated
        notifyItemChanged(index)
    }

    /** The brand-safety keys of the next ad slot after [lastShownItemIndex]; empty when the feed runs out first. */
    fun getBrandSafetyKeys(lastShownItemIndex: Int): BrandSafetyTargetingKeys =
        findBrandSafeAdSlot(lastShownItemIndex) ?: BrandSafetyTargetingKeys(emptySet(), emptySet(), emptySet(), emptySet())

    fun removeItems(indices: Set<Int>) {
        // Descending order keeps the lower indices still to be removed valid. For example, {3, 7}
        // removes 7 first, and row 3 stays where it was.
        indices.sortedDescending().forEach { adjustedIndex ->
            if (adjustedIndex < items.size) {
                val previousItem = items.getOrNull(adjustedIndex - 1)
                val nextItem = items.getOrNull(adjustedIndex - 1)
                if (previousItem != null && previousItem !is DividerItem && nextItem is DividerItem) {
                    items.removeAt(adjustedIndex - 1)
                    LOG.d { "[${section.displayTitle}] - ${adjustedIndex - 1} (removing DividerItem)" }
                    notifyItemRemoved(adjustedIndex - 1)
                }

                items.removeAt(adjustedIndex).also { removedItem ->
                    LOG.d { "[${section.displayTitle}] - $adjustedIndex (removing ${removedItem.javaClass.simpleName})" }
                }
                notifyItemRemoved(adjustedIndex)

                // When the row that was just above the removed one is a divider, it is removed
                // too, so no divider is left in front of the following row.
                if (previousItem == null || previousItem !is DividerItem) return@forEach

                items.removeAt(adjustedIndex - 1)
                LOG.d { "[${section.displayTitle}] - ${adjustedIndex - 1} (removing DividerItem)" }
                notifyItemRemoved(adjustedIndex - 1)
            }
        }
    }

    fun placeAd(
            adHolder: PlacedAd,
            lastPlacedIndexHint: Int,
            lastShownItemIndex: Int,
            floatingViewCoordinator: FloaterManager,
            notifyBrandSafetyAdDropped: () -> Unit,
    ) {
        // Placement first checks that enough rows exist, then finds a paced slot and inserts an
        // optional divider, the ad, an optional companion ad and a trailing divider, all notified
        // one by one. It ends by removing the web view ads the ad manager reports.
        val lastPlacedIndex = adManager.lastPlacedIndex
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown

        val adapterItemCount = items.size
        val ad = adHolder.ad
        LOG.d { "[${section.displayTitle}] trying to place ad (lastPlacedAdIndex = $lastPlacedIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $minItemsBeforeShown, size = $adapterItemCount)" }

        // Example: last placed 10, a minimum of 5 and 14 rows give 15 > 14, so no ad is placed.
        if (lastPlacedIndex + minItemsBeforeShown > adapterItemCount) {
            LOG.d { "[${section.displayTitle}] not enough items in feed to place ad" }
            return
        }

        // The ad is passed in, so a brand-safe ad under an enabled insertion range only lands
        // after a row marked brand safe.
        var adInsertIndexStart = findAdInsertIndex(lastShownItemIndex, ad)

        // Without a slot, only a brand-safe ad under the insertion range is reported through the
        // callback; any other ad is skipped silently.
        if (adInsertIndexStart == -1) {
            // A brand safety ad that is past the ad insertion range gets dropped
            if (AdHelper.isInsertionRangeEnabled() && BrandSafety.isBrandSafeAd(ad)) {
                LOG.d { "Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range" }
                notifyBrandSafetyAdDropped()
            }
            return
        }

        // A found slot is always at least 1, because findAdInsertIndex returns i + 1, so the row
        // above the slot exists.
        val previousAd = items[adInsertIndexStart - 1]
        // Captured before any insertion, so the trailing divider check compares against the row
        // that originally followed the slot.
        val nextItemBeforePlacingAd = items.getOrNull(adInsertIndexStart)
        val contentItem = ad.item

        var totalViewCountBeforeAd = 0
        // Weighted row count from the last placed ad to the slot. adDrift is that count minus the
        // ad's minimum; for example, 7 - 5 = 2.
        for (packageItem in items.subList(lastPlacedIndex.coerceAtLeast(0), adInsertIndexStart)) {
            totalViewCountBeforeAd += sizeOf(packageItem)
        }

        var adItem: AdContentItem<PlacedAd> = createAdHolder(adHolder)

        adItem.adDrift = totalViewCountBeforeAd - minItemsBeforeShown

        // Advanced once per placement; the companion ad below does not advance it.
        adManager.advanceAdCount()

        // Keep a divider between two full-page items
        if (previousAd.fullPage && adItem.fullPage) {
            // A divider goes in front when both the row above and the ad are full-page, and the
            // ad's index shifts by one to follow it.
            items.add(adInsertIndexStart, DividerItem())
            notifyItemInserted(adInsertIndexStart)
            adInsertIndexStart++
        }

        items.add(adInsertIndexStart, adItem)
        notifyItemInserted(adInsertIndexStart)
        LOG.d { "[${section.displayTitle}] + $adInsertIndexStart (${adItem.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${contentItem?.type} | content item type: ${contentItem?.refersTo?.type})" }

        // indexForNextAd tracks the position after the last inserted row, so the companion and the
        // trailing divider follow in order.
        var indexForNextAd = adInsertIndexStart + 1

        // Place the companion ad right after the ad
        val companionAd = ad.dfp_companion_ad

        if (companionAd != null) {
            // adItem now refers to the companion, so the trailing divider check below uses the
            // companion's fullPage, not the main ad's.
            adItem = createAdHolder(companionAd)
            items.add(indexForNextAd, adItem)
            val companionItem = companionAd.ad.item
            LOG.d { "[${section.displayTitle}] + $indexForNextAd (${adItem.javaClass.simpleName} - ad type: ${companionAd.ad.ad_type} / ${companionAd.ad.sub_type} | item type: ${companionItem?.type} | content item type: ${companionItem?.refersTo?.type})" }
            notifyItemInserted(indexForNextAd)
            indexForNextAd++
        }

        // should have at least one following divider for fullpage posts
        if (adItem.fullPage && nextItemBeforePlacingAd != null && nextItemBeforePlacingAd.fullPage) {
            // A divider follows the last inserted ad only when both that ad and the row originally
            // at the slot are full-page.
            items.add(indexForNextAd, DividerItem())
            notifyItemInserted(indexForNextAd)
        }

        // Remove the web view ads the ad manager reports
        val webViewAdIndices = adManager.getWebViewAdIndices(lastPlacedIndexHint)
        // Rows are looked up before removal, because removeItems shifts positions. Ad rows lose
        // their floater and are reported as dropped, then all listed indices are removed.
        if (webViewAdIndices.isNotEmpty()) {
            val webViewAdIndicesItems = webViewAdIndices.map { items[it] }
            webViewAdIndicesItems.forEach { webViewAdIndicesItem ->
                // Remove floater
                if (webViewAdIndicesItem is AdContentItem<*>) {
                    floatingViewCoordinator.removeFloater(webViewAdIndicesItem.adHolder.ad.position)

                    BrandSafety.onAdDropped(webViewAdIndicesItem.adHolder)
                }
            }

            // Remove ads
            removeItems(webViewAdIndices)
        }
    }

    /**
     * Counts rows, including dividers, headers and ad rows, not content items.
     */
    override fun getItemCount(): Int = items.size

    /**
     * The row's ViewType ordinal; onCreateViewHolder and needsDivider map it back.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    /**
     * Resets every loading field to its initial state, including the decoration's remembered
     * positions, and notifies a full change because no finer-grained range applies. The ad
     * manager's placement state is not touched.
     */
    fun clear() {
        items.clear()
        pendingItems.clear()
        isBuffering = true
        pendingCoverItem = null
        mainItemMatched = false
        firstItemIndex = -1
        dividerDecoration.resetDrawnPositions()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val packageItem = items[position]
        holder.bind(packageItem, section)

        if (packageItem is ContentPackageItem<*>) {
            val item = packageItem.contentItem()
            val number = item?.number
            // Only numbered content rows can trigger this. Example: with 20 section items, number
            // 14 gives 19 >= 19, so actionHandler.subscribe() is called, and it is called again on
            // every later bind that meets the rule.
            if (number != null && number + 5 >= section.items.size - 1) {
                actionHandler.subscribe()
            }
        }
    }

    /**
     * Creates the view holder for the given view type
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // coverHeight is the list height minus one divider, for holders that fill the screen; for
        // example, 1200 and 3 give 1197.
        val type = ViewType.values()[viewType]
        val coverHeight = recyclerViewHeight - dividerHeight

        return when (type) {
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE -> PostViewHolder.create(section, type, parent, actionHandler)

            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE -> ImageViewHolder.create(section, type, parent, actionHandler)

            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION -> StatusViewHolder.create(section, type, parent, actionHandler)

            // Compose status rows use CarouselItemBinder, built from the adapter's context rather
            // than the parent view.
            ViewType.ITEM_STATUS_COMPOSE -> CarouselItemBinder(context)

            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM -> VideoViewHolder.create(section, type, parent, actionHandler)

            // A no-ad row is a GONE view, so the slot takes no space; its holder's bind does
            // nothing.
            ViewType.AD_NO_AD -> {
                val view = View(parent.context).apply { visibility = View.GONE }
                EmptyViewHolder(view)
            }

            ViewType.ITEM_SECTION -> SectionViewHolder(section, parent, actionHandler)
            ViewType.ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            ViewType.RECOMMENDED_MAGAZINES_CARD -> MagazineCarouselViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            ViewType.RECOMMENDED_TOPICS_CARD -> FollowDiscoveryViewHolder(context, parent, coverHeight)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> CarouselCoverViewHolder(parent, parentSection, section, actionHandler)
            ViewType.ITEM_INTRO -> ItemIntroViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            ViewType.DIVIDER -> DividerViewHolder(parent)
            ViewType.AD_VAST -> VastAdViewHolder.create(parent, adManager, section)
            ViewType.AD_MRAID -> MraidAdViewHolder.create(parent, adManager)
            ViewType.AD_MRAID_FULL_PAGE -> MraidAdViewHolder.create(parent, adManager, true)
            ViewType.AD_CONSTRUCTED_NATIVE -> NativeAdViewHolder.create(parent, adEventHandler, false, coverHeight)
            // Native storyboard ads reuse the storyboard section holder.
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(parent, section, actionHandler)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdViewHolder.create(parent, adEventHandler, true, coverHeight)
            ViewType.AD_SHADOW -> SizedItemViewHolder(parent)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.FRANCHISE_CAROUSEL -> SectionLinkCarouselViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> FranchiseSingleViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> FeedHeaderPackageViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> FeedHeaderPackageCondensedViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TODAY -> TodayTabViewHolder(parent)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, subsectionsBarState, actionHandler)
            ViewType.FEED_ACTIONS -> ActionsFooterViewHolder(parent, actionHandler)
            ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)

            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    /**
     * Computes divider space and paints it from the same items list by adapter position. Rows
     * inside an enabled group use the smaller shadow height for their top space, while every
     * bottom space uses the adapter's dividerHeight.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val dividerHeightPx = context.resources.getDimensionPixelSize(app.R.dimen.single_feed_packageitem_divider_shadow_height)
        private val dividerPaint = Paint().apply { color = context.getThemeColor(app.R.attr.dividerColor) }
        /**
         * Adapter positions that had no divider of their own when drawn; entries persist across
         * frames until resetDrawnPositions.
         */
        private val drawnPositions = LinkedHashSet<Int>()

        /**
         * Bottom space only for a non-full-page row that allows a bottom divider and is followed
         * by a full-page row; the last row never gets one.
         */
        private fun hasDividerAfter(item: PackageItem, itemAdapterPosition: Int): Boolean {
            if (item.fullPage || !item.showBottomDivider) return false
            val nextItem = items.getOrNull(itemAdapterPosition + 1) ?: return false
            return nextItem.fullPage
        }

        private fun hasDividerBefore(item: PackageItem, itemAdapterPosition: Int): Boolean {
            if (item.fullPage || !item.showTopDivider) return false
            // The first row gets top space unless it is a PackageMarker. Any other row gets it
            // only after a content, ad, hidden, group header, see-more or full-page cover row, so
            // never after a divider or a section header.
            val previousItem = items.getOrNull(itemAdapterPosition - 1) ?: return item !is PackageMarker
            return previousItem is ContentPackageItem<*>
                    || previousItem is FeedItemsSource
                    || previousItem is AdContentItem<*>
                    || previousItem is HiddenItem
                    || previousItem is GroupHeaderItem
                    || previousItem is SeeMorePackageItem
                    || previousItem is FullPageCoverPackage
        }

        /**
         * A row counts as spaced unless it is a FlagProvider whose flag is enabled, that is, a
         * member of a group.
         */
        private fun isSpacedItem(item: PackageItem): Boolean = item !is FlagProvider || !item.isEnabled()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Views that are being removed report NO_POSITION and get no offsets, so items is
            // never indexed with -1.
            val absoluteAdapterPosition = parent.getChildAdapterPosition(view)
            if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                val itemAt = items[absoluteAdapterPosition]
                val dividerHeight: Int = if (isSpacedItem(itemAt)) {
                    this@FeedAdapter.dividerHeight
                } else dividerHeightPx

                val start = 0
                // Top space uses the group-dependent height; for example, a grouped row with a top
                // divider gets dividerHeightPx.
                val top = if (hasDividerBefore(itemAt, absoluteAdapterPosition)) dividerHeight else 0
                val end = 0
                val bottom = if (hasDividerAfter(itemAt, absoluteAdapterPosition)) this@FeedAdapter.dividerHeight else 0

                outRect.set(start, top, end, bottom)
            }
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Paints only into the space set by getItemOffsets: a bar above the view's top margin
            // and a bar below its bottom margin.
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val itemView = parent.getChildAt(i)
                val absoluteAdapterPosition = parent.getChildAdapterPosition(itemView)
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) continue
                val itemAt = items[absoluteAdapterPosition]

                val width = parent.width.toFloat()

                val hasDividerBefore = hasDividerBefore(itemAt, absoluteAdapterPosition)
                val hasDividerAfter = hasDividerAfter(itemAt, absoluteAdapterPosition)

                if (!hasDividerAfter && !hasDividerBefore) {
                    // Remember positions that have no divider of their own
                    drawnPositions += absoluteAdapterPosition
                }

                // The item below such a position also gets a top divider
                if (hasDividerBefore || absoluteAdapterPosition - 1 in drawnPositions) {
                    // RecyclerView child layout params extend MarginLayoutParams, so the cast
                    // holds. The bar extends upward from the top margin by the same height
                    // getItemOffsets would use.
                    val top = itemView.top.toFloat() - (itemView.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    val bottom = top - if (isSpacedItem(itemAt)) this@FeedAdapter.dividerHeight else dividerHeightPx
                    c.drawRect(0.0f, bottom, width, top, dividerPaint)
                }
                if (hasDividerAfter) {
                    // The bottom bar starts below the bottom margin and always uses the adapter's
                    // dividerHeight, matching getItemOffsets.
                    val top = itemView.bottom.toFloat() + (itemView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                    val bottom = top + this@FeedAdapter.dividerHeight
                    c.drawRect(0.0f, top, width, bottom, dividerPaint)
                }
            }
        }

        /**
         * Called from clear, so positions remembered from a previous list add no bars to the new
         * one.
         */
        fun resetDrawnPositions() {
            drawnPositions.clear()
        }
    }

    /**
     * Holder for no-ad rows; there is nothing to bind.
     */
    private class EmptyViewHolder(view: View) : ItemViewHolder(view) {
        override fun bind(packageItem: PackageItem, section: Section) = Unit
    }
}
