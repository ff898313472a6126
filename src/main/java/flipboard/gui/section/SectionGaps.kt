/*
 * Adapts the models and services this package uses to the call forms its files write: Java-style
 * getters and setters over Kotlin properties, is-calls, receiver-versus-argument swaps and renamed
 * API calls. Almost every member forwards to a single existing member and adds no logic, so
 * behaviour lives in the target, and a renamed target needs only its one forwarding line changed
 * here. The few members with logic are the feature-flag reads, the smallest-image fallback chain,
 * MagazineService and setPinnedItem. The Observable-returning members return the API's Observable
 * without subscribing; the caller subscribes and chooses the threads.
 */
package flipboard.gui.section

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.experiments.RemoteConfigFlags
import app.feed.getActivity
import app.settings2.FeatureFlags
import app.time.formatTimestamp
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.android.gms.ads.MediaContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.DialogHelper
import flipboard.gui.FLMediaView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.board.showMagazineOptions
import flipboard.gui.board.showSectionOptions
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.BoardsResponse
import flipboard.model.ConfigSetting
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.ItemFromServer
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.model.toValidItem
import flipboard.service.Account
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardSettings
import flipboard.service.FlapClient
import flipboard.service.FlipboardApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import kj.ImageLoader
import okhttp3.ResponseBody
import rx.ResultValue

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

/**
 * Java-style getters over the item's Kotlin properties; each returns the property as it is, null
 * included.
 */
internal fun FeedItem.getStrippedTitle(): String? = strippedTitle
internal fun FeedItem.getAuthorSectionLink() = authorSectionLink

/**
 * Declared non-null, so it relies on the section's remoteId having a value.
 */
fun Section.getRemoteId(): String = remoteId

/** The feed has no more items to fetch. */
val Section.isEndOfFeed: Boolean
    get() = isExhausted
/**
 * isEndOfFeed, isEOF and hasMoreItems all read the same isExhausted flag; hasMoreItems is its
 * negation.
 */
val Section.isEOF: Boolean
    get() = isExhausted
val Section.hasMoreItems: Boolean
    get() = !isExhausted

/** An item the user muted (source or author) is not laid out. */
fun Section.shouldHideItem(item: FeedItem): Boolean = isMuted(item)
/**
 * Reads isProfile only; unlike isProfileOf, it does not check whose profile it is.
 */
fun Section.isProfileSection(): Boolean = isProfile
/** The section is the profile of the user with this id. */
fun Section.isProfileOf(userId: String?): Boolean = isProfile && isOwnUserId(userId)

/**
 * Setter form for Java-style callers; passing null clears the parent group.
 */
fun FeedItem.setParentGroup(group: FeedItem?) {
    parentGroup = group
}
val FeedItem.sectionIdToReportWhenFlagged: String?
    get() = getSectionIdToReportWhenFlagged()

/** The pagebox render hint (the caller's property form of [SidebarGroup.getPageboxHints]). */
val SidebarGroup.pageboxHints: SidebarGroup.RenderHints?
    get() = getPageboxHints()

/** The instance, for callers that write `FlipboardManager.accessor.apply { instance() }`. */
internal fun FlipboardManager.Accessor.instance(): FlipboardManager = FlipboardManager.instance

/**
 * Top-level form for callers that pass the item as an argument; the receiver call in the body
 * resolves to the model's extension, not back to this function.
 */
internal fun toValidItem(item: FeedItem) = item.toValidItem()

/**
 * Moves time from argument to receiver; the text comes from app.time's formatTimestamp.
 */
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
/**
 * The underscore names match the model's fields; hasValidDimensions treats 0 or less as unknown,
 * so a 640 by 0 image does not count as valid.
 */
internal fun Image.getOriginal_width(): Int = original_width
internal fun Image.getOriginal_height(): Int = original_height
internal fun Section.getMeta() = meta
internal fun Section.getTocSection(): TocSection = tocSection
internal fun Section.getPendingItems(): MutableList<FeedItem> = pendingItems

/**
 * Setter forms for the face pile's Kotlin properties.
 */
internal fun OverlappingFacePileView.setAvatarSize(size: Int) {
    avatarSize = size
}
internal fun OverlappingFacePileView.setFacePileList(items: List<OverlappingFacePileView.FacePileItem>) {
    facePileList = items
}

/**
 * Setter form of the decoration view's inverted property.
 */
internal fun CommentBoxDecorationView.setInverted(inverted: Boolean) {
    this.inverted = inverted
}
/**
 * Renames into for an FLMediaView target.
 */
internal fun ImageLoader.ImageRequest.intoMediaView(mediaView: FLMediaView) = into(mediaView)
/**
 * getDisplayTitle returns title and getSubtitle returns description; neither reads a field of its
 * own name.
 */
internal fun FeedItem.getDisplayTitle(): String? = title
internal fun FeedItem.getSubtitle(): String? = description
/**
 * Ad size and the minimum and maximum ad dimensions, read unchanged from the item.
 */
internal fun FeedItem.getSize(): DfpAdSize? = size
internal fun DfpAdSize.getHeight(): Int = height
internal fun FeedItem.getVAST(): String? = VAST
internal fun FeedItem.getMinDfpAdWidth(): Int = minDfpAdWidth
internal fun FeedItem.getMinDfpAdHeight(): Int = minDfpAdHeight
internal fun FeedItem.getMaxDfpAdWidth(): Int = maxDfpAdWidth
internal fun FeedItem.getMaxDfpAdHeight(): Int = maxDfpAdHeight
internal fun FeedItem.getDfpMediaContent(): MediaContent? = dfpMediaContent
/** Both sides of the original are known. */
internal fun Image.hasValidDimensions(): Boolean = original_width > 0 && original_height > 0
/**
 * getService returns the section's serviceName.
 */
internal fun Section.getService(): String = serviceName
internal fun Section.getProminenceType(): String? = prominenceType
internal fun Section.Meta.getNumbered(): Boolean = numbered

internal fun AlertDialogFragment.setTitleText(title: CharSequence?) = setTitle(title)
/**
 * showWithTag passes the activity and tag unchanged to show.
 */
internal fun AlertDialogFragment.showWithTag(activity: FragmentActivity, tag: String?) = show(activity, tag)
/** A cancel button: the secondary action with nothing to run but closing the dialog. */
internal fun ActionDialog.setCancelAction(textRes: Int) = setSecondaryAction(textRes)
internal val AcceptInviteResponse.emailVerifiedRequirementDisplayReason: String?
    get() = getEmailVerifiedRequirementDisplayReason()

/**
 * Makes the same call as getBoards further down: both use fetchAllBoards.
 */
internal fun FlapClient.fetchBoards(): Observable<BoardsResponse> = fetchAllBoards()

/** The magazine calls of the FLAP API, under the names the invite flow uses. */
internal val FlapClient.magazineService: MagazineService
    get() = MagazineService(client)

/**
 * Wraps the API client that the FLAP client holds; magazineService makes a new instance on every
 * read, holding only that reference. Each method returns the API's Observable without subscribing.
 */
internal class MagazineService(private val api: FlipboardApi) {
    // magazineTarget and inviteToken pass through unchecked, so the API call decides what null
    // means.
    fun acceptMagazineInvite(magazineTarget: String?, inviteToken: String?): Observable<AcceptInviteResponse> =
        api.acceptContributorInvite(magazineTarget, inviteToken)

    /** Adds the magazines to the board (the board's updateBoard call). */
    fun addBoardToSection(boardId: String?, magazineIds: List<String>, version: Int): Observable<BoardsResponse> =
        api.addBoardMagazines(boardId, magazineIds, version)

    /** The user's board for the root topic; the server creates it (holding [addSections]) when there is none. */
    fun getOrCreateTopicalBoard(userId: String?, rootTopicId: String, addSections: List<String>): Observable<BoardsResponse> =
        api.createBoardWithTopic(null, rootTopicId, addSections)
}

/** A kind of section whose content its owner edits: a magazine or a board. */
val Section.isEditable: Boolean
    get() = isMagazine || isBoard

/**
 * Setter form for the header view's onOptionsClick property.
 */
internal fun SectionContentGuideHeaderView.setOnOptionsClick(onClick: (View) -> Unit) {
    onOptionsClick = onClick
}
/**
 * These two move the popup from receiver to first argument and pass the rest through in the same
 * order.
 */
internal fun showSectionOptions(popup: PopupMenuWrapper, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
    popup.showSectionOptions(activity, section, navMethod, navFrom, onSelect)
internal fun showMagazineOptions(popup: PopupMenuWrapper, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
    popup.showMagazineOptions(activity, section, navMethod, navFrom, onSelect)
internal fun Account.avatarUrl(): String? = avatarUrl

/** The board with its sources, fetched fresh. */
internal fun FlapClient.boardsFor(section: Section): Observable<BoardsResponse> = fetchBoardInfo(section)
/**
 * Renamed reads: contentGuide and contributors each take the section id and call one API method.
 */
internal fun FlipboardApi.contentGuide(sectionId: String): Observable<ContentGuideResponse> = getSectionContentGuide(sectionId)
internal fun FlipboardApi.contributors(sectionId: String): Observable<ContributorsResponse> = getMagazineContributors(sectionId)
/** Adds [sectionId] as a source of the board. */
internal fun FlipboardApi.boards(boardId: String?, sectionId: String?, version: Int): Observable<BoardsResponse> =
    addBoardSection(boardId, sectionId, version)
/** Removes [sectionId] from the board's sources. */
internal fun FlipboardApi.cachedBoards(boardId: String?, sectionId: String?, version: Int): Observable<BoardsResponse> =
    removeBoardSection(boardId, sectionId, version)
/**
 * The section's metric Observable for the given metric type.
 */
internal fun Section.getMetric(type: String): Observable<ResultValue<Metric>> = getMetricObservable(type)
/**
 * T is erased, so this cast checks nothing here; the caller's T must match what the ResultValue
 * holds, and a null value gives null.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> ResultValue<*>.value(): T? = value as T?
internal fun FlipboardActivity.ProgressDialogBuilder.message(messageRes: Int) = setMessageRes(messageRes)
/**
 * Builder-style forwards to the progress dialog's own setters.
 */
internal fun FlipboardActivity.ProgressDialogBuilder.cancelable(cancelable: Boolean) = setCancelable(cancelable)
/**
 * Exposes the bottom sheet's behavior to callers that write it as a call.
 */
internal fun BottomSheetDialog.behavior() = behavior
/**
 * Setter form for the paginator's entered flag.
 */
internal fun SectionPaginator.setEntered(entered: Boolean) {
    this.entered = entered
}
/** The smallest URL the image has, else the original. */
internal fun Image.getSmallestAvailableUrl(): String? = smallURL ?: mediumURL ?: largeURL ?: xlargeURL ?: originalURL
internal fun ItemFromServer.getReferredByItems(): List<FeedItem>? = referredByItems
internal fun ItemFromServer.getType(): String? = type
internal fun FlipboardManager.getCurrentUser(): UserManager = currentUser
internal fun Section.Meta.getAdHints(): AdHints? = adHints
/**
 * The delay is in seconds, as the remote config's name says.
 */
internal fun RemoteConfigFlags.getInsertSimilarArticleDelaySeconds(): Long = insertSimilarArticleDelaySeconds
/** Related stories: the feed of the item's "more stories" section, streamed. */
internal fun FlipboardApi.getRelatedStories(sectionId: String): Observable<ResponseBody> = getFeedUpdate(sectionId)

// What the item menus ask of the user, the section, the client and the API, under their names.
internal val UserManager.isAnonymous: Boolean
    get() = isGuest()
/** "Show less" rows, on unless switched off in the feature preferences. */
internal val FlipboardManager.isLessLikeThisEnabled: Boolean
    get() = FeatureFlags.Feature("pref_key_enable_less_like_this").isEnabled()
/** Muting a topic from the show-less sheet, on unless switched off in the feature preferences. */
internal val FlipboardManager.isTopicMutingEnabled: Boolean
    get() = FeatureFlags.Feature("pref_key_enable_topic_muting").isEnabled()
/** Show-less applies to the feeds the user's preferences filter: cover stories, boards and topics. */
internal val Section.allowsShowLess: Boolean
    get() = isFilterableFeed()
/**
 * Edit permission is canContribute for the given user.
 */
internal fun Section.hasEditPermission(user: UserManager): Boolean = canContribute(user)
/** The user's own account sections (likes, notifications), which carry no "why" text or report title. */
internal val Section.isSystemSection: Boolean
    get() = isLikes || remoteId == Section.NOTIFICATIONS_REMOTE_ID
/** A group magazine (community). */
internal val Section.isGroup: Boolean
    get() = isCommunity
/**
 * Property alias for adMetrics, null when the section has none.
 */
internal val Section.adMetricValues: AdMetricValues?
    get() = adMetrics
/**
 * Needs Section to declare a companion object; builds the id through userRemoteId.
 */
internal fun Section.Companion.userSectionId(userId: String): String = userRemoteId(userId)
/**
 * Mutes through muteFollowedAuthor with the author's section link.
 */
internal fun UserManager.muteAuthor(authorSectionLink: FeedSectionLink) = muteFollowedAuthor(authorSectionLink)

/** Pins [itemId] to the top of the magazine (the magazine's pinned-item setting). */
internal fun UserManager.pinItem(magazineTarget: String?, itemId: String?, callback: UserManager.ActionCallback) =
    setPinnedItem(magazineTarget, itemId, callback)
/** Clears the magazine's pinned item. */
internal fun UserManager.unpinItem(magazineTarget: String?, callback: UserManager.ActionCallback) =
    setPinnedItem(magazineTarget, null, callback)
/**
 * Sends the request through the global FlipboardManager instance's FLAP client; unpinItem passes
 * null for itemId to clear the pin.
 */
private fun setPinnedItem(magazineTarget: String?, itemId: String?, callback: UserManager.ActionCallback) {
    // Runs the request on the IO scheduler and calls back on the main thread, so the callbacks may
    // touch views. Exactly one callback fires: onSuccess when the response reports success, and
    // onFailure when it does not or when the request errors.
    FlipboardManager.instance.flapClient.client.setMagazinePinnedItem(magazineTarget, itemId)
        .subscribeOnIo()
        .observeOnMainThread()
        .subscribe({ if (it.success) callback.onSuccess() else callback.onFailure() }, { callback.onFailure() })
}

/**
 * The activity's toolbarHelper doubles as its message helper; show passes the string on to
 * showMessage.
 */
internal val FlipboardActivity.toaster: DialogHelper
    get() = toolbarHelper
internal fun DialogHelper.show(message: String) = showMessage(message)

/**
 * Makes the same call as fetchBoards above.
 */
internal fun FlapClient.getBoards(): Observable<BoardsResponse> = fetchAllBoards()
/**
 * boardId passes through as given, null included.
 */
internal fun FlipboardApi.getBoardInfo(boardId: String?): Observable<BoardsResponse> = getBoardsByIds(boardId)
/** Removes sources from the board and excludes the topics from it, in one update. */
internal fun FlipboardApi.removeFromBoard(boardId: String?, subsections: List<String?>, topics: List<String?>, version: Int): Observable<BoardsResponse> =
    updateBoardSectionsAndExclusions(boardId, subsections, topics, version)
/**
 * Arguments pass straight through: the preference type, the entity and context, a timestamp and
 * the undo flag.
 */
internal fun FlipboardApi.lessLikeThis(type: String, entity: String?, context: String?, ts: Long, undo: Boolean) =
    submitNegativePreference(type, entity, context, ts, undo)
/**
 * Calls flagItemByType with the item id, section id and URL of what is flagged, plus the flag
 * type.
 */
internal fun FlipboardApi.flagItem(itemId: String?, sectionId: String?, url: String?, type: String) =
    flagItemByType(itemId, sectionId, url, type)

/**
 * Setter forms for the pull-to-refresh page's two text resource ids, one for each side of the flip
 * point.
 */
internal fun PullToRefreshPage.setStateOverFlipTextId(textId: Int) {
    stateOverFlipTextId = textId
}
internal fun PullToRefreshPage.setStateNotOverFlipTextId(textId: Int) {
    stateNotOverFlipTextId = textId
}

/**
 * Nullable, so callers must handle a user with no account for the service.
 */
internal fun UserManager.findAccount(service: String): Account? = findAccountByService(service)
/** More items for the section (a pull at the end of the feed). */
internal fun FeedUpdater.fetchMore(section: Section, isNgl: Boolean) = loadMore(section, isNgl)

/** The app's configuration from the server (the callers' path to [FlipboardSettings.config]). */
internal val FlipboardManager.config: ConfigSetting
    get() = FlipboardSettings.config
/** The user id of the section's owner (a magazine's or profile's author). */
internal val Section.contributorRemoteId: String?
    get() = userId
