/*
 * Getter-style extension functions that SectionCover calls on sections, feed items, config, users,
 * accounts and the magazine repository. Almost every one returns or calls a single member under
 * another name. The few that add logic carry their own comments.
 */
package app.model

import app.rx.ValueSubject
import flipboard.model.ConfigSetting
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Account
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.UserManager

// The getter forms SectionCover calls on the section, its items and the config.

internal fun Section.isPublic(): Boolean = !isPrivate

/**
 * This may be null when the section has no cover item.
 */
internal fun Section.getCoverItem(): FeedItem? = coverItem

/** Whether [user] may flip items into this section (a magazine they contribute to). */
internal fun Section.canFlipInto(user: UserManager): Boolean = canContribute(user)

internal fun Section.isFollowing(): Boolean = isFollowed

internal fun Section.isMagazine(): Boolean = isMagazine

internal fun Section.getTitle(): String? = title

/**
 * The description comes from tocSection, not from the section object itself.
 */
internal fun Section.getDescription(): String? = tocSection.description

/**
 * remoteId is non-null, so this id is never null, unlike the FeedItem's getSectionID below.
 */
internal fun Section.getSectionId(): String = remoteId

internal fun Section.getContributors() = contributors

/** The bus of section events (contributors changed, ...). */
internal fun Section.Companion.getEventBus(): ValueSubject<Section.SectionEvent> = sectionEventsBus

internal fun FeedItem.getDescription(): String? = description

internal fun FeedItem.getSectionID(): String? = sectionID

/**
 * This is null for a feed item that wraps no main item.
 */
internal fun FeedItem.getMainItem(): FeedItem? = mainItem

internal fun FeedItem.getCoverImage(): Image? = coverImage

internal fun FeedItem.getSourceURL(): String? = sourceURL

internal fun ConfigSetting.getDefaultMagazineImageURLString(): String? = defaultMagazineImageURLString

/** The smallest of the image's urls. */
internal fun Image.getSmallestUrl(): String? = smallURL ?: mediumURL ?: largeURL ?: xlargeURL ?: originalURL

/**
 * This reads from the FlipboardManager passed in, not from the global instance.
 */
internal fun FlipboardManager.getFlapClient(): FlapClient = flapClient

/**
 * The user is likewise taken from the given manager.
 */
internal fun FlipboardManager.getUser(): UserManager = currentUser

/** The user's account for [service], if signed in to it. */
internal fun UserManager.getAccount(service: String): Account? = findAccountByService(service)

internal fun Account.getName(): String? = name

internal fun Section.SectionEvent.getSection(): Section = section

/** The same section: equal remote ids. */
internal fun Section.isSameAs(other: Section): Boolean = isSameRemoteId(other)

internal fun FollowingChanged.getSection(): Section = section

/**
 * This returns the component's analyticsClient, typed as the MagazineRepository that the
 * notification functions below extend.
 */
internal fun app.bridge.AppComponent.getAnalyticsClient(): app.magazine.MagazineRepository = analyticsClient

/** The section's table of contents, by remote id. */
internal fun flipboard.gui.board.MagazineSectionActions.fetchTocSection(remoteId: String) =
    flipboard.gui.board.fetchTocSectionByRemoteId(remoteId)

/**
 * This is null when the table-of-contents section has no root topic.
 */
internal fun flipboard.model.TocSection.getRootTopic(): flipboard.model.TocSection? = rootTopic

/** Before the unfollow: the section stops being held as a pending follow. */
internal fun flipboard.gui.FollowButton.Companion.notifyUnfollow(view: android.view.View, section: Section, navFrom: String) {
    // The view and navFrom arguments are unused. Only the singleton's current user is told to
    // prepare the unfollow.
    FlipboardManager.instance.currentUser.prepareUnfollow(section)
}

/** Fetches the ids of the magazines the user gets notifications for. */
internal suspend fun app.magazine.MagazineRepository.refresh() = fetchSubscribedMagazines()

/** The ids of the magazines the user gets notifications for, as they change. */
internal fun app.magazine.MagazineRepository.getSubscribedSectionIds(): kotlinx.coroutines.flow.StateFlow<List<String>> =
    subscriptionIdsFlow

/**
 * This suspends until the repository answers and returns its single Boolean result for the whole
 * list of ids.
 */
internal suspend fun app.magazine.MagazineRepository.setNotificationStatus(notificationsEnabled: Boolean, remoteSectionIds: List<String>): Boolean =
    setMagazineNotificationStatus(notificationsEnabled, remoteSectionIds)
