/*
 * Holds one feed section: its descriptor (TocSection), the feed items currently loaded, its
 * sidebar groups and a lazily loaded Meta of server-supplied attributes. The secondary
 * constructors fill the descriptor from the many link and item models, and the init block defaults
 * the service to the remote id. Items enter through setItems, which caches them, keeps earlier
 * lists for lookup, rescans for cover and author, and picks up the pinned item; updateTocItem and
 * pickTocItem then choose the thumbnail item and notify observers with SectionMessage values.
 * persist writes changes back: the section itself when Meta reports a change, and the items when
 * markUpdated flagged a pending sync. Pinned and contributor changes go out on one companion bus
 * shared by all sections, so listeners filter by section identity.
 */
package flipboard.service

import android.text.TextUtils
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import app.util.SyncBase
import app.util.nullIfEmpty
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import experiments.SpecialFeedExperiment
import features.NglFeature
import flipboard.gui.section.FeedItemUtils
import flipboard.io.SectionDataStore
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.Note
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.toValidItem
import io.reactivex.rxjava3.core.Observable
import json.JsonMapper
import base.SidebarGroupBase
import app.R.string as Strings
import rx.ItemsTransformer
import rx.ResultSubscriber
import rx.ResultValue
import app.rx.ValueSubject
import app.feed.Logger
import app.util.bindTo
import app.feed.isPremiumSection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The primary constructor only stores the descriptor, and every secondary constructor delegates to
 * it. So the init block's service default is applied first, and a constructor body that assigns
 * service overrides it.
 */
class Section(var toc: TocSection) : SyncBase<Section, Section.SectionMessage, Any>(), MetadataSource {

	/**
	 * A drawer item with no service gets "flipboard", and one with no section title gets its
	 * title; only ConfigSection entries supply a feed type, others pass null.
	 */
	constructor(item: ContentDrawerListItemSection) : this(TocSection(item.remoteid.toString(), (item as? ConfigSection)?.feedType)) {
		with(toc) {
			title = item.title
			sectionTitle = item.sectionTitle ?: title
			imageUrl = item.imageURL
			_private = item._private
		}
		meta.numbered = item.enumerated
		toc.service = item.service ?: "flipboard"
	}

	/**
	 * Wraps one item as a finished single-item section. The id is asserted non-null, so an item
	 * without an id throws here; isExhausted and singleItem keep itemEvents from starting
	 * background refreshes.
	 */
	constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
		setItems(mutableListOf(item))
		isExhausted = true
		singleItem = true
	}

	/**
	 * Builds a section from a group item's children, titled after the item and pictured with the
	 * primary item's author image. Children lacking a sourceURL are given the parent item's
	 * sourceURL.
	 */
	constructor(item: FeedItem, primaryItem: FeedItem) : this(
		item.id!!, item.feedType, item.title, item.service, primaryItem.authorImage?.image, false
	) {
		setItems(item.items?.let { ArrayList(it) } ?: emptyList())
		items.filter { it.sourceURL == null }.forEach { it.sourceURL = item.sourceURL }
		isExhausted = true
		singleItem = true
	}

	constructor(link: FeedSectionLink) : this(TocSection(link.remoteid, link.feedType)) {
		with(toc) {
			title = link.title
			sectionTitle = title
			imageUrl = link.imageURL
			_private = link._private
			isFollowingAuthor = link.isFollowingAuthor
			userid = link.userID
			service = link.service
		}
		meta.canAddToFlipboard = link.canAddToFlipboard
	}

	constructor(frs: FirstRunSection, translatedTitle: String?) : this(TocSection(frs.remoteid, frs.feedType)) {
		with(toc) {
			title = translatedTitle
			sectionTitle = title
			imageUrl = frs.imageURL
			service = "flipboard"
			_private = false
		}
	}

	constructor(item: SearchResultItem) : this(TocSection(item.remoteid.toString(), item.feedType)) {
		with(toc) {
			title = item.title
			sectionTitle = item.title
			imageUrl = item.imageURL
			service = item.service
		}
	}

	constructor(topicInfo: TopicInfo) : this(TocSection(topicInfo.remoteid, topicInfo.feedType)) {
		toc.title = topicInfo.title
		toc.sectionTitle = toc.title
		toc.service = topicInfo.service
	}

	/**
	 * The service name doubles as the remote id, falling back to an empty string when the service
	 * is null. The display name comes from the config service entry.
	 */
	constructor(us: UserService) : this(TocSection(us.service ?: "")) {
		with(toc) {
			service = us.service
			sectionTitle = FlipboardManager.instance.getConfigService(us.service).getName()
			title = sectionTitle
			imageUrl = us.profileImageUrl
			_private = true
		}
	}

	/**
	 * The remote id falls back from the profile section id to the user service name to the
	 * account's own service. The feed type is "profile" only when the user service is "flipboard",
	 * otherwise null. Without a user service, the title and image come from the account itself.
	 */
	constructor(account: Account) : this(
		TocSection(
			account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service,
			if ("flipboard" == account.userService?.service) "profile" else null
		)
	) {
		account.userService?.let { us ->
			with(toc) {
				service = us.service
				title = account.name
				imageUrl = us.profileImageUrl
				_private = true
			}
			meta.sourceURL = us.profileSection?.sourceURL
		} ?: run {
			with(toc) {
				service = account.service
				title = account.name
				imageUrl = account.imageUrl
				_private = true
			}
		}
	}

	/**
	 * Base constructor for plain ids: the title mirrors the section title, and a null service
	 * becomes "flipboard".
	 */
	constructor(
		sectionId: String,
		feedType: String?,
		sectionTitle: String?,
		service: String?,
		image: String?,
		_private: Boolean
	) : this(TocSection(sectionId, feedType)) {
		with(toc) {
			this.sectionTitle = sectionTitle
			title = this.sectionTitle
			imageUrl = image
			this._private = _private
			this.service = service ?: "flipboard"
		}
	}

	/**
	 * A fixed, already complete section: the items and the optional sidebar are given up front,
	 * and the exhausted and single-item flags stop any further loading.
	 */
	constructor(
		sectionId: String,
		feedType: String?,
		sectionTitle: String,
		items: List<FeedItem>,
		sidebar: List<SidebarGroup>?
	) : this(sectionId, feedType, sectionTitle, null, null, false) {
		setItems(items)
		isExhausted = true
		singleItem = true
		sidebar?.let { sidebarGroups = it }
	}

	/**
	 * Row id of this section in the local store, set by restore. A nonzero value makes
	 * isFollowedLocal, and so isFollowed, true.
	 */
	var localId: Int = 0

	/**
	 * The sections table, with localId as the row.
	 */
	override fun getTableName(): String = "sections"

	override fun getRowId(): Int = localId

	/**
	 * Every assignment emits PinnedItemChanged on the shared bus, even one that repeats the
	 * current value; sectionEventsFor turns these events into per-item pinned flags.
	 */
	var pinnedItemId: String? = null
		set(value) {
			field = value
			sectionEventsBus.emit(SectionEvent.PinnedItemChanged(this, value))
		}

	/**
	 * Runs two independent steps. Section metadata is written through the user manager on the IO
	 * thread, but only when Meta reports a change. Items are written only after markUpdated set
	 * pendingSync. The modified flag is cleared here, not by the background save, so only Meta
	 * changes made after this call trigger the next save.
	 */
	fun persist(unsubscribe: Boolean = true) {
		if (meta.modified) {
			log.d { "save section $this" }
			sectionEventsBus.emit(SectionEvent.SectionSaved(this))
			FlipboardManager.instance.runOnIo { currentUser.saveSection(this) }
			meta.modified = false
		}
		if (pendingSync) {
			SectionDataStore.saveItems(this, unsubscribe)
			pendingSync = false
		}
	}

	/**
	 * Cover stories always show the localized title string; other sections prefer the title and
	 * fall back to the section title.
	 */
	val displayTitle: String?
		get() {
		return if (isCoverStoriesFeed)
			FlipboardManager.instance.appContext.getString(Strings.coverStoriesTitle)
		else {
			toc.title ?: toc.sectionTitle
		}
	}

	var initialized = false

	private var followable = true

	var position = 0

	var items: List<FeedItem> = emptyList()
		private set

	/**
	 * Holds every item from earlier item lists except ads. findItem uses it to find items after
	 * setItems has replaced the list. This set only grows.
	 */
	private var uniqueItems = setOf<FeedItem>()

	/**
	 * Null or empty means not loaded; getSidebarGroups then reads the stored groups.
	 */
	private var sidebarGroups: List<SidebarGroup>? = ArrayList(4)

	val pageEvents = ValueSubject<SectionItemEvent>()
	val itemEventBus get() = pageEvents

	/**
	 * Written only by markUpdated.
	 */
	private var lastRequestTime: Long = 0

	/**
	 * @see hasStyle
	 */
	var style: String? = null

	/**
	 * When set, overridePageHeaderRemoteId returns this value instead of the section's remote id.
	 */
	private var overrideRemoteId: String? = null

	var pageCount: Int = 0

	var pageToken: String? = null

	var pageName: String? = null

	var adMetrics: AdMetricValues? = null
	var extras: Map<String, Any>? = null

	@Transient
	var isTemporary = false

	/** A section the app fills itself (the user's feed, news, activity): nothing is fetched for it. */
	var isLocalOnly = false

	var sectionKey: String? = null

	/**
	 * Loaded from the data store on first access, including access through toString. A fresh Meta
	 * is used when nothing is stored.
	 */
	val meta: Meta by lazy {
		SectionDataStore.loadMeta(this) ?: Meta()
	}

	/**
	 * Cleared whenever setItems installs a new list.
	 */
	val pendingItems: MutableList<FeedItem> = ArrayList()

	/**
	 * A group with at least one child is replaced by its first child. An empty group, or one with
	 * null children, is kept as is.
	 */
	var tocItem: FeedItem? = null
		set(value) {
			field = value
			// a group is represented by its first child
			if (value != null && value.isGroup) {
				value.items?.firstOrNull()?.let { field = it }
			}
		}

	val tocSection: TocSection
		get() = toc

	/**
	 * Atomic, so setInProgress can swap the value and learn the old one in one step.
	 */
	private val inProgress = AtomicBoolean()

	private var extraItems = emptyList<Any>()

	/**
	 * Runs before any secondary constructor body, so the remote id stands in as the service only
	 * until a body assigns one.
	 */
	init {
		if (toc.service == null) {
			toc.service = toc.remoteid
		}
	}

	/**
	 * Group items that arrived before their group existed in sidebarGroups. They are replayed at
	 * "EOS" and then dropped.
	 */
	private val sidebarPending = arrayListOf<FeedItem>()

	var contributors: MutableList<Commentary>? = null
		private set

	var isMarked = false

	private val currentUser: UserManager
		get() = FlipboardManager.instance.currentUser

	val remoteId: String
		get() = toc.remoteid

	val serviceName: String
		get() = toc.service ?: "flipboard"

	val feedType: String?
		get() = toc.feedType

	val userId: String?
		get() = toc.userid

	/**
	 * Finds the group with the item's groupId and replaces its items with the item's children; the
	 * impression value is copied only when present. Returns null when there are no groups or none
	 * matches, and handleSidebarItem then queues the item.
	 */
	private fun updateSidebarGroup(item: FeedItem): SidebarGroup? {
		sidebarGroups?.let {
			val matchingGroup = it.firstOrNull { group -> group.groupId == item.groupId }
			matchingGroup?.let { group ->
				group.clearItems()
				group.addItems(item.items)
				item.impressionValue?.let { iv -> group.impressionValue = iv }
				return group
			}
		}

		return null
	}

	var coverItem: FeedItem? = null
		private set

	private var heroItem: FeedItem? = null

	var isContentLoaded = false

	/** When the last refresh of this section finished (FeedUpdater); 0 makes the TOC refresh it again. */
	var lastUpdateTime2: Long = 0L

	var isExhausted = false

	var singleItem = false
		private set

	private var pendingSync = false

	var refreshRequested = false

	/**
	 * localId is zero until restore assigns the stored row id.
	 */
	private fun isFollowedLocal(): Boolean {
		return localId != 0
	}

	/**
	 * any stops at the first item that pickTocItem accepts, and pickTocItem itself sets tocItem
	 * and notifies. Only when no item qualifies, or the list is empty, is tocItem cleared and
	 * NEW_TOC_ITEM sent with null.
	 */
	fun updateTocItem() {
		var shouldUpdate = false

		if (items.isNotEmpty()) {
			if (items.any {
					pickTocItem(it)
				}) {
				shouldUpdate = true
			}
		}

		if (!shouldUpdate) {
			tocItem = null
			notifyObservers(SectionMessage.NEW_TOC_ITEM, null)
		}
	}

	//indicates if all of the items coming from server are with same author.
	var isSameAuthor = false
		private set

	var isHidden = false

	/**
	 * Picks the first valid section cover and checks whether all items share one author.
	 */
	private fun scanItems() {
		// Starts true, so an empty list, or a list whose items all share one username, counts as
		// same-author.
		isSameAuthor = true
		var feedItem: FeedItem? = null
		var previousUsername: String? = null
		for (item1 in items) {
			// Only the first valid cover is kept.
			if (item1.isSectionCover && SectionCovers.isValid(item1) && feedItem == null) {
				feedItem = item1
			}
			val primaryItem = item1.primaryItem
			// The first item with a username sets the reference and is skipped. Examples:
			// usernames [null, a, a] give false, because the first item has none; [a, a, b] give
			// false at b; [a, a] stay true.
			if (previousUsername == null && primaryItem.authorUsername != null) {
				previousUsername = primaryItem.authorUsername
				continue
			}
			if (primaryItem.authorUsername == null || previousUsername != primaryItem.authorUsername) {
				isSameAuthor = false
				continue
			}
		}
		// coverItem is only replaced here, never cleared, so a list without a valid cover keeps
		// the previous one.
		feedItem?.let {
			coverItem = it
		}
	}

	/**
	 * Loads stored items if none are in memory, then searches the current list, then the earlier
	 * lists kept in uniqueItems, then the shared FeedItemCache. A null id returns null without
	 * loading anything.
	 */
	fun findItem(itemId: String?): FeedItem? {
		itemId?.let {
			getOrLoadItems()
			return (this.items.asSequence() + uniqueItems.asSequence()).mapNotNull {
				findItemById(it, itemId)
			}.firstOrNull()
				?: FeedItemCache.get(remoteId, itemId)
		}

		return null
	}

	/**
	 * Search order for one item: a group matches by its own id, otherwise by recursing into its
	 * children. A plain item matches by its own id, then its primary item, then the primary's
	 * original. If the plain item has children, only those are checked, one level deep and by id,
	 * and the method returns there; refersTo and similarItems are reached only for childless
	 * items.
	 */
	private fun findItemById(item: FeedItem, itemId: String): FeedItem? {
		if (item.isGroup) {
			if (item.id == null || item.id != itemId) {
				item.items?.forEach { child ->
					findItemById(child, itemId)?.let { return it }
				}
				return null
			}
			return item
		}
		if (item.id != null && item.id == itemId) {
			return item
		}
		if (item.primaryItem.id != null && item.primaryItem.id == itemId) {
			return item.primaryItem
		}
		if (item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == itemId) {
			return item.primaryItem.findOriginal()
		}
		if (!item.items.isNullOrEmpty()) {
			return item.items!!.firstOrNull { it.id == itemId }
		}
		if (item.isActivityItem && item.refersTo != null) {
			return findItemById(item.refersTo!!, itemId)
		}
		return item.similarItems?.firstOrNull { it.id == itemId }
	}

	fun isCoverStories(): Boolean {
		return isCoverStoriesFeed
	}

	/**
	 * Forces the cover type, and borrows the available image when no cover image is set. The item
	 * becomes coverItem only if SectionCovers accepts it after those changes.
	 */
	private fun prepareCoverItem(item: FeedItem) {
		if (!item.isSectionCover) {
			item.type = "sectionCover"
		}
		if (item.coverImage == null) {
			item.coverImage = item.availableImage
		}
		if (SectionCovers.isValid(item)) {
			coverItem = item
		}
	}

	/**
	 * The existing cover keeps its identity but takes the new item as mainItem, along with that
	 * item's cover image. With no cover, only the save and the notifications happen.
	 * markUpdated(true) makes persist save the items too; observers then get NEW_TOC_ITEM and
	 * END_UPDATE.
	 */
	fun replaceCoverItem(item: FeedItem) {
		coverItem?.let { coverItem ->
			coverItem.mainItem = item
			coverItem.coverImage = item.coverImage
			prepareCoverItem(coverItem)
		}

		markUpdated(true)
		persist()

		updateTocItem()

		notifyObservers(SectionMessage.NEW_TOC_ITEM, null)
		notifyObservers(SectionMessage.END_UPDATE, true)
	}

	/**
	 * Records the request time; passing true makes the next persist save the items.
	 */
	fun markUpdated(pendingSync: Boolean) {
		lastRequestTime = System.currentTimeMillis()
		this.pendingSync = pendingSync
	}

	/**
	 * Saves the items right away, passing false for saveItems' unsubscribe argument, and clears
	 * the pending flag so a later persist does not save them again.
	 */
	fun finishUpdate() {
		pendingSync = false
		SectionDataStore.saveItems(this, false)
	}

	/**
	 * True when the experiment is active, or when the section is a bundle, has a video icon, is
	 * premium or has an nglConfigs entry. itemEvents passes this value to
	 * FeedUpdater.updateSection.
	 */
	val isSpecialFeed: Boolean
		get() {
		return SpecialFeedExperiment.isActive() || isBundle || hasVideoIcon() || isPremiumSection || nglConfigs != null
	}

	/**
	 * Reads the store only when the in-memory list is empty. If the stored list is also empty, it
	 * is read again on the next call.
	 */
	fun getOrLoadItems(): List<FeedItem> {
		if (items.isEmpty()) {
			setItems(SectionDataStore.loadItems(this))
			if (tocItem == null) {
				updateTocItem()
			}
		}
		return items
	}

	/**
	 * Does nothing while the in-progress flag is set. Otherwise drops items, cover, hero and
	 * sidebar, clears the store, and lets updateTocItem null the toc item now that the list is
	 * empty.
	 */
	fun clearContent() {
		if (!isInProgress) {
			setItems(emptyList())
			coverItem = null
			heroItem = null
			sidebarGroups = ArrayList(4)
			updateTocItem()
			SectionDataStore.clear(this)
		}
	}

	val isLikes: Boolean
		get() {
		return remoteId.contains("flipboard/curator%2Flikes")
	}

	fun isActive(): Boolean {
		return !isExhausted && !isHidden
	}

	fun hasItems(): Boolean {
		return !items.isEmpty()
	}

	/**
	 * Searches a list flattened one level (a group contributes its children, a plain item itself)
	 * for the next item of the type that toValidItem accepts. indexOf gives -1 for an item not in
	 * the list, which makes startIndex 0, so the search then covers the whole list.
	 */
	fun findNextItemOfType(item: FeedItem, type: String): FeedItem? {
		val allItems = mutableListOf<FeedItem>()
		items.forEach {
			allItems.addAll(it.items ?: listOf(it))
		}

		val startIndex = allItems.indexOf(item) + 1
		var nextItem: FeedItem? = null
		if (startIndex < allItems.size) {
			nextItem = allItems.subList(startIndex, allItems.size).firstOrNull {
				it.isType(type) && it.toValidItem(false) != null
			}
		}

		return nextItem
	}

	/**
	 * Uses the same one-level flattening. An item at index 0, or one not found (-1), returns null;
	 * otherwise the nearest earlier match is returned.
	 */
	fun findPreviousItemOfType(item: FeedItem, type: String): FeedItem? {
		val allItems = mutableListOf<FeedItem>()
		items.forEach {
			allItems.addAll(it.items ?: listOf(it))
		}

		val index = allItems.indexOf(item)
		var previousItem: FeedItem? = null
		if (index > 0) {
			previousItem = allItems.subList(0, index).lastOrNull {
				it.isType(type) && it.toValidItem(false) != null
			}
		}

		return previousItem
	}

	/**
	 * A missing toc item also counts, so itemEvents refreshes sections that have never picked one.
	 */
	fun needsRefresh(): Boolean {
		return refreshRequested || tocItem == null
	}

	fun hasStyle(style: String): Boolean {
		return style == this.style
	}

	/**
	 * Cached groups are emitted on the main thread. When none are cached, the stored groups are
	 * loaded and cached as each list arrives.
	 */
	fun getSidebarGroups(): Observable<List<SidebarGroup>> {
		val groups = sidebarGroups
		return if (groups.isNullOrEmpty()) {
			SectionDataStore.loadSidebarGroups(this).map {
				sidebarGroups = it
				it
			}
		} else {
			Observable.just<List<SidebarGroup>>(groups).observeOnMainThread()
		}
	}

	/** [getSidebarGroups] as the feed holders and group sheets read it. */
	val sidebarGroupsObservable: Observable<List<SidebarGroup>> get() = getSidebarGroups()

	fun cachedSidebarGroups(): List<SidebarGroup>? {
		return sidebarGroups
	}

	/** Profile sections show their sidebar (profile box, groups), which only a feed fetch brings. */
	fun needsMetadata(): Boolean = isProfile

	/** The sidebar metadata from the last fetch, or null before there is any. */
	fun getMetadata(): List<SidebarGroup>? = sidebarGroups?.takeIf { it.isNotEmpty() }

	val contentServiceName: String
		get() = meta.contentService ?: serviceName

	fun postMessage(message: SectionMessage, arg: Any?) = notifyObservers(message, arg)

	fun isSingleItem(): Boolean = singleItem

	fun isFinished(): Boolean {
		return isExhausted
	}

	val isExhaustedSection: Boolean
		get() {
		return isFinished()
	}

	fun saveSection() {
		persist()
	}

	val isCoverStoriesFeed: Boolean
		get() {
		return "auth/flipboard/coverstories" == toc.remoteid
	}

	val isCommunity: Boolean
		get() {
		return ("community" == toc.feedType)
	}

	/**
	 * Exact comparison; the companion isSameRemoteId ignores the "auth/" prefix instead.
	 */
	fun isSameRemoteId(section: Section): Boolean {
		return toc.remoteid == section.toc.remoteid
	}

	/**
	 * A null or empty display name falls back to the username.
	 */
	val authorName: String?
		get() = when {
			!TextUtils.isEmpty(meta.authorDisplayName) -> meta.authorDisplayName
			else -> meta.authorUsername
		}

	val isPrivate: Boolean
		get() {
		return toc._private
	}

	/**
	 * The filterable flag (cover stories, boards, topics) is handed to the user manager's mute
	 * check together with the item.
	 */
	fun isMuted(item: FeedItem): Boolean {
		return currentUser.isItemMuted(item, isFilterableFeed())
	}

	fun isFilterableFeed(): Boolean {
		return isCoverStoriesFeed || isBoard || isTopic
	}

	/**
	 * Cover stories depend on the config switch or a forced override. Topics and boards depend on
	 * the user not having disabled personalization. Every other section returns false.
	 */
	fun canPersonalize(): Boolean {
		return if (isCoverStoriesFeed) {
			FlipboardSettings.config.enablePersonalizeForYou || FlipboardManager.instance.isPersonalizationForced()
		} else {
			(isTopic || isBoard) && !FlipboardManager.instance.currentUser.isPersonalizationDisabled()
		}
	}

	/**
	 * @Return true when the section is a "profile", whether it's the current user's
	 * own profile or someone else's.
	 */
	val isProfile: Boolean
		get() {
			return "profile" == toc.feedType
		}

	/**
	 * @Return true when the section is a profile of the "flipboard" service
	 */
	val isFlipboardProfile: Boolean
		get() {
			return isProfile && "flipboard" == serviceName
		}

	/**
	 * The section's own override wins; otherwise the current user's state is used, where any level
	 * may be null.
	 */
	val prominenceType: String?
		get() = toc.prominenceOverrideType ?: FlipboardManager.instance.currentUser.userState?.state?.data?.prominenceOverrideType

	/**
	 * Only "flipboard" profiles qualify: either through the privateProfile style, or through a
	 * profile page box among the sidebar render hints when the current user is not the owner.
	 */
	fun hasPrivateProfileSidebar(): Boolean {
		return if (isFlipboardProfile) {
			hasStyle("privateProfile") || (sidebarGroups ?: emptyList()).asSequence()
				.flatMap { it.renderHints.asSequence() }
				.any {
					it.style == "profile" && it.type == "pageboxProfile" && !isOwner(FlipboardManager.instance.currentUser)
				}
		} else {
			false
		}
	}

	val partnerId: String? get() = meta.partnerId
	val noItemsText: String? get() = meta.noItemsText

	val overridePageHeaderRemoteId: String get() = overrideRemoteId ?: toc.remoteid

	/**
	 * With the feature off the list is empty and the result is null; otherwise the first config
	 * whose remoteIds include this section is returned.
	 */
	val nglConfigs: NglFeedConfig?
		get() = (if (!NglFeature.isEnabled()) emptyList() else FlipboardSettings.config.nGLFeedConfigs).firstOrNull {
			it.remoteIds.contains(remoteId)
		}

	val topicImage: Image? get() = meta.topicImage

	/** Set on the sections first launch adds from a Branch deep link (reported with that source). */
	var isUpdating: Boolean = false

	val isInProgress: Boolean
		get() {
		return inProgress.get()
	}

	/**
	 * getAndSet returns the old value, so IN_PROGRESS is sent only when the flag flips; repeated
	 * calls with the same value are silent.
	 */
	fun setInProgress(inProgress: Boolean) {
		if (this.inProgress.getAndSet(inProgress) != inProgress) {
			notifyObservers(SectionMessage.IN_PROGRESS, inProgress)
		}
	}

	/**
	 * Scans every item and returns the key of the last item that carries one, or null when none
	 * does.
	 */
	val nextPageKey: String?
		get() {
		val pageKeys = mutableListOf<String>()
		items.forEach { feedItem ->
			feedItem.nextPageKey?.let {
				pageKeys.add(it)
			}
		}
		return pageKeys.lastOrNull()
	}

	val isMagazine: Boolean
		get() {
		return ("magazine" == toc.feedType)
	}

	/**
	 * Any visibility other than "public" counts as private; magazineVisibility defaults to
	 * "public".
	 */
	fun isPrivateMagazine(): Boolean {
		return isMagazine && (meta.magazineVisibility != "public")
	}

	fun isPublicMagazine(): Boolean {
		return isMagazine && (meta.magazineVisibility == "public")
	}

	val isFollowed: Boolean
		get() {
		return isFollowedLocal() || toc.isFollowingAuthor
	}

	val isTopic: Boolean
		get() {
		return ("topic" == toc.feedType)
	}

	/**
	 * Prefers the stored board id, otherwise strips the board prefix from the remote id. A remote
	 * id without the prefix is returned whole, and one equal to the prefix gives null through
	 * ifEmpty.
	 */
	val boardRemoteId: String?
		get() {
			return toc.boardId ?: toc.remoteid.removePrefix("auth/flipboard/board%2F").ifEmpty { null }
		}

	/**
	 * The likes feed is never followable, whatever followable holds.
	 */
	val isFollowable: Boolean
		get() {
			return followable && remoteId != "auth/flipboard/curator%2Flikes"
		}

	val isEdition: Boolean
		get() {
			return remoteId.contains("flipboard/edition") || remoteId.contains("flipboard/currentedition")
		}

	val isBundle: Boolean
		get() = ("bundle" == toc.feedType)

	/**
	 * A null uid or the uid "0" never matches, so no profile counts as their own.
	 */
	fun isOwnProfile(): Boolean {
		if (isProfile) {
			val uid = FlipboardManager.instance.currentUser.uid
			if (uid != null && uid != "0") {
				return uid == toc.userid
			}
		}
		return false
	}

	val title: String? get() = toc.title
	@get:JvmName("tocImageUrl") val imageUrl: String? get() = toc.imageUrl
	val sectionId: String get() = remoteId
	val boardId: String? get() = boardRemoteId

	/** The user made this magazine (same as [isOwner]). */
	fun isAuthor(user: UserManager): Boolean = isOwner(user)

	fun isOwnedBy(user: UserManager): Boolean = isOwner(user)

	/** Whether the user may follow this section (same as [canAddToFlipboardFor]). */
	fun canFollow(user: UserManager): Boolean = canAddToFlipboardFor(user)

	fun isOwner(user: UserManager): Boolean {
		return isOwnUserId(user.uid)
	}

	/**
	 * Magazines accept owners and users for whom findMagazineByRemoteId finds the magazine.
	 * Communities accept members. Every other section accepts no one.
	 */
	fun canContribute(userManager: UserManager): Boolean {
		return (isMagazine && (isOwner(userManager) || userManager.findMagazineByRemoteId(remoteId) != null)) || (isCommunity && meta.isMember)
	}

	fun hasVideoIcon(): Boolean {
		return remoteId.startsWith("flipboard/list%2Fvideos%2F") || meta.videoIcon
	}

	fun isBlockedProfile(): Boolean {
		return isProfile && toc.isBlockingAuthor
	}

	fun setBlockingAuthor(blocking: Boolean) {
		toc.isBlockingAuthor = blocking
	}

	/**
	 * Both checks need a dynamic feed; isDynamicToday also accepts editions.
	 */
	val isTodayFeed: Boolean
		get() {
		return meta.dynamicFeed && toc.isTodayFeed
	}

	val isDynamicToday: Boolean
		get() {
		return meta.dynamicFeed && (toc.isTodayFeed || isEdition)
	}

	/**
	 * Handles the sidebar stream. "sidebar" replaces all groups and persists. "group" fills a
	 * matching group or queues the item. "EOS" replays the queue, notifies NEW_SIDEBAR_DATA and
	 * stores the sidebar. Queued items whose group still does not exist at EOS are dropped, and
	 * other types are ignored.
	 */
	fun handleSidebarItem(item: FeedItem) {
		when (item.sidebarType) {
			"sidebar" -> {
				// A sidebar item without groups leaves an empty list, which getSidebarGroups
				// treats as not loaded.
				sidebarGroups = item.groups?.let { ArrayList(it) } ?: emptyList()
				meta.profileSectionLink = item.profileSectionLink
				persist()
			}
			"group" -> {
				// if there is no data for this group yet, add it to the sidebar pending queue
				if (updateSidebarGroup(item) == null) {
					sidebarPending.add(item)
				}
			}
			"EOS" -> {
				for (groupItem in sidebarPending) {
					updateSidebarGroup(groupItem)
				}
				sidebarPending.clear()
				notifyObservers(SectionMessage.NEW_SIDEBAR_DATA, null)
				SectionDataStore.saveSidebar(this)
			}
			else -> {
			}
		}
	}

	/** Whether the item is this section's pinned item, now and on each change (the names the item views use). */
	fun observePinned(bindToView: View, itemId: String?): Observable<Boolean> = sectionEventsFor(bindToView, itemId)
	fun observeItemPinned(bindToView: View, itemId: String?): Observable<Boolean> = sectionEventsFor(bindToView, itemId)
	fun observePinnedState(bindToView: View, itemId: String?): Observable<Boolean> = sectionEventsFor(bindToView, itemId)

	/**
	 * Listens on the shared bus for this exact section instance, starts with the current pinned
	 * id, and maps each value to whether it equals itemId. Examples: with "a" pinned, itemId "a"
	 * gives true and "b" gives false; with nothing pinned, a null itemId gives true.
	 */
	fun sectionEventsFor(bindToView: View, itemId: String?): Observable<Boolean> {
		return sectionEventsBus.events()
			.filter { it is SectionEvent.PinnedItemChanged && it.section === this }
			.bindTo(bindToView)
			.observeOnMainThread()
			.startWithItem(SectionEvent.PinnedItemChanged(this, pinnedItemId))
			.map {
				(it as SectionEvent.PinnedItemChanged).pinnedItemId == itemId
			}
	}

	fun clearPinnedItem() {
		pinnedItemId = null
	}

	/**
	 * All of these must hold: not single-item, followable, allowed by Meta, neither owned by the
	 * user nor among the user's magazines, not a private profile, not blocked, not a board and not
	 * cover stories.
	 */
	fun canAddToFlipboardFor(userManager: UserManager): Boolean {
		val hasPrivateProfile = hasStyle("privateProfile")
		val userOwnsMagazine = isMagazine && (userManager.findMagazineByRemoteId(remoteId) != null)
		return !singleItem && isFollowable && meta.canAddToFlipboard && !isOwner(userManager) && !userOwnsMagazine && !hasPrivateProfile && !isBlockedProfile() && !isBoard && !isCoverStoriesFeed
	}

	/**
	 * The order matters. The outgoing list goes into uniqueItems before it is replaced, the new
	 * items are cached, and then scanItems works on the new list. pinnedItemId changes only when
	 * the new list has a pinned item, so a list without one keeps the previous pin.
	 */
	fun setItems(items: List<FeedItem>) {
		addUniqueItems(this.items)
		items.forEach { FeedItemCache.putForSection(this, it) }

		this.items = items
		scanItems()
		pendingItems.clear()

		items.firstOrNull { it.pinned }?.let {
			pinnedItemId = it.id
		}
	}

	/**
	 * An in-memory list is emitted as is. A list loaded from the store is installed through
	 * setItems and resets isExhausted.
	 */
	fun itemsObservable(): Observable<List<FeedItem>> {
		return if (items.isNotEmpty()) {
			Observable.just(items)
		} else {
			SectionDataStore.loadItemsObservable(this).doOnNext {
				setItems(it)
				isExhausted = false
			}
		}
	}

	fun getExistingItems() = itemEvents

	/**
	 * Emits beginning and middle markers, then one ItemLoaded per item, then an end marker. While
	 * mapping the list it fills in a missing toc item. When online and not single-item, it asks
	 * FeedUpdater for a background refresh if the list is empty or needsRefresh holds.
	 */
	val itemEvents: Observable<SectionItemEvent>
		get() {
		return Observable.concat<SectionItemEvent>(
			listOf(
				Observable.just(SectionItemEvent.BeginningMarker(false)),
				Observable.just(SectionItemEvent.MiddleMarker(false)),
				itemsObservable().map { list ->
					if (tocItem == null && items.isNotEmpty()) {
						updateTocItem()
					}
					val shouldRefreshInBackground = !singleItem && FlipboardManager.instance.networkManager.isConnected
					val needsUpdate = list.isEmpty() || needsRefresh()
					if (shouldRefreshInBackground && needsUpdate) {
						println("Refreshing feed (${list.isEmpty()}, ${needsRefresh()})")
						FeedUpdater.updateSection(this, true, isSpecialFeed)
					}
					list.map { SectionItemEvent.ItemLoaded(false, it) }
				}.compose(ItemsTransformer()),
				Observable.just(SectionItemEvent.EndMarker(false))
			)
		)
	}

	/**
	 * Every setter sets modified only when the value actually changes, and persist reads that flag
	 * to decide whether to save. Several setters also ignore null, and
	 * lastShownFollowDiscoveryTimeMillis ignores 0, so those fields cannot be set back to null or
	 * 0 through their setters.
	 */
	class Meta : SidebarGroupBase() {
		var authorUsername: String? = null
			set(name) {
				if (name != null && field != name) {
					field = name
					modified = true
				}
			}

		var authorImage: Image? = null
			set(image) {
				if (image != null && field != image) {
					field = image
					modified = true
				}
			}

		var authorDescription: String? = null
			set(name) {
				if (field != name) {
					field = name
					modified = true
				}
			}

		var sourceURL: String? = null
			set(sourceURL) {
				if (field != sourceURL) {
					field = sourceURL
					modified = true
				}
			}

		var briefingSectionImageUrl: String? = null
			set(briefingSectionImageUrl) {
				if (field != briefingSectionImageUrl) {
					field = briefingSectionImageUrl
					modified = true
				}
			}

		var briefingCategoryId: String? = null
			set(briefingCategoryId) {
				if (field != briefingCategoryId) {
					field = briefingCategoryId
					modified = true
				}
			}

		var lastUpdateTime: Long? = null
			set(lastUpdateTime) {
				if (field != lastUpdateTime) {
					field = lastUpdateTime
					modified = true
				}
			}

		var sponsoredAuthor: Author? = null
			set(sponsoredAuthor) {
				if (field != sponsoredAuthor) {
					field = sponsoredAuthor
					modified = true
				}
			}

		var partnerId: String? = null
			set(partnerId) {
				if (partnerId != null && field != partnerId) {
					field = partnerId
					modified = true
				}
			}

		var magazineTarget: String? = null
			set(magazineTarget) {
				if (magazineTarget != null && field != magazineTarget) {
					field = magazineTarget
					modified = true
				}
			}

		var profileSectionLink: FeedSectionLink? = null
			set(profileSectionLink) {
				if (profileSectionLink != null && field != profileSectionLink) {
					field = profileSectionLink
					modified = true
				}
			}

		var canAddToFlipboard: Boolean = true
			set(canAddToFlipboard) {
				if (field != canAddToFlipboard) {
					field = canAddToFlipboard
					modified = true
				}
			}

		var canShare: Boolean = true
			set(canShare) {
				if (field != canShare) {
					field = canShare
					modified = true
				}
			}

		var joinTarget: String? = null
			set(joinTarget) {
				if (field != joinTarget) {
					field = joinTarget
					modified = true
				}
			}

		var magazineContributorsCanInviteOthers: Boolean = false
			set(magazineContributorsCanInviteOthers) {
				if (field != magazineContributorsCanInviteOthers) {
					field = magazineContributorsCanInviteOthers
					modified = true
				}
			}

		var magazineBellNotificationsEnabled: Boolean = false
			set(magazineBellNotificationsEnabled) {
				if (field != magazineBellNotificationsEnabled) {
					field = magazineBellNotificationsEnabled
					modified = true
				}
			}

		var magazineVisibility: String = "public"
			set(magazineVisibility) {
				if (field != magazineVisibility) {
					field = magazineVisibility
					modified = true
				}
			}

		var campaignTarget: String? = null
			set(campaignTarget) {
				if (campaignTarget != null && field != campaignTarget) {
					field = campaignTarget
					modified = true
				}
			}

		var numbered: Boolean = false
			set(numbered) {
				if (field != numbered) {
					field = numbered
					modified = true
				}
			}

		var noItemsText: String? = null
			set(noItemsText) {
				if (noItemsText != null && field != noItemsText) {
					field = noItemsText
					modified = true
				}
			}

		var reason: Note? = null
			set(reason) {
				if (field != reason) {
					field = reason
					modified = true
				}
			}

		var adHints: AdHints? = null
			set(adHints) {
				if (field != adHints) {
					field = adHints
					modified = true
				}
			}

		var contentService: String? = null
			set(contentService) {
				if (contentService != null && field != contentService) {
					field = contentService
					modified = true
				}
			}

		var reasonSimple: Note? = null
			set(reasonSimple) {
				if (field != reasonSimple) {
					field = reasonSimple
					modified = true
				}
			}

		var authorDisplayName: String? = null
			set(name) {
				if (name != null && field != name) {
					field = name
					modified = true
				}
			}

		var rootTopic: String? = null
			set(rootTopic) {
				if (rootTopic != null && field != rootTopic) {
					field = rootTopic
					modified = true
				}
			}

		var topicImage: Image? = null
			set(topicImage) {
				if (topicImage != null && field != topicImage) {
					field = topicImage
					modified = true
				}
			}

		var mastHeadAvatarLight: Image? = null
			set(mastHeadAvatarLight) {
				if (mastHeadAvatarLight != null && field != mastHeadAvatarLight) {
					field = mastHeadAvatarLight
					modified = true
				}
			}

		var mastheadLogoLight: Image? = null
			set(mastheadLogoLight) {
				if (mastheadLogoLight != null && field != mastheadLogoLight) {
					field = mastheadLogoLight
					modified = true
				}
			}

		var mastheadLogoDark: Image? = null
			set(mastheadLogoDark) {
				if (mastheadLogoDark != null && field != mastheadLogoDark) {
					field = mastheadLogoDark
					modified = true
				}
			}

		var dynamicFeed: Boolean = false
			set(dynamicFeed) {
				if (field != dynamicFeed) {
					field = dynamicFeed
					modified = true
				}
			}

		var verifiedType: String? = null
			set(verifiedType) {
				if (verifiedType != null && field != verifiedType) {
					field = verifiedType
					modified = true
				}
			}

		var videoIcon: Boolean = false
			set(videoIcon) {
				if (field != videoIcon) {
					field = videoIcon
					modified = true
				}
			}

		var lastShownFollowDiscoveryTimeMillis: Long = 0
			set(lastShownFollowDiscoveryTimeMillis) {
				if (lastShownFollowDiscoveryTimeMillis != 0L && field != lastShownFollowDiscoveryTimeMillis) {
					field = lastShownFollowDiscoveryTimeMillis
					modified = true
				}
			}

		var isMember: Boolean = true
			set(status) {
				if (field != status) {
					field = status
					modified = true
				}
			}

		/**
		 * persist clears this flag once it has scheduled the save.
		 */
		@Transient
		var modified = false

		companion object {
			const val ROOT_TOPIC_NONE: String = "no_root_topic-bag_board"
		}
	}

	/**
	 * Reading meta here loads it from the store on first use.
	 */
	override fun toString(): String {
		return ("Section[id=" + localId +
				", pos=" + position +
				": service=" + serviceName +
				", sectionId=" + remoteId +
				", remoteId=" + remoteId +
				", title=" + displayTitle +
				", nitems=" + items.size +
				", meta=" + meta +
				", observers=" + observers() + "]")
	}

	/**
	 * The entries a feed item contributes to the toc list: the children of a plain group,
	 * otherwise the item itself.
	 */
	private fun tocItemsOf(feedItem: FeedItem): List<FeedItem> {
		// Only groups that are not isDiscoMod and whose franchise preferredLayoutStyle is not
		// "carousel" expand into their children. Such a group with null children stays as one
		// entry.
		if (!feedItem.isDiscoMod && feedItem.type == "group") {
			if (feedItem.customizer?.customizations?.franchise?.preferredLayoutStyle != "carousel") {
				return feedItem.items ?: listOf(feedItem)
			}
		}
		return listOf(feedItem)
	}

	/**
	 * Return the index in the list that the toc will display,
	 * looking at a flattened tree of groups and items.
	 */
	fun indexInTocList(feedItem: FeedItem): Int {
		// First looks for the item among the entries; failing that, returns the index of the entry
		// whose children contain it, or -1. Example: [A, carousel G with c1 and c2, B] flattens to
		// [A, G, B], so c2 gives 1.
		val allItems = mutableListOf<FeedItem>()
		items.forEach {
			allItems.addAll(tocItemsOf(it))
		}

		var index = allItems.indexOf(feedItem)
		if (index >= 0) {
			return index
		} else {
			index = 0
			allItems.forEach {
				if (it.items?.contains(feedItem) == true) {
					return index
				} else {
					index++
				}
			}

			return -1
		}
	}

	/**
	 * Fetches the magazine's contributors on the IO scheduler. On a successful response the list
	 * is replaced and ContributorsChanged goes out on the shared bus; an unsuccessful response
	 * leaves the list unchanged.
	 */
	fun loadContributors() {
		FlipboardManager.instance.flapClient.client
			.getMagazineContributors(remoteId)
			.subscribeOnIo()
			.doOnNext { response ->
				if (response.success) {
					contributors = response.contributors.toMutableList()
					sectionEventsBus.emit(SectionEvent.ContributorsChanged(this))
				}
			}
			.subscribe(ResultSubscriber())
	}

	fun removeContributor(contributorToRemove: Commentary, resultObserver: FlapClient.ResultCallback<Map<String, Any>>) {
		// Requires meta.magazineTarget; a null target throws before any request is made.
		removeContributorFrom(meta.magazineTarget!!, contributorToRemove, resultObserver)
	}

	fun removeContributorFrom(magazineTarget: String, contributorToRemove: Commentary, resultObserver: FlapClient.ResultCallback<Map<String, Any>>?) {
		removeContributorById(magazineTarget, contributorToRemove.userid, resultObserver)
	}

	/**
	 * On success the contributor is removed from the local list, the caller is told, and then
	 * CONTRIBUTORS_CHANGED is sent. On error only the caller is told.
	 */
	fun removeContributorById(magazineTarget: String, userToRemoveId: String?, resultObserver: FlapClient.ResultCallback<Map<String, Any>>?) {
		val callback = object : FlapClient.ResultCallback<Map<String, Any>> {
			override fun onError(msg: String) {
				resultObserver?.onError(msg)
			}

			override fun onSuccess(result: Map<String, Any>) {
				contributors?.removeIf { it.userid == userToRemoveId }
				resultObserver?.onSuccess(result)
				notifyObservers(SectionMessage.CONTRIBUTORS_CHANGED, null)
			}
		}
		FlipboardManager.instance.flapClient.removeContributor(magazineTarget, userToRemoveId, callback)
	}

	/**
	 * Accepts the exact id, or an id without the "auth/" prefix when this section's id has it.
	 * Example: "x" matches "auth/x", but "auth/x" does not match "x".
	 */
	fun matchesRemoteId(s: String): Boolean {
		val prefix = "auth/"
		var match = s == toc.remoteid
		if (!match && !s.startsWith(prefix)) {
			match = prefix + s == toc.remoteid
		}
		return match
	}

	fun matchesLink(link: FeedSectionLink?): Boolean {
		return link?.remoteid?.let { matchesRemoteId(it) } == true
	}

	/**
	 * Rejects items without a type or id, covers, sidebars and muted items; a group succeeds if
	 * any of its children can be picked. A plain item also needs an image. It then becomes
	 * tocItem, and NEW_TOC_ITEM is sent only when it differs from the previous toc item.
	 */
	fun pickTocItem(item: FeedItem?): Boolean {
		if (item?.type == null || item.isSectionCover || item.isSidebar || item.id == null) {
			log.d { "item is not valid for picking as tocItem: $item" }
			return false
		}
		if (isMuted(item)) {
			log.d { "not picking item as toc item, is muted: $item" }
			return false
		}
		if (item.isGroup) {
			return item.items?.firstOrNull { pickTocItem(it) } != null
		}
		if ((item.availableImage != null) || item.imageUrl != null) {
			val old = tocItem
			tocItem = item
			if (old != null && old == item) {
				return true
			}
			log.d { "NEW TOC ITEM for $remoteId: old=%${old?.id} new=${item.id}" }
			notifyObservers(SectionMessage.NEW_TOC_ITEM, tocItem)
			return true
		}
		return false
	}

	/**
	 * Meta's time, or 0 when never set; separate from lastUpdateTime2.
	 */
	fun getLastUpdateTime(): Long {
		return meta.lastUpdateTime ?: 0L
	}

	fun setLastUpdateTime(value: Long) {
		meta.lastUpdateTime = value
	}

	/**
	 * Maps each sidebar emission to the first metric of the given type across all groups. The
	 * ResultValue holds null when nothing matches.
	 */
	fun getMetricObservable(type: String): Observable<ResultValue<Metric>> {
		return getSidebarGroups().observeOnComputation().map { groups ->
			val metric = groups.filter { it.metrics != null }
				.flatMap { it.metrics.orEmpty() }
				.firstOrNull { it?.type == type }
			ResultValue(metric)
		}
	}

	/**
	 * Items that hold an ad are left out, and the set only grows.
	 */
	@Synchronized
	fun addUniqueItems(items: List<FeedItem>) {
		if (items.isNotEmpty()) {
			val collection = items.filter { it.adHolder?.ad == null }
			uniqueItems = uniqueItems + collection
		}
	}

	/**
	 * Covers are ignored, and a section with no other items does not count as all muted.
	 */
	fun allItemsMuted(): Boolean {
		val itemsWithoutCover = items.filter { !it.isSectionCover }
		if (itemsWithoutCover.isNotEmpty()) {
			return itemsWithoutCover.all {
				isMuted(it)
			}
		}
		return false
	}

	/** Set on a board just made from the home carousel, as its customize sheet opens. */
	var isNewBoard: Boolean = false

	val isBoard: Boolean
		get() {
		return "board" == toc.feedType
	}

	/**
	 * A board whose rootTopic equals the ROOT_TOPIC_NONE marker.
	 */
	val isBoardWithoutRoot: Boolean
		get() {
		return "board" == toc.feedType && meta.rootTopic == Meta.ROOT_TOPIC_NONE
	}

	fun getImageUrl(): String? {
		return toc.imageUrl
	}

	fun isOwnUserId(userId: String?): Boolean {
		return userId != null && userId != "0" && userId == toc.userid
	}

	fun clearOverrideRemoteId() {
		overrideRemoteId = null
	}

	fun setOverrideRemoteId(remoteId: String?) {
		overrideRemoteId = remoteId
	}

	/** The url handler's name: the feed is fetched from [path] (the section id with its query) instead of the id. */
	fun setFeedPath(path: String?) = setOverrideRemoteId(path)

	/** The url handler's name for [lastUpdateTime2]; 0 makes the section refresh again. */
	fun setLastFetchTime(time: Long) {
		lastUpdateTime2 = time
	}

	companion object {
		/** The callers' name for this companion: `Section.FACTORY.isSameRemoteId(a, b)`. */
		val FACTORY: Companion get() = this
		/**
		 * Chosen once, from the config switch, when the companion is initialized.
		 */
		@JvmField
		val NOTIFICATIONS_REMOTE_ID = if (FlipboardSettings.config.enableGroupNotification) "auth/flipboard/curator%2Fnotifications%2Fgroup" else "auth/flipboard/curator%2Fnotifications"
		const val NOTIFICATIONS_ACTIVITY_REMOTE_ID = "auth/flipboard/curator/notifications/tab/activity"
		const val NOTIFICATIONS_CONTENT_REMOTE_ID = "auth/flipboard/curator/notifications/tab/content"
		/** UserManager's special sections: the notifications feed and its activity and content tabs. */
		@JvmField
		val FEED_ID = NOTIFICATIONS_REMOTE_ID
		const val ACTIVITY_ID = NOTIFICATIONS_ACTIVITY_REMOTE_ID
		const val NEWS_ID = NOTIFICATIONS_CONTENT_REMOTE_ID
		/** The feed type of a board (see isBoard). */
		const val TYPE_BOARD = "board"

		private val log = Logger.getOrCreate("section")

		/**
		 * One bus for all sections; subscribers filter by the section that each event carries.
		 */
		val sectionEventsBus = ValueSubject<SectionEvent>()

		fun userRemoteId(userId: String): String {
			return "flipboard/user%2F$userId"
		}

		/** The profile section of the user [userId]. */
		@JvmStatic
		fun forUserId(userId: String): Section = Section(userRemoteId(userId), null, null, "flipboard", null, false)

		@JvmStatic
		fun usernameRemoteId(username: String): String {
			return "flipboard/username%2F$username"
		}

		/**
		 * Reuses the user's section for this remote id if there is one. Otherwise it builds a
		 * section from the link and saves it with the user before returning it.
		 */
		fun openSectionLink(sectionLink: ValidSectionLink): Section {
			val currentUser = FlipboardManager.instance.currentUser
			var section = currentUser.findSection(sectionLink.remoteId)
			if (section == null) {
				section = Section(
					sectionLink.remoteId,
					sectionLink.sectionFeedType,
					sectionLink.title,
					sectionLink.service,
					null,
					sectionLink.isPrivate
				)
				currentUser.saveSection(section)
			}

			return section
		}

		/**
		 * Rebuilds a section from a stored row: the descriptor blob becomes the TocSection, and
		 * pos and id become position and localId. A missing blob or a parse failure returns null;
		 * the failure is logged.
		 */
		@JvmStatic
		fun restore(dh: DatabaseHandler): Section? {
			val descriptor = dh.getBlob("descriptor")
			if (descriptor != null) {
				try {
					// a descriptor without a remote id fails here and is skipped
					val toc = JsonMapper.fromBytes(descriptor, TocSection::class.java)?.apply { remoteid as String }
					if (toc != null) {
						val section = Section(toc)
						section.position = dh.getInt("pos")
						section.localId = dh.getInt("id")
						return section
					}
				} catch (e: Exception) {
					Logger.global.errorThrowable(e)
				}
			}

			return null
		}

		/**
		 * Adds "auth/" to either id that lacks it before comparing, so "x" and "auth/x" are equal
		 * in either order.
		 */
		fun isSameRemoteId(firstRemoteId: String, secondRemoteId: String): Boolean {
			return (if (!firstRemoteId.startsWith("auth/")) "auth/$firstRemoteId" else firstRemoteId) ==
				(if (!secondRemoteId.startsWith("auth/")) "auth/$secondRemoteId" else secondRemoteId)
		}
	}

	/**
	 * isEndMessage is true only for END_UPDATE and EXCEPTION.
	 */
	enum class SectionMessage(val isEndMessage: Boolean) {
		IN_PROGRESS(false),
		NEW_TOC_ITEM(false),
		END_UPDATE(true),
		EXCEPTION(true),
		NEW_COVER_ITEM(false),
		NEW_SIDEBAR_DATA(false),
		CONTRIBUTORS_CHANGED(false)
	}

	/**
	 * Events for the shared sectionEventsBus; each carries its section so that listeners can
	 * filter by it.
	 */
	sealed class SectionEvent(val section: Section) {

		class SectionSaved(section: Section) : SectionEvent(section)

		class SectionRefreshed(section: Section) : SectionEvent(section)

		class PinnedItemChanged(section: Section, val pinnedItemId: String?) : SectionEvent(section)

		class ContributorsChanged(section: Section) : SectionEvent(section)
	}

	/** One family of item events for a section's feed; the other names callers use are aliases of its members. */
	abstract class SectionItemEvent(val isLoadMore: Boolean) {
		/**
		 * Both read isLoadMore.
		 */
		val loadMore: Boolean get() = isLoadMore
		val isLoadingMore: Boolean get() = isLoadMore

		class Loading(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)

		class FetchingMore : SectionItemEvent(true)

		class BeginningMarker(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)

		class MiddleMarker(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)

		class EndMarker(isLoadMore: Boolean) : SectionItemEvent(isLoadMore)

		class ItemLoaded(isLoadMore: Boolean, val item: FeedItem) : SectionItemEvent(isLoadMore)

		class ItemUpdated(val item: FeedItem) : SectionItemEvent(false)

		class LoadMessage(val message: String?) : SectionItemEvent(false)

		class LoadError(isLoadMore: Boolean, val exception: Throwable?) : SectionItemEvent(isLoadMore)

		class MetadataChanged : SectionItemEvent(false)

		class FetchTiming(isLoadMore: Boolean, val timing: Long) : SectionItemEvent(isLoadMore)

		/**
		 * Each alias names the same class as its target, so a check such as `is Finished` also
		 * matches FetchEnded and UpdateFinished.
		 */
		typealias Started = Loading
		typealias FetchStarted = Loading
		typealias FetchTriggered = Loading
		typealias Cleared = BeginningMarker
		typealias NewItem = ItemLoaded
		typealias ItemsAdded = ItemLoaded
		typealias Finished = MiddleMarker
		typealias FetchEnded = MiddleMarker
		typealias UpdateFinished = MiddleMarker
		typealias Error = LoadError
		typealias Failed = LoadError
		typealias FetchFailed = LoadError
		typealias LoadTiming = FetchTiming
	}

	typealias ItemsEvent = SectionItemEvent
	typealias ItemEvent = SectionItemEvent
}
