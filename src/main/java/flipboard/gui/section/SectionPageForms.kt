/*
 * Extension properties that map page-view and paginator questions onto Section and
 * FlipboardManager members; most follow from isLocalOnly or isCoverStoriesFeed, so each group of
 * related flags always agrees.
 */
package flipboard.gui.section

import flipboard.service.FlipboardManager
import flipboard.service.Section

// The Section and manager states the page views and the paginator read, in terms of what Section holds.

/** A section kept only on this device (synthetic feeds) has no server-side options, drop-down or personalising. */
internal val Section.isRestricted: Boolean get() = isLocalOnly

/**
 * Same source as isRestricted, so a local-only section hides both.
 */
internal val Section.hidesDropArrow: Boolean get() = isLocalOnly

internal val Section.isPersonalizationLocked: Boolean get() = isLocalOnly

/** The topic is one of the user's own sections, so following adds it "to your feed". */
internal val Section.isInFeed: Boolean get() = FlipboardManager.instance.currentUser.findSection(remoteId) != null

/** The alternate (briefing) build has no density setting. */
internal val FlipboardManager.isDensityHidden: Boolean get() = isBoxer

/** The cover-stories feed opens with a banner; every other section with its header. */
internal val Section.showsHeaderOnFirstPage: Boolean get() = !isCoverStoriesFeed

/**
 * Always the opposite of showsHeaderOnFirstPage, so the first page gets exactly one of the two.
 */
internal val Section.showsBannerOnFirstPage: Boolean get() = isCoverStoriesFeed

/** A feed from the server can be reloaded with a tap at its end; a local one can't. */
internal val Section.isTapToReload: Boolean get() = !isLocalOnly

/** Clears the pending refresh request, so a restored section starts from its saved pages. */
internal fun Section.reset() {
    // Only this flag is touched; the section's items stay as they are.
    refreshRequested = false
}
