/*
 * Refreshes and pages feed sections from the feed service, streaming the JSON response into feed
 * items and applying each one to the matching section. A refresh sends one request for several
 * sections, shares the parsed stream among them and lets each section keep only the items tagged
 * with its remote ID. A load-more appends one page to a single section. Both pipelines parse, drop
 * untyped items, stop after a resetUser item and strip user-metadata items before processItem
 * applies meta, sidebar and normal items. The in-progress flag, refreshRequested and the
 * notifiedFetchEnd flag ensure that each fetch posts END_UPDATE only once and that overlapping
 * requests are skipped or re-run.
 */
package flipboard.service

import app.experiments.ExperimentsManager
import app.feed.Logger
import app.feed.bindToActivityIfNotNull
import app.feed.AdLoaderHelper
import app.feed.recordException
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.groupGalleryAlbums
import flipboard.io.SectionDataStore
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.invalidInvite
import flipboard.toolbox.usage.UsageEvent
import retrofit2.HttpException
import invites.InviteManager
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import json.ItemIterator
import json.JsonMapper
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.MediaType
import rx.ResultSubscriber
import app.util.SyncListener as Observer
import app.util.UrlDecoder
import app.util.containsOrIgnoreCase
import app.util.isNotNullOrEmpty
import app.util.nullIfBlank
import app.util.subscribeOnComputation
import app.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer

/**
 * Holds no per-request state except the task counter; everything else a fetch needs travels in
 * per-call UpdateResults and FeedItemResult objects.
 */
object FeedUpdater {

    /**
     * Only used for debug tracing, each message prefixed with the task ID in brackets.
     */
    private val logger = Logger.getOrCreate("updateFeed")

    /** User and section update requests (UserFetchRequest, SectionUpdateRequest…) are posted on the user bus. */
    val eventBus get() = UserManager.bus

    /**
     * Content type of the refresh request body, which lists item IDs and hashes as form fields.
     */
    private val formMediaType: MediaType = with(MediaType) { "application/x-www-form-urlencoded;charset=UTF-8".toMediaType() }

    /**
     * Only read and advanced through nextTaskId; the values only label log lines of one refresh or
     * load-more.
     */
    private var taskCounter = 1337L

    /**
     * Checks run in order, and the first one that fails decides the outcome and its side effect on
     * refreshRequested. Refresh calls pass isLoadMore false, load-more calls pass true.
     */
    private fun shouldUpdateSection(taskId: Long, user: UserManager, section: Section, isLoadMore: Boolean): Boolean {
        // Single-item sections are rejected before anything else, so they never get
        // refreshRequested set even while in progress.
        if (section.singleItem) {
            logger.d("[$taskId]     [${section.displayTitle}] skipping section (section is synthetically created on the client; it should never be updated)")
            return false
        }
        // A load-more hitting a busy section is dropped without being queued; only a refresh is
        // remembered.
        if (section.isInProgress) {
            logger.d("[$taskId]     [${section.displayTitle}] skipping section (another update request for this section is already in progress)")
            // Kept for a running refresh that fetches no items (limit 0), which runs it when it ends.
            if (!isLoadMore) section.refreshRequested = true
            return false
        }
        // Clearing refreshRequested here means a refresh queued earlier is forgotten once a
        // load-more finds the feed already exhausted.
        if (isLoadMore && section.isExhaustedSection) {
            logger.d("[$taskId]     [${section.displayTitle}] skipping section (trying to load more items, but already reached end of feed)")
            section.refreshRequested = false
            return false
        }
        // Only applies when the section's remote ID is a configured service; other sections pass
        // without an account check.
        if (FlipboardManager.instance.hasConfigService(section.remoteId) && !user.hasAccountForService(section.remoteId)) {
            logger.d("[$taskId]     [${section.displayTitle}] skipping section (not logged in to section's service account)")
            return false
        }
        return true
    }

    /**
     * Used as the takeUntil predicate: the reset item itself still flows downstream, then the
     * upstream is cancelled and the stream completes.
     */
    private fun handleResetUser(taskId: Long, item: FeedItem): Boolean {
        val resetUser = item.type.containsOrIgnoreCase("meta") && item.action == "resetUser"
        if (resetUser) {
            logger.d("[$taskId]     resetting user")
            FlipboardManager.instance.onUserResetByFlap()
        }
        return resetUser
    }

    /**
     * Runs only from doOnComplete, so an errored fetch never applies a revision or a new user ID.
     */
    private fun applyUserStateRevision(taskId: Long, user: UserManager, updateResults: UpdateResults) {
        // Zero means no revision was found; a revision takes precedence over a newly found user
        // ID, so both are never applied in one call.
        if (updateResults.discoveredNewRevision != 0) {
            logger.d("[$taskId]     checking for new user state revision")
            user.checkRevision(updateResults.discoveredNewRevision)
        } else if (updateResults.foundNewUserId && user.hasPendingUid()) {
            logger.d("[$taskId]     updating to new user ID in user state")
            user.applyStateChange(null)
        }
    }

    /**
     * Read from settings on each access, so a config change affects the next request without
     * restarting.
     */
    private val initialFetchCount: Int get() = FlipboardSettings.config.FeedFetchInitialItemCount

    /**
     * Same as above, used as the page size for load-more.
     */
    private val loadMoreFetchCount: Int get() = FlipboardSettings.config.FeedFetchLoadMoreItemCount

    /**
     * Synchronized so callers on different threads never receive the same ID from the
     * post-increment.
     */
    @Synchronized
    private fun nextTaskId(): Long {
        return taskCounter++
    }

    /**
     * Returns true for every userMetadata item, even one with no user payload, so the caller's
     * filter removes it from the feed either way.
     */
    private fun processUserMetadata(taskId: Long, user: UserManager, item: FeedItem, updateResults: UpdateResults): Boolean {
        // Values found here are only recorded in updateResults; applyUserStateRevision applies
        // them once the stream completes.
        if (item.isType("userMetadata")) {
            logger.d("[$taskId]     processing user meta data")
            val userMetadata = item.user
            if (userMetadata != null) {
                // A user who already has a UID only takes the revision and service list; a user
                // without one can only adopt a new UID.
                if (user.hasUid()) {
                    userMetadata.stateRevisions?.user?.let { newRevision ->
                        updateResults.discoveredNewRevision = newRevision.toInt()
                        logger.d("[$taskId]     processing user meta data - discovered new user state revision")
                    }
                    user.syncServices(userMetadata.myServices)
                } else if (userMetadata.userid > 0) {
                    // Sets foundNewUserId, which applyUserStateRevision uses only when no revision
                    // was discovered.
                    userMetadata.userid.toString().also { newUid ->
                        logger.d("[$taskId]     processing user meta data - found new user ID: $newUid")
                        user.setUid(newUid)
                        updateResults.foundNewUserId = true
                    }
                }
                // Saved whenever a metadata payload exists, whichever UID branch ran.
                ExperimentsManager.saveServerExperiments(userMetadata.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Picks the reader by config flag; either way the body stream is read lazily as the observable
     * is consumed.
     */
    private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        val itemIterator = if (FlipboardSettings.config.UseGsonJsonReader)
            JsonMapper.createGsonItemIterator(responseBody.byteStream(), FeedItem::class.java)
        else
            JsonMapper.createItemIterator(responseBody.byteStream(), FeedItem::class.java)
        // Parsing runs on the computation scheduler, while the request itself was subscribed on
        // IO.
        return Observable.create<FeedItem> { emitter -> emitFeedItems(itemIterator, emitter) }.subscribeOnComputation()
    }

    /**
     * Emits items one at a time until the iterator reports no more, then completes; a
     * NoSuchElementException from next is logged and the loop goes on.
     */
    private fun emitFeedItems(itemIterator: ItemIterator<FeedItem>, emitter: ObservableEmitter<FeedItem>) {
        // Disposal of the subscriber closes the iterator, and with it the response stream.
        emitter.setCancellable { closeItemIterator(itemIterator) }
        while (itemIterator.hasNext()) {
            try {
                emitter.onNext(itemIterator.next())
            } catch (e: NoSuchElementException) {
                logger.i("Could not parse json properly", e)
            }
        }
        emitter.onComplete()
    }

    private fun closeItemIterator(itemIterator: ItemIterator<FeedItem>) {
        itemIterator.close()
    }

    /**
     * Decides whether a failure counts as a network error, which lets the error handlers skip
     * crash reporting when the config flag says so.
     */
    private fun isNetworkException(t: Throwable): Boolean {
        return t is HttpException
                || t is UnknownHostException
                || t is SocketException
                || t is SocketTimeoutException
                || t is SSLException
    }

    /**
     * Runs after resolveExistingItem, so an abbreviated item that found no match still has a null
     * type and is dropped here.
     */
    private fun shouldProcessItem(taskId: Long, item: FeedItem): Boolean {
        return when {
            item.type == null -> {
                logger.d("[$taskId]     skipping item (item has no type, may be the end-of-stream item)")
                false
            }
            // A sidebar group is only dropped when its children are null; an empty list still
            // passes.
            item.isSidebar && item.sidebarType == "group" && item.items == null -> {
                logger.d("[$taskId]     skipping item (item is a sidebar group, but has no child items)")
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Forwards to loadMoreItems with the section's own next page key.
     */
    @JvmStatic
    fun loadMore(section: Section, isNgl: Boolean) = loadMoreItems(section, isNgl)

    /**
     * Appends one page to the section. It returns nothing; results arrive through section messages
     * and pageEvents.
     */
    @JvmStatic
    fun loadMoreItems(section: Section, isNgl: Boolean, fromPageKey: String? = section.nextPageKey) {

        // The same ID labels every log line of this call, including the BEGIN and END markers.
        val taskId = nextTaskId()
        logger.d("[$taskId] >> LOAD-MORE BEGIN")

        val flapClient = FlipboardManager.instance
        val user = flapClient.currentUser

        // Defaults to section.nextPageKey; a caller can pass another key to load from a different
        // point.
        val pageKey = fromPageKey

        // No page key means there is nothing to continue from, so no request is made and the
        // section is not marked in progress.
        if (pageKey.isNullOrBlank()) {
            logger.d("[$taskId] << LOAD-MORE END (aborted, pageKey is null or blank)")
            return
        }
        // isHidden is set by an EOS item whose action is refresh; only a later refresh's EOS item
        // clears it.
        if (section.isHidden) {
            logger.d("[$taskId] << LOAD-MORE END (aborted, section refresh is required by server)")
            return
        }

        // Passes isLoadMore true, so an exhausted section is skipped and a busy section is not
        // queued.
        if (shouldUpdateSection(taskId, user, section, true)) {
            logger.d("[$taskId]     [${section.displayTitle}] loading more for section, pageKey: $pageKey, remote ID: ${section.overridePageHeaderRemoteId}")
            // Cleared before the fetch because this run replaces any earlier queued request.
            section.refreshRequested = false
            // Set before subscribing; both the EOS item and doFinally reset it, so an error still
            // frees the section.
            section.setInProgress(true)

            val limit = loadMoreFetchCount
            // The key is sent URL-encoded, and that encoded form is also what gets logged on
            // failure.
            val encodedPageKey = UrlDecoder.encode(pageKey)
            val updateResults = UpdateResults()

            // Starts from a copy of the current items, so new items are numbered after them. With
            // 20 existing items, the first loaded one gets position 20, and the EOS item's
            // setItems writes back the combined list.
            val itemResult = FeedItemResult(items = section.items.toMutableList(), shouldFindNewTocItem = false)

            // Subscribed on IO; after parsing, a reset item ends the stream and user-metadata
            // items are consumed before any section-level handling.
            flapClient.flapClient.client
                .fetchFeedPage(section.overridePageHeaderRemoteId, limit, encodedPageKey, isNgl)
                .subscribeOnIo()
                .flatMap { parseFeedItems(it) }
                .filter { shouldProcessItem(taskId, it) }
                .takeUntil { handleResetUser(taskId, it) }
                .filter { item -> !processUserMetadata(taskId, user, item, updateResults) }
                .doOnSubscribe {
                    // Runs once on subscribe, before any item, to signal loading to the page.
                    logger.d("[$taskId]     [${section.displayTitle}] FETCH_TRIGGERED")
                    section.pageEvents.onNext(Section.SectionItemEvent.Loading(true))
                }
                .doOnNext(object : Consumer<FeedItem> {
                    // Kept in the object so only the first delivered item of this call emits
                    // BeginningMarker.
                    var first = true
                    override fun accept(t: FeedItem) {
                        if (first) {
                            first = false
                            logger.d("[$taskId]     [${section.displayTitle}] FETCH_STARTED (itemCount=${section.items.size})")
                            section.pageEvents.onNext(Section.SectionItemEvent.BeginningMarker(true))
                        }
                    }
                })
                .doOnNext { item ->
                    processItem(taskId, user, item, section, true, false, itemResult)
                }
                .doOnComplete {
                    // Errors skip this, so user state is only touched after a full, successful
                    // page.
                    applyUserStateRevision(taskId, user, updateResults)
                }
                .doOnError { e ->
                    if (!flapClient.networkManager.isAvailable) {
                        logger.d("[$taskId]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${flapClient.networkManager.isConnected}, paused=${flapClient.networkManager.isPaused})")
                        // fall through (treat like normal network exception)
                    } else {
                        logger.d("[$taskId]     [${section.displayTitle}] EXCEPTION", e)
                        // Example: with LogUpdateFeedFailuresCausedByNetworkErrors false, a
                        // SocketTimeoutException is not recorded, but an IllegalArgumentException
                        // still is.
                        val skipLogging = !FlipboardSettings.config.LogUpdateFeedFailuresCausedByNetworkErrors && isNetworkException(e)
                        if (!skipLogging) {
                            recordException(IllegalStateException("Feed load-more failed", e), "limit=$limit\npageKey=$encodedPageKey\nsectionId=${section.remoteId}")
                        }
                    }
                    // These are posted whether or not the network was available; only the crash
                    // recording depends on it.
                    section.postMessage(Section.SectionMessage.EXCEPTION, e)
                    section.postMessage(Section.SectionMessage.END_UPDATE, false)
                    section.pageEvents.onNext(Section.SectionItemEvent.LoadError(true, e))
                    // Marks the end as reported so doFinally does not post a second END_UPDATE.
                    itemResult.notifiedFetchEnd = true
                }
                .doFinally {
                    // Runs on success, error and disposal, so the section never stays marked in
                    // progress.
                    section.clearOverrideRemoteId()
                    section.setInProgress(false)
                    // Duplicates are pruned after every load-more, whether it succeeded or failed.
                    user.removeDuplicateSections()
                    logger.d("[$taskId] << LOAD-MORE END (section load-more completed!)")
                    // Covers streams that end without an EOS item or error, such as a resetUser
                    // cut-off. The false argument marks a load-more, unlike the true that refresh
                    // ends send.
                    if (!itemResult.notifiedFetchEnd) {
                        section.postMessage(Section.SectionMessage.END_UPDATE, false)
                        section.pageEvents.onNext(Section.SectionItemEvent.MiddleMarker(true))
                        itemResult.notifiedFetchEnd = true
                    }
                }
                .subscribe(ResultSubscriber())
        } else {
            logger.d("[$taskId] << LOAD-MORE END (no sections to load more)")
        }
    }

    /**
     * Applies one parsed item to the section. Meta items carry invites, end-of-stream handling or
     * section metadata, sidebar items go to the section, and every other item is appended to
     * itemResult.items. Nothing reaches section.items until an EOS item with no action calls
     * setItems.
     */
    private fun processItem(
        taskId: Long,
        user: UserManager,
        item: FeedItem,
        section: Section,
        isLoadMore: Boolean,
        notifyRelogin: Boolean,
        itemResult: FeedItemResult
    ) {
        // Each of the three branches decides by the type text, so an item whose type contains meta
        // never reaches the sidebar or normal branches.
        val type = item.type
        when {
            // metadata item
            type.containsOrIgnoreCase("meta") -> {
                // An invite is stored only when both its token and its magazine target are
                // present; then a usage event is also sent.
                item.invite?.takeIf { it.inviteToken != null && it.magazineTarget != null }?.run {
                    InviteManager.instance.putInvite(section.remoteId, this)
                    logger.d("[$taskId]     [${section.displayTitle}] processing magazine contributor invite")
                    UsageEvent.create(
                            UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.magazine_id, magazineTarget)
                        .submit()
                }

                // A server invite message is stored for the section as invalidInvite carrying that
                // message, separately from any valid invite above.
                item.section?.inviteMessage?.let { inviteMessage ->
                    InviteManager.instance.putInvite(
                        section.remoteId,
                        invalidInvite.apply {
                            inviteFailureMessage = inviteMessage
                        }
                    )
                }
                // The EOS item ends a fetch: it commits items, resets in-progress state and posts
                // END_UPDATE, so doFinally sees notifiedFetchEnd set.
                if (item.eos) { // EOS
                    // Only a refresh un-hides the section; the refresh action below can hide it
                    // again in the same item.
                    if (!isLoadMore) {
                        section.isHidden = false
                    }
                    // Only a null action commits the collected items; relogin clears the content,
                    // refresh hides the section, and any other action changes neither.
                    when (item.action) {
                        "relogin" -> {
                            section.clearContent()
                            if (notifyRelogin) {
                                section.pageEvents.onNext(Section.SectionItemEvent.LoadMessage(item.message?.nullIfBlank()))
                            }
                        }
                        "refresh" -> section.isHidden = true
                        // setItems replaces the section's items with itemResult.items, which for a
                        // refresh holds only the new items and for a load-more holds old plus new.
                        null -> {
                            section.meta.noItemsText = item.noItemsText
                            section.setItems(itemResult.items)
                            // A noItemStatus of -1 counts as normal; any other value, or
                            // neverLoadMore, marks the feed exhausted, and an exhausted feed with
                            // no items also loses its tocItem.
                            if (item.neverLoadMore || item.noItemStatus != -1) {
                                section.isExhausted = true
                                if (!section.hasItems()) {
                                    section.tocItem = null
                                }
                            }
                            // Only a refresh marks the section as updated; a load-more still
                            // persists.
                            if (!isLoadMore) {
                                section.markUpdated(true)
                            }
                            section.persist()
                        }
                    }
                    // Existing kvs of the section's ad unit are combined with the item's kvs only
                    // when both exist; otherwise the unit is left as it was.
                    section.meta.adHints?.let { AdLoaderHelper.findDfpUnit(it) }?.let { adUnit ->
                        adUnit.kvs?.let { oldKvs ->
                            item.kvs?.let {
                                adUnit.kvs = oldKvs + it
                            }
                        }
                    }
                    // Cleared here and again in the caller's doFinally; the repeat keeps the state
                    // consistent when no EOS item arrives.
                    section.clearOverrideRemoteId()
                    section.setInProgress(false)
                    logger.d("[$taskId]     [${section.displayTitle}] FETCH_ENDED (EOF = ${section.isExhausted}, neverLoadMore=${item.neverLoadMore}, noItemStatus=${item.noItemStatus}, itemCount=${section.items.size})")
                    // The elapsed time is measured from itemResult.startTime, which is taken when
                    // FeedItemResult is built.
                    section.pageEvents.onNext(Section.SectionItemEvent.FetchTiming(isLoadMore, System.currentTimeMillis() - itemResult.startTime))
                    section.pageEvents.onNext(Section.SectionItemEvent.MiddleMarker(isLoadMore))
                    section.postMessage(Section.SectionMessage.END_UPDATE, !isLoadMore)
                    // Prevents the caller's doFinally from sending END_UPDATE again.
                    itemResult.notifiedFetchEnd = true

                } else { // TOC/section metadata item
                    // A meta item that is not EOS and has no section info changes nothing here
                    // apart from the invite handling above.
                    item.section?.let { curatedSectionInfo ->
                        val tocSection = section.tocSection
                        // A different remote ID means the stored data belongs to another feed, so
                        // it is cleared before the new info is applied.
                        if (tocSection.remoteid != curatedSectionInfo.remoteid) {
                            SectionDataStore.clear(section)
                        }

                        // The TOC fields change inside applyStateChange, so they are part of the
                        // user state change.
                        user.applyStateChange {
                            applySectionInfo(curatedSectionInfo, section, tocSection)
                        }
                        section.meta.mastheadLogoLight = curatedSectionInfo.mastheadLogoLight
                        section.meta.mastheadLogoDark = curatedSectionInfo.mastheadLogoDark
                        section.meta.numbered = curatedSectionInfo.enumerated
                        section.meta.topicImage = curatedSectionInfo.brick
                        section.meta.magazineContributorsCanInviteOthers = curatedSectionInfo.magazineContributorsCanInviteOthers
                        section.meta.contentService = curatedSectionInfo.contentService
                        section.meta.partnerId = curatedSectionInfo.partnerId
                        section.meta.campaignTarget = curatedSectionInfo.campaignTarget
                        section.meta.authorDisplayName = curatedSectionInfo.authorDisplayName
                        section.meta.authorUsername = curatedSectionInfo.authorUsername
                        section.meta.authorImage = curatedSectionInfo.authorImage
                        section.meta.verifiedType = curatedSectionInfo.verifiedType
                        section.meta.magazineTarget = curatedSectionInfo.magazineTarget

                        // A null visibility keeps the previous value, unlike the neighbouring
                        // fields, which take nulls as given.
                        curatedSectionInfo.magazineVisibility?.let {
                            section.meta.magazineVisibility = it
                        }
                        section.meta.magazineBellNotificationsEnabled = curatedSectionInfo.magazineBellNotificationsEnabled
                        section.meta.canAddToFlipboard = curatedSectionInfo.canAddToFlipboard
                        section.meta.canShare = curatedSectionInfo.canShare
                        section.meta.isMember = curatedSectionInfo.isMember
                        section.meta.authorDescription = curatedSectionInfo.authorDescription
                        section.meta.joinTarget = curatedSectionInfo.joinTarget
                        section.meta.reason = curatedSectionInfo.reason
                        section.meta.reasonSimple = curatedSectionInfo.reasonSimple
                        section.meta.sponsoredAuthor = curatedSectionInfo.sponsoredAuthor
                        section.meta.adHints = curatedSectionInfo.adhints
                        section.meta.sourceURL = curatedSectionInfo.sourceURL
                        section.meta.videoIcon = curatedSectionInfo.videoIcon
                        // Persisted after all metadata fields are set, then the page is told the
                        // metadata changed.
                        section.style = curatedSectionInfo.noContentDisplayStyle
                        section.persist()
                        logger.d("[$taskId]     [${section.displayTitle}] SECTION_METADATA_PROCESSED")
                        section.pageEvents.onNext(Section.SectionItemEvent.MetadataChanged())
                        section.pageEvents.onNext(Section.SectionItemEvent.EndMarker(isLoadMore))
                    }
                }
            }
            // sidebar item
            item.isSidebar -> {
                // Sidebar items never go into itemResult.items, so they get no feed position.
                logger.d("[$taskId]     [${section.displayTitle}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})")
                section.handleSidebarItem(item)
            }
            // normal feed item
            else -> {
                // Positions count from zero in arrival order, continuing after any items already
                // in the list; the third new item of a refresh gets 2.
                item.positionInFeed = itemResult.items.size
                // Runs after the position is set, because prepareItem copies the parent's position
                // to group and album children.
                prepareItem(item)
                itemResult.items.add(item)
                // The guard skips building the log strings when logging is off.
                if (logger.isEnabled) {
                    val itemNumber = itemResult.items.size
                    // Items already present in section.items are marked abbrev. in the log.
                    logger.d("[$taskId]     [${section.displayTitle}] ITEM #$itemNumber: <${item.type}> ${item.id}${if (section.items.contains(item)) " (abbrev.)" else ""}")
                    if (item.items.isNotNullOrEmpty()) {
                        item.items?.forEachIndexed { index, it ->
                            logger.d("[$taskId]     [${section.displayTitle}] ITEM #$itemNumber-${index+1}: <${it.type}> ${it.id}")
                        }
                    }
                }
                // The page hears of each item as it arrives, long before setItems commits the
                // list.
                section.pageEvents.onNext(Section.SectionItemEvent.ItemLoaded(isLoadMore, item))
                // Refreshes start with this true; it stays true until pickTocItem accepts an item,
                // after which no later item is offered.
                if (itemResult.shouldFindNewTocItem) {
                    itemResult.shouldFindNewTocItem = !section.pickTocItem(item)
                }
            }
        }
    }

    /**
     * Copies each non-null field into the TOC section. The result is true only if some field
     * differed and the section's content is loaded.
     */
    private fun applySectionInfo(newSectionInfo: FeedSection, section: Section, tocSection: TocSection): Boolean {
        // A changed remote ID only counts through the private-flag check below, which treats it as
        // a change even when the flag is the same.
        var sectionUpdated = false
        // Once true, later comparisons cannot reset it.
        var changesFound = false

        newSectionInfo.remoteid?.also { remoteid ->
            sectionUpdated = tocSection.remoteid != remoteid
            // Example: old ID a, new ID b sets sectionUpdated, so changesFound becomes true even
            // if _private, title and the rest are equal.
            tocSection.remoteid = remoteid
        }

        newSectionInfo._private.also { is_private ->
            if (sectionUpdated || tocSection._private != is_private) {
                // _private is not nullable-checked like the other fields, so it is always
                // overwritten.
                changesFound = true
            }
            tocSection._private = is_private
        }

        newSectionInfo.service?.also { service ->
            changesFound = changesFound || tocSection.service != service
            tocSection.service = service
        }

        newSectionInfo.isBlockingAuthor.also { blocking ->
            changesFound = changesFound || tocSection.isBlockingAuthor != blocking
            tocSection.isBlockingAuthor = blocking
        }

        newSectionInfo.title?.also { title ->
            changesFound = changesFound || tocSection.title != title
            tocSection.title = title
        }

        newSectionInfo.description?.also { description ->
            changesFound = changesFound || tocSection.description != description
            tocSection.description = description
        }

        newSectionInfo.image?.also { image ->
            changesFound = changesFound || tocSection.imageUrl != image
            tocSection.imageUrl = image
        }

        newSectionInfo.userid?.also { userid ->
            changesFound = changesFound || tocSection.userid != userid
            tocSection.userid = userid
        }

        newSectionInfo.feedType?.also { feedType ->
            changesFound = changesFound || tocSection.feedType != feedType
            tocSection.feedType = feedType
        }

        // Example: a title change on a section with no loaded content returns false.
        return changesFound && section.isContentLoaded
    }

    /**
     * Refreshes one section with default options and no observers; returns whether a request was
     * started.
     */
    @JvmStatic
    fun updateSection(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean {
        // The same flags are passed on; limit, cover IDs, extra params and activity keep their
        // defaults.
        return updateSectionWithOptions(section, wasAutoRefresh, isNgl)
    }

    /** The same as [updateSection], under the name most callers use. */
    @JvmStatic
    fun updateFeed(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean =
        updateSection(section, wasAutoRefresh, isNgl)

    /**
     * Wraps a single section in a list for updateSections; the two observer slots are left null.
     */
    @JvmStatic
    fun updateSectionWithOptions(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean,
                                 limitOverride: Int = -1, coverSectionsIds: List<String>? = null,
                                 extraParams: Map<String, Any?> = emptyMap(),
                                 activityToBindTo: FlipboardActivity? = null): Boolean {
        // The return value is updateSections' answer, false when aborted before any request.
        return updateSections(listOf(section), wasAutoRefresh, isNgl, limitOverride, coverSectionsIds, extraParams,
                null, null, activityToBindTo)
    }

    /**
     * Refreshes many sections with one request. A connectable observable of parsed items is
     * published once, each section subscribes a filtered chain, and connect() starts the fetch.
     * Returns true once the request is started and false when aborted early; in the early cases
     * the feed observer is only completed.
     */
    @JvmStatic
    fun updateSections(sectionsToUpdate: Collection<Section>,
                       wasAutoRefresh: Boolean,
                       isNgl: Boolean,
                       limitOverride: Int = -1,
                       coverSectionsIds: List<String>? = null,
                       extraParams: Map<String, Any?> = emptyMap(),
                       sectionObserver: Observer<Section, Section.SectionMessage, Any>? = null,
                       updateFeedObserver: io.reactivex.rxjava3.core.Observer<List<Section>>? = null,
                       activityToBindTo: FlipboardActivity? = null): Boolean {
        // The current user is captured once and used for the whole refresh.
        val flapClient = FlipboardManager.instance
        val user = flapClient.currentUser

        val taskId = nextTaskId()
        logger.d("[$taskId] >> REFRESH BEGIN")

        // Only automatic refreshes respect the on-demand mobile setting; a user-triggered refresh
        // still runs.
        if (wasAutoRefresh && flapClient.networkManager.isMobileOnDemand()) {
            logger.d("[$taskId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
            updateFeedObserver?.onComplete()
            return false
        }

        // remove sections having nothing to update
        val finalSectionsToUpdate = sectionsToUpdate.filter { section -> shouldUpdateSection(taskId, user, section, false) }

        // All sections may be filtered out, for example when every one is already in progress.
        if (finalSectionsToUpdate.isEmpty()) {
            logger.d("[$taskId] << REFRESH END (no sections to refresh)")
            updateFeedObserver?.onComplete()
            return false
        }

        // collect remote IDs and existing items
        val idMapSections = finalSectionsToUpdate.associateBy { section -> section.overridePageHeaderRemoteId }
        // idMapSections keeps the last section for each remote ID, so two sections with the same
        // ID only refresh the last one. The keys are sent comma-joined, like a,b,c.
        val sectionRemoteIds = idMapSections.keys.joinToString(",")

        // A negative override means none; 0 is a valid override that fetches no items but still
        // runs the end-of-stream handling.
        val effectiveLimit = if (limitOverride >= 0) limitOverride else initialFetchCount
        // Null when no cover sections are given, so the request gets a null value.
        val coverIds = coverSectionsIds?.joinToString(",") { it }

        // Keyed by item ID in insertion order; a duplicate ID from a later section replaces the
        // value but keeps its first position.
        val existingItems = LinkedHashMap<String, FeedItem>()
        // Every kept section is marked in progress before the request exists, so concurrent calls
        // skip it.
        for (section in idMapSections.values) {
            logger.d("[$taskId]     [${section.displayTitle}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $effectiveLimit, remote ID: ${section.overridePageHeaderRemoteId}")
            sectionObserver?.let { section.addObserver(it) }
            // Cleared because this refresh covers any request queued earlier.
            section.refreshRequested = false
            section.setInProgress(true)

            // Items without an ID cannot be matched later, so they are left out of the body.
            val nonAbbreviatedItems = section.items.filter { it.id != null }
            // Only the first effectiveLimit items per section are sent; with limit 0 nothing is
            // sent.
            nonAbbreviatedItems.take(effectiveLimit).forEach { item ->
                existingItems[item.id!!] = item
            }
        }

        // request body listing the existing items' ids, each followed by its hash code
        val data = if (existingItems.isNotEmpty()) {
            // Each ID is followed by its hash as an unsigned 32-bit number. Example: ID abc with
            // hashCode -2 becomes abc4294967294, and two items give item=abc4294967294&item=… as
            // the body.
            existingItems.values.joinToString(separator = "&item=", prefix = "item=") { "${it.id}${it.hashCode.toLong() and 0xffffffffL}" }.toByteArray()
        } else {
            // An empty body is still sent when there are no existing items.
            ByteArray(0)
        }
        // Sent as a form-urlencoded body with the UTF-8 charset.
        val body = with(RequestBody) { data.toRequestBody(formMediaType) }

        // Shared by all sections, since user metadata arrives once for the whole request.
        val updateResults = UpdateResults()

        // The shared part runs once for all sections. Abbreviated items are replaced by stored
        // ones before the type filter, the reset and metadata steps run, and user state is applied
        // on completion. publish() makes it wait until connect().
        val connectableObservable = flapClient.flapClient.client
                .updateFeedWithCoverSections(sectionRemoteIds, wasAutoRefresh, effectiveLimit, coverIds, isNgl, extraParams, body)
                .bindToActivityIfNotNull(activityToBindTo)
                .subscribeOnIo()
                .flatMap { parseFeedItems(it) }
                .map { resolveExistingItem(existingItems, taskId, it) }
                .filter { shouldProcessItem(taskId, it) }
                .takeUntil { handleResetUser(taskId, it) }
                .filter { item -> !processUserMetadata(taskId, user, item, updateResults) }
                .doOnComplete { applyUserStateRevision(taskId, user, updateResults) }
                .doFinally { onAllRefreshesComplete(user, taskId) }
                .publish()
        // Each section subscribes before connect(), so no section misses early items.
        for ((key, section) in idMapSections) {
            // The list before this refresh, used later by finishSectionRefresh to compare against
            // the new items.
            val oldItems = section.items
            // Starts empty, unlike load-more, so only newly delivered items become the section's
            // list; the size is only the initial capacity.
            val itemResult = FeedItemResult(items = ArrayList(effectiveLimit), shouldFindNewTocItem = true)
            // Each section sees only items whose sectionID equals its remote ID key.
            connectableObservable
                .bindToActivityIfNotNull(activityToBindTo)
                .filter { it.sectionID == key }
                .doOnSubscribe { onRefreshTriggered(section, taskId) }
                .doOnNext(object : Consumer<FeedItem> {
                    // isExhausted is reset only when the first item for this section arrives, so a
                    // section that gets no items keeps its old value.
                    var first = true
                    override fun accept(t: FeedItem) {
                        if (first) {
                            first = false
                            logger.d("[$taskId]     [${section.displayTitle}] FETCH_STARTED (itemCount=${section.items.size})")
                            section.isExhausted = false
                            section.pageEvents.onNext(Section.SectionItemEvent.BeginningMarker(false))
                        }
                    }
                })
                .concatMap { item ->
                    if (item.isDiscoMod) fetchCommentaryForItem(item) else Observable.just(item)
                }
                .doOnNext { item ->
                    onRefreshItem(taskId, user, section, wasAutoRefresh, effectiveLimit, itemResult, item)
                }
                .doOnComplete { finishSectionRefresh(effectiveLimit, section, wasAutoRefresh, oldItems) }
                .doOnError { e -> handleRefreshError(wasAutoRefresh, effectiveLimit, section, key, sectionRemoteIds, itemResult, taskId, e) }
                .doFinally {
                    // Also runs for the shared stream's reset or error, since errors reach every
                    // subscriber.
                    onRefreshEnd(section, itemResult, updateFeedObserver, finalSectionsToUpdate)
                    // A refresh asked for while this one fetched no items (limit 0) would find none: it runs now.
                    if (effectiveLimit == 0 && section.refreshRequested) updateSection(section, true, section.isSpecialFeed)
                }
                .subscribe(ResultSubscriber())
        }
        // trigger feed update
        connectableObservable.connect()
        // True means the request was started, not that it succeeded.
        return true
    }

    /**
     * Matches an item that has an ID and no type against the items sent in the request. A match
     * returns the stored item, now tagged with the response's section ID; otherwise the untyped
     * item is returned and dropped later.
     */
    private fun resolveExistingItem(existingItems: Map<String, FeedItem>, taskId: Long, item: FeedItem): FeedItem {
        return item.let {
            // An item with a type is passed through even if its ID is in the map.
            if (item.id != null && item.type == null) {
                // The stored item is mutated and reused, so it keeps its earlier fields, such as
                // its position, until processItem updates them.
                existingItems[item.id]?.let { existingItem ->
                    existingItem.sectionID = item.sectionID
                    existingItem
                } ?: item.also {
                    // Only logged; shouldProcessItem then drops the item because its type is null.
                    logger.d("[$taskId]     couldn't find existing item match for abbreviated item (${item.id})")
                }
            } else {
                item
            }
        }
    }

    /**
     * Runs once from the shared stream's doFinally, after all section chains have ended.
     */
    private fun onAllRefreshesComplete(user: UserManager, taskId: Long) {
        logger.d("[$taskId] << REFRESH END (all section refreshes completed!)")
        // remove duplicate sections
        user.removeDuplicateSections()
    }

    /**
     * Handles one refresh item. notifyRelogin is true only for a user-triggered refresh with a
     * positive limit, so relogin messages are not shown during auto refresh or zero-limit fetches.
     */
    @JvmStatic fun onRefreshItem(taskId: Long, user: UserManager, section: Section, wasAutoRefresh: Boolean, limit: Int, itemResult: FeedItemResult, item: FeedItem) {
        processItem(taskId, user, item, section, false, !wasAutoRefresh && limit > 0, itemResult)
    }

    /**
     * Fires when a section's chain subscribes, which happens before connect(), so Loading is
     * signalled before any item arrives.
     */
    private fun onRefreshTriggered(section: Section, taskId: Long) {
        logger.d("[$taskId]     [${section.displayTitle}] FETCH_TRIGGERED")
        section.pageEvents.onNext(Section.SectionItemEvent.Loading(false))
    }

    /**
     * Runs only on success. A zero-limit fetch does not update the time or persist.
     */
    private fun finishSectionRefresh(limit: Int, section: Section, wasAutoRefresh: Boolean, oldItems: List<FeedItem>) {
        if (limit > 0) {
            section.lastUpdateTime2 = System.currentTimeMillis()
            section.persist()
            // Emitted only for a user-triggered refresh whose new list is a prefix of the old one.
            // Example: old [a, b, c], new [a, b] emits; new [x, a] does not.
            if (!wasAutoRefresh && section.items == oldItems.take(section.items.size)) {
                Section.sectionEventsBus.emit(Section.SectionEvent.SectionRefreshed(section))
            }
        }
    }

    /**
     * Same handling as the load-more error path, but END_UPDATE carries true and the recorded
     * details include the auto-refresh flag and all requested IDs.
     */
    private fun handleRefreshError(wasAutoRefresh: Boolean, limit: Int, section: Section, updateId: String, sectionUpdateIds: String, itemResult: FeedItemResult, taskId: Long, e: Throwable) {
        val flapClient = FlipboardManager.instance
        // When the network is down, only a debug line is written; the messages below are still
        // posted.
        if (!flapClient.networkManager.isAvailable) {
            logger.d("[$taskId]     [${section.displayTitle}] NETWORK UNAVAILABLE (connected=${flapClient.networkManager.isConnected}, paused=${flapClient.networkManager.isPaused})")
            // fall through (treat like normal network exception)
        } else {
            logger.d("[$taskId]     [${section.displayTitle}] EXCEPTION", e)
            // A network error is reported only when LogUpdateFeedFailuresCausedByNetworkErrors is
            // on.
            val skipLogging = !FlipboardSettings.config.LogUpdateFeedFailuresCausedByNetworkErrors && isNetworkException(e)
            if (!skipLogging) {
                recordException(IllegalStateException("Feed refresh failed", e), "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.remoteId}\nupdateId=$updateId\nsectionUpdateIds=$sectionUpdateIds")
            }
        }
        // The page gets EXCEPTION, END_UPDATE and LoadError in this order.
        section.postMessage(Section.SectionMessage.EXCEPTION, e)
        section.postMessage(Section.SectionMessage.END_UPDATE, true)
        section.pageEvents.onNext(Section.SectionItemEvent.LoadError(false, e))
        // Stops onRefreshEnd from sending a second END_UPDATE.
        itemResult.notifiedFetchEnd = true
    }

    /**
     * Runs per section when its chain ends for any reason. It resets the section state, reports
     * the end if not done yet, and passes the full section list to the feed observer.
     */
    private fun onRefreshEnd(section: Section, itemResult: FeedItemResult, updateFeedObserver: io.reactivex.rxjava3.core.Observer<List<Section>>?, finalSectionsToUpdate: List<Section>) {
        section.clearOverrideRemoteId()
        section.setInProgress(false)
        // Covers streams that end without an EOS item or error for this section, such as a section
        // the response never mentioned.
        if (!itemResult.notifiedFetchEnd) {
            section.postMessage(Section.SectionMessage.END_UPDATE, true)
            section.pageEvents.onNext(Section.SectionItemEvent.MiddleMarker(false))
            itemResult.notifiedFetchEnd = true
        }
        // Called from each section's chain, so with several sections the observer is called once
        // per section.
        updateFeedObserver?.onNext(finalSectionsToUpdate)
        updateFeedObserver?.onComplete()
    }

    /**
     * Do some additional processing to tidy up feed items.
     *
     * Child items of groups and albums are prepared recursively; other items
     * get a blank excerpt cleared and their text values read once.
     *
     * @param item item to prepare
     */
    fun prepareItem(item: FeedItem) {
        // A group or album with a null child list takes the else branch, like a plain item.
        val childItems = item.items
        if (childItems != null && (item.isGroup || item.isAlbum)) {
            // Null children are removed before anything else reads the list.
            item.items = childItems.filterNotNull()
            // Storyboards are regrouped before the children are prepared, so the regrouped
            // children get prepared.
            if (item.isStoryBoard) {
                groupGalleryAlbums(item)
            }
            // Children are prepared recursively, so nested groups are handled at every depth.
            item.items?.forEach { childItem ->
                prepareItem(childItem)
                // Set after the child's own preparation, so every child ends with its parent's
                // feed position.
                childItem.positionInFeed = item.positionInFeed
            }
        } else {
            // a blank excerpt is cleared
            item.excerptText?.let {
                if (it.isBlank())
                    item.excerptText = null
            }

            // read only for the side effect of computing these text values now
            item.plainText
            item.strippedExcerptText
        }
    }

    /**
     * Looks up follower counts for the child sections of one item and writes them back. Any
     * failure returns the item unchanged, so the refresh stream never errors because of this call.
     */
    private fun fetchCommentaryForItem(item: FeedItem): Observable<FeedItem> {
        // Children without a section or social ID are skipped; an item with no children sends an
        // empty list.
        val itemIds = item.items?.mapNotNull { it.section?.socialId } ?: listOf()
        // Each child section's followers becomes the matching result's subscribersCount; with no
        // match it keeps its old value, or 0 if that is null. Example: a match with 120 gives 120,
        // no match with 45 keeps 45.
        return FlipboardManager.instance.flapClient.client.getCommentary(itemIds, false)
            .map { result ->
                item.items?.let { items ->
                    items.forEach { subItem ->
                        subItem.section?.let { subItemSection ->
                            subItemSection.followers = result.items.firstOrNull { resultItem ->
                                resultItem.id == subItem.section?.socialId
                            }?.subscribersCount ?: subItem.section?.followers ?: 0
                        }
                    }
                }
                // The same item object is returned, now updated, so concatMap keeps the feed
                // order.
                item
            }
            .onErrorReturn { item }
    }

}
