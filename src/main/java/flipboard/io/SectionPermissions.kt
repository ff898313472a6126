/*
 * Holds the home carousel's favourite sections and opted-out dynamic feeds in memory, mirrors them
 * from the server's replies, and broadcasts each new state on eventBus. Every server call goes
 * through the flap client with the current version. A reply is either applied wholesale by apply
 * (fetch, hide, unhide) or turned into a local list edit (add, remove, move), and both routes end
 * in publish. Sections in replies are matched to existing Section objects by remote id before new
 * ones are built. Lists are always replaced rather than mutated, so each published
 * FavoritesAndOptOuts keeps its contents after later changes.
 */
package flipboard.io

import app.rx.ValueSubject
import flipboard.model.FeedSection
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.FlipboardStateException
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import rx.ResultSubscriber

/** The home carousel's sections: the user's favourites in order, and the dynamic feeds the user hid. */
data class FavoritesAndOptOuts(val favorites: List<Section>, val optOuts: List<Section>) {
    /**
     * Both getters return the favourites list itself, and neither includes the opt-outs.
     */
    val sections: List<Section> get() = favorites
    val favoriteSections: List<Section> get() = favorites
    /** The sections that are not on home. */
    val others: List<Section> get() = optOuts
}

typealias SectionFavorites = FavoritesAndOptOuts
typealias FavoritesManager = SectionPermissions
typealias SectionDataHelper = SectionPermissions

/**
 * Keeps the user's home-carousel favourites and opt-outs as the server's userstate holds them
 * (getCarouselFavorites and its add/remove/move/optout calls), and tells listeners of each change.
 */
object SectionPermissions {

    sealed class Event {
        /**
         * Carries the snapshot that publish built; state returns that same object.
         */
        class Changed(val value: FavoritesAndOptOuts) : Event() {
            val state: FavoritesAndOptOuts get() = value
        }
    }

    object SectionEvent {
        /**
         * Posted right after every Changed event and carries no payload, for listeners that only
         * need to know that something changed.
         */
        object SectionsUpdated : Event()
    }

    val instance: SectionPermissions get() = this
    /**
     * Receives a Changed event followed by SectionsUpdated on every publish.
     */
    val eventBus = ValueSubject<Event>()

    private var favorites: List<Section> = emptyList()
    private var optOuts: List<Section> = emptyList()
    /**
     * The userstate version sent with every favourites call. Only apply and addSection replace it
     * from a reply, and clear resets it to 0.
     */
    private var version = 0
    /**
     * Set by the first applied reply so that getFavorites can answer from memory; clear turns it
     * off again.
     */
    private var loaded = false

    private val client get() = FlipboardManager.instance.flapClient.client

    /**
     * Wraps the current list references. Every edit assigns a new list, so a snapshot never
     * changes afterwards.
     */
    private fun state() = FavoritesAndOptOuts(favorites, optOuts)

    private fun publish(): FavoritesAndOptOuts {
        val state = state()
        // Changed goes first and SectionsUpdated second, and the returned snapshot is the one both
        // listeners saw.
        eventBus.post(Event.Changed(state))
        eventBus.post(SectionEvent.SectionsUpdated)
        return state
    }

    private fun toSection(feedSection: FeedSection): Section? {
        // A section without a remote id becomes null and is dropped by the callers' mapNotNull.
        // Lookup prefers a section already among the favourites or opt-outs, then one of the
        // current user's sections, and builds a new Section from the reply's fields only when
        // neither has it, so the same Section object is reused wherever it exists.
        val remoteId = feedSection.remoteid ?: return null
        return findSection(remoteId) ?: FlipboardManager.instance.currentUser.sections.firstOrNull { it.remoteId == remoteId }
        ?: Section(remoteId, feedSection.feedType, feedSection.title, feedSection.service, feedSection.imageURL, false)
    }

    private fun apply(response: FavoritesResponse): FavoritesAndOptOuts {
        // A reply whose results are null leaves the favourites unchanged, and one with no optOut
        // sections leaves the opt-outs unchanged. For example, a reply holding only
        // optOut.feedSections [a] replaces the opt-outs with [a] and keeps the favourites. The
        // version and loaded are set, and a state is published, in every case.
        response.results?.let { results -> favorites = results.mapNotNull { toSection(it) } }
        response.optOut?.feedSections?.let { results -> optOuts = results.mapNotNull { toSection(it) } }
        version = response.version
        loaded = true
        return publish()
    }

    fun fetchSections(): Observable<FavoritesAndOptOuts> =
        client.getCarouselFavorites(version, System.currentTimeMillis()).map { apply(it) }

    fun loadFavoritesAndOptOuts() = fetchSections()

    fun refresh() = fetchSections()

    /** Forgets the signed-out user's home sections. */
    fun clear() {
        // Resets everything to the never-loaded state and publishes the empty lists so listeners
        // drop the old user's sections; the next getFavorites goes to the server.
        favorites = emptyList()
        optOuts = emptyList()
        version = 0
        loaded = false
        publish()
    }

    /**
     * Looks only at the favourites, not at the opt-outs.
     */
    fun getSectionsForService(service: String): List<Section> = favorites.filter { it.serviceName == service }

    fun refreshAll() {
        // Starts the fetch and leaves its result to ResultSubscriber. The new state still reaches
        // listeners through publish.
        refresh().subscribe(ResultSubscriber())
    }

    /**
     * Answers from memory once any reply has been applied, and goes to the server before that or
     * after clear.
     */
    fun getFavorites(): Observable<FavoritesAndOptOuts> = if (loaded) Observable.just(state()) else fetchSections()

    fun getBoardsForSection(section: Section, navFrom: String) = fetchSections()

    fun all(): Map<String, Any> = mapOf(
        "version" to version,
        "favorites" to favorites.map { it.remoteId },
        "optOuts" to optOuts.map { it.remoteId }
    )

    fun currentSections(): List<String> = favorites.map { it.remoteId }

    fun favoritesCount() = favorites.size

    fun favoriteCount() = favorites.size

    fun tooltipShownCount() = 0

    /**
     * A null id is never a favourite.
     */
    fun isFavorite(remoteId: String?) = remoteId != null && favorites.any { it.remoteId == remoteId }

    fun isSectionOnHome(section: Section) = isFavorite(section.remoteId)

    fun isRemovable(section: Section) = isSectionOnHome(section)

    fun isProfileSection(section: Section) = section.isProfile

    /**
     * Sections whose meta marks them as dynamic feeds answer false.
     */
    fun canShowOptions(section: Section) = !section.meta.dynamicFeed

    @JvmStatic
    fun findSection(remoteId: String?): Section? =
        (favorites + optOuts).firstOrNull { it.remoteId == remoteId }

    fun getRelatedBoardIds(topicRemoteId: String): List<String> =
        favorites.filter { it.meta.rootTopic == topicRemoteId }.map { it.remoteId }

    /** Adds the section to the end of the favourites; a full home fails with FlipboardStateException. */
    fun addSection(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
        // A section already on home returns the current state without a server call. A full home
        // fails before any call: with maxFavoritesCount 10 and 10 favourites the error is emitted
        // at once, while a maximum of 0 or less means no limit.
        if (isSectionOnHome(section)) return Observable.just(state())
        val max = FlipboardSettings.config.maxFavoritesCount
        if (max > 0 && favorites.size >= max) return Observable.error(FlipboardStateException())
        return client.addCarouselFavoriteSection(version, section.remoteId, section.displayTitle, section.imageUrl).map {
            version = it.version
            // The section is appended locally instead of being refetched, so it lands at the end
            // of the favourites.
            favorites = favorites + section
            publish()
        }
    }

    fun addSectionRequest(section: Section, navFrom: String) = addSection(section, navFrom)
    fun checkPermission(section: Section, navFrom: String) = addSection(section, navFrom)
    fun forSection(section: Section, navFrom: String) = addSection(section, navFrom)
    fun addSectionToHome(section: Section, navFrom: String) = addSection(section, navFrom)
    fun addSectionToAccount(section: Section, navFrom: String) = addSection(section, navFrom)

    fun removeFromFavorites(sections: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        val ids = sections.map { it.remoteId }
        // Ids not among the favourites simply match nothing in the local filter, and the version
        // is not taken from this reply.
        return client.removeCarouselFavorites(version, ids).map {
            favorites = favorites.filterNot { it.remoteId in ids }
            publish()
        }
    }

    fun removeFromHome(section: Section, navFrom: String) = removeFromFavorites(listOf(section), navFrom)
    fun removeSectionRequest(section: Section, navFrom: String) = removeFromHome(section, navFrom)
    fun requestChange(section: Section, navFrom: String) = removeFromHome(section, navFrom)

    fun fetchRelatedBoards(boardIds: List<String>, navFrom: String) =
        removeFromFavorites(favorites.filter { it.remoteId in boardIds }, navFrom)

    /** Positions are indices within the favourites. */
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> =
        client.moveCarouselFavorite(version, fromIndex, toIndex).map {
            // The entry is removed first and then inserted into the shortened list, so both
            // indices must lie in 0 until the list size. For example, [A, B, C] moved from 0 to 2
            // becomes [B, C] and then [B, C, A].
            favorites = favorites.toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
            publish()
        }

    fun hideDynamicFeed(section: Section): Observable<FavoritesAndOptOuts> =
        client.optOutCarouselAdditions(listOf(section.remoteId)).map { apply(it) }

    fun unhideDynamicFeed(section: Section): Observable<FavoritesAndOptOuts> =
        client.optOutCarouselRemovals(listOf(section.remoteId)).map { apply(it) }

    fun runDynamicFeedAction(section: Section) = hideDynamicFeed(section)
    fun permissionsFor(section: Section) = hideDynamicFeed(section)

    fun enableNotifications(sections: List<Section>, navFrom: String) =
        client.updateBellStatus(sections.joinToString(",") { it.remoteId })
}
