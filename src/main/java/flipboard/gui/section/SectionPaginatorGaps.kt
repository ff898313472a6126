/*
 * Extension properties and one function that give Section members the names the paginator uses;
 * each reads or calls the member on every access, with no stored state. canFetchMore is false as
 * soon as either isLocalOnly or singleItem is set.
 */
package flipboard.gui.section

import flipboard.service.Section

/*
 * Section states the paginator reads under its own names, each pointing at the member that holds it.
 */

/** A fetch for the section is running. */
internal val Section.isFetching: Boolean
    get() = isInProgress

/** The section holds no items at all. */
internal val Section.isEmptyFeed: Boolean
    get() = !hasItems()

/** More items can come from the server: local-only sections and single items fetch none. */
internal val Section.canFetchMore: Boolean
    get() = !isLocalOnly && !singleItem

/** Local-only sections always show the items they already hold. */
internal val Section.forceCache: Boolean
    get() = isLocalOnly

/** A section only opened for a while, not one the user keeps. */
internal val Section.isEphemeral: Boolean
    get() = isTemporary

/** The feed has nothing more to load. */
internal val Section.isFinishedLoading: Boolean
    get() = isFinished()

/** Reads the stored items when none are in memory. */
internal fun Section.loadItemsIfNeeded() {
    // Called for its loading side effect; the returned items are discarded.
    getOrLoadItems()
}

/** The kind of feed the section is, as load timings report it. */
internal val Section.sourceType: String?
    get() = feedType
