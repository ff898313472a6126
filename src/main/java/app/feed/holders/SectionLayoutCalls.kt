/*
 * Nearly every member forwards to one member under another name, so behaviour lives in the target
 * classes. A few return fixed or combined results. getStickyHeaderHeight is always 0.
 * isSnapPosition accepts every position except NO_POSITION. isUserContent is true for either a
 * profile or a magazine. isMuted reads the current user from the FlipboardManager singleton and
 * may pass a null user id when the section has no profile link. showUnfollowDialog anchors the
 * confirmation on the activity's android.R.id.content view and always tags it with the nav source
 * "layout". prefetchFullContent ignores the section and reads only the global config.
 */
package app.feed.holders

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.feed.ActionSheet
import flipboard.activities.FlipboardActivity
import flipboard.gui.FloaterManager
import flipboard.gui.FollowButton
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.service.UserManager

/*
 * The call forms SectionLayout uses for members its classes hold under other names: the section
 * overflow menu is an ActionSheet, the ad placement manager is AdManager.
 */

/** A menu row titled by a string resource; a tap runs [onClick]. */
fun ActionSheet.addMenuItem(nameResId: Int, onClick: () -> Unit) = addItem(nameResId) { onClick() }

/** The placed ads between two adapter positions, by position (ascending). */
fun AdManager.getAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdManager2.PlacedAd> =
    getPlacedAdsInRange(startIndex, startInclusive, endIndex, endInclusive)

/** Drops the ads placed after [lastItemShownPosition]; returns their adapter positions. */
fun AdManager.releaseAdsAfter(lastItemShownPosition: Int): Set<Int> = discardUnseenAds(lastItemShownPosition)

/** Ends the ad request in flight and frees the web-view ads. */
fun AdManager.destroy() = reset()

/** A fresh feed load may place ads again. */
fun AdManager.resetPlacements() = resetCanPlaceAd()

/** Once an ad is placed, a brand-unsafe one is swapped for another. */
fun AdManager.onAdPlaced(adHolder: AdManager2.PlacedAd, section: Section, floatingViewCoordinator: FloaterManager) =
    replaceBrandUnsafeAd(adHolder, section, floatingViewCoordinator)

/** The feed's NGL layout config (null when none applies). */
val Section.nglFeedConfig get() = nglConfigs

/** The author of this profile section is muted by the user. */
val Section.isMuted: Boolean get() = FlipboardManager.instance.currentUser.isAuthorMuted(meta.profileSectionLink?.userID)

/** [user] may add to this section (a magazine they own or contribute to, a community they joined). */
fun Section.isContributor(user: UserManager): Boolean = canContribute(user)

/** This is the current user's own profile. */
val Section.isCurrentUser: Boolean get() = isOwnProfile()

/** Content that a user makes (a profile, a magazine): its owner can be reported. */
val Section.isUserContent: Boolean get() = isProfile || isMagazine

/** The id of the user who owns this section. */
val Section.ownerId: String? get() = userId

/** Asks to confirm, then unfollows [section]; the snackbar that follows shows on the activity's content. */
fun showUnfollowDialog(activity: FlipboardActivity, section: Section) =
    FollowButton.showUnfollowConfirmation(activity.findViewById(android.R.id.content), section, "layout")

/** Shows the follow (and personalize) buttons for [section]'s current follow state. */
fun SectionActionBar.updateFollowButton(section: Section) = updateFollowAndPersonalizeButtons(section)

/**
 * An internal name for attachToRecyclerView that adds no behaviour; attaching again to another
 * list follows the helper's own rules.
 */
internal fun ItemSnapHelper.attachTo(recyclerView: RecyclerView) = attachToRecyclerView(recyclerView)

/** With center snapping, the list may snap to any row that has an adapter position. */
fun FeedAdapter.ViewTypes.isSnapPosition(position: Int): Boolean = position != RecyclerView.NO_POSITION

/** No row of the feed sticks to the top of the list, so the whole list height is open to ads. */
fun FeedAdapter.getStickyHeaderHeight(): Int = 0

/** The intent of the app's home screen (the carousel or the table of contents), opened from [navFrom]. */
fun FlipboardActivity.createMainIntent(navFrom: String): Intent = createTocIntent(navFrom)

/** Opens the home screen; its intent clears the screens above an existing one. */
fun FlipboardActivity.startMainActivity(intent: Intent) = startActivity(intent)

/** The user follows a section with [section]'s remote id. */
fun UserManager.isFollowing(section: Section): Boolean = hasSection(section)

/** The kind of content the section holds (its feed type), as load timings report it. */
val Section.contentType: String? get() = feedType

/** A fresh feed load removes every floating ad view. */
fun FloaterManager.reset() = dismissAll()

/** Article pages are loaded ahead too when the config lets web views use preloaded content. */
val Section.prefetchFullContent: Boolean get() = FlipboardSettings.config.allowUsingPreloadedArticleContent

/** A magazine's details beyond the feed (its contributors) are fetched again. */
fun Section.refreshMetadata() = loadContributors()

/** A feed the user puts together (a board). */
val Section.isCustomFeed: Boolean get() = isBoard
