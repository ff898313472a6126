package flipboard.gui.section

import android.content.Context
import android.view.View
import app.time.formatTimestamp
import kj.ImageLoader
import app.feed.getActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.ItemFromServer
import flipboard.model.TocSection
import flipboard.model.SidebarGroup
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/*
 * Members the files of this package call in a form their classes don't declare (Java-style getters
 * on Kotlin properties, helpers named as the callers name them), each pointing at the member that
 * does the job.
 */

/** The activity hosting [view] (the caller's form of [View.getActivity]). */
internal fun getActivity(view: View): FlipboardActivity = view.getActivity()

/** True when the section offers an action in its overflow (magazine menu, section menu or customize). */
fun Section.hasActions(): Boolean =
    isMagazine || isBoardWithoutRoot || isCoverStoriesFeed || isTopic || isBoard

/** A section the user can personalize shows like/share and prefers the global counts. */
val Section.isPersonalized: Boolean
    get() = canPersonalize()

internal fun FeedItem.getStrippedTitle(): String? = strippedTitle
internal fun FeedItem.getAuthorSectionLink() = authorSectionLink

fun Section.getRemoteId(): String = remoteId

/** The feed has no more items to fetch. */
val Section.isEndOfFeed: Boolean
    get() = isExhausted
val Section.isEOF: Boolean
    get() = isExhausted
val Section.hasMoreItems: Boolean
    get() = !isExhausted

/** An item the user muted (source or author) is not laid out. */
fun Section.shouldHideItem(item: FeedItem): Boolean = isMuted(item)
fun Section.isProfileSection(): Boolean = isProfile
/** The section is the profile of the user with this id. */
fun Section.isProfileOf(userId: String?): Boolean = isProfile && isOwnUserId(userId)

fun FeedItem.setParentGroup(group: FeedItem?) {
    parentGroup = group
}
val FeedItem.sectionIdToReportWhenFlagged: String?
    get() = getSectionIdToReportWhenFlagged()

/** The pagebox render hint (the caller's property form of [SidebarGroup.getPageboxHints]). */
val SidebarGroup.pageboxHints: SidebarGroup.RenderHints?
    get() = getPageboxHints()

/** Gives the companion's [FlipboardManager.instance] to callers that write `accessor.apply { instance() }`. */
internal val FlipboardManager.Companion.accessor: FlipboardAccessor
    get() = FlipboardAccessor

internal object FlipboardAccessor {
    fun instance(): FlipboardManager = FlipboardManager.instance
}

internal fun toValidItem(item: FeedItem) = item.toValidItem()

internal fun formatTimestamp(time: Long, context: Context, useShortStrings: Boolean): String =
    time.formatTimestamp(context, useShortStrings)

/** Whether [itemId] is the section's pinned item, now and on each change, while [view] is attached. */
fun Section.observePinned(view: View, itemId: String?) = sectionEventsFor(view, itemId)

/** The request as it is: every request here loads a bitmap. */
internal fun ImageLoader.ImageRequestOptions.asBitmapRequest(): ImageLoader.ImageRequestOptions = this

// Java-style getters and is-calls on the item model, as the files here write them.
internal fun ItemFromServer.getAuthorDisplayName(): String? = authorDisplayName
internal fun ItemFromServer.getAuthorUsername(): String? = authorUsername
internal fun ItemFromServer.getAuthorImage(): Image? = authorImage
internal fun ItemFromServer.isRetweetText(): Boolean = isRetweetText
internal fun ItemFromServer.getTitle(): String? = title
internal fun ItemFromServer.getItems(): List<FeedItem>? = items
internal fun ItemFromServer.getSourceDomain(): String? = sourceDomain
internal fun FeedItem.getPrimaryItem(): FeedItem = primaryItem
internal fun FeedItem.isAttributionTweet(): Boolean = isAttributionTweet
internal fun FeedItem.isAttributionAdd(): Boolean = isAttributionAdd
internal fun FeedItem.isAttributionLike(): Boolean = isAttributionLike
internal fun FeedItem.isStatus(): Boolean = isStatus
internal fun FeedItem.isGroup(): Boolean = isGroup
internal fun FeedItem.isAMP(): Boolean = isAMP
internal fun FeedItem.getMagazineSectionLink(): FeedSectionLink? = magazineSectionLink
internal fun FeedItem.getMoreStoriesUserSectionLink(): FeedSectionLink? = moreStoriesUserSectionLink
internal fun FeedItem.getAvailableImage(): Image? = availableImage
internal fun FeedItem.getPlainText(): String? = plainText
internal fun FeedItem.getStrippedExcerptText(): String? = strippedExcerptText
internal fun FeedItem.getFlipAttributionItem(): FeedItem? = flipAttributionItem
internal fun FeedItem.getCaptionText(): String? = captionText
internal fun FeedItem.getImageUrl(): String? = imageUrl
internal fun Image.getOriginal_width(): Int = original_width
internal fun Image.getOriginal_height(): Int = original_height
internal fun Section.getMeta() = meta
internal fun Section.getTocSection(): TocSection = tocSection
internal fun Section.getPendingItems(): MutableList<FeedItem> = pendingItems

internal fun OverlappingFacePileView.setAvatarSize(size: Int) {
    avatarSize = size
}
internal fun OverlappingFacePileView.setFacePileList(items: List<OverlappingFacePileView.FacePileItem>) {
    facePileList = items
}
