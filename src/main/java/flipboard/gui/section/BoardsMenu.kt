/*
 * Continues the show-less sheet once the board lookup returns. It ends the sheet's loading state,
 * writes the board id and version into the Ref holders the caller shares with its Done step, and
 * hands the sheet's state to SectionItemMenus.addSectionRows. The Ref holders let values set here,
 * and the mute choices made in the rows, reach code the caller set up before the response arrived.
 */
package flipboard.gui.section

import app.feed.ActionSheet
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import kotlin.jvm.internal.Ref

/**
 * The board-info step of the show-less sheet ([SectionItemMenus.showLessMenu]), as
 * [BoardsResultHandler] passes it on: the board's version and id are kept for Done, then the rows
 * of the sheet are added.
 */
object BoardsMenu {
    @JvmStatic
    fun onBoardsLoaded(
        sheet: ActionSheet,
        matchedBoardId: Ref.ObjectRef<String?>,
        section: Section,
        boardVersion: Ref.IntRef,
        displayedSectionLinks: List<FeedSectionLink>,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        topicsToMute: MutableSet<FeedSectionLink>,
        isMuteDomain: Ref.BooleanRef,
        isMuteAuthor: Ref.BooleanRef,
        response: BoardsResponse,
    ) {
        sheet.setLoading(false)
        // Only the first result is read; an empty list gives a null TocSection.
        val tocSection: TocSection? = response.results.firstOrNull()
        // The board id comes from the section, not from the response, so it is set even when the
        // response has no results.
        matchedBoardId.element = section.boardId
        // A missing TocSection yields version 0, so the rows become selectable.
        val version = tocSection?.version ?: 0
        boardVersion.element = version
        // The mute lambdas write into the shared Refs so that the caller's Done step sees the
        // choices. The last argument makes the rows selectable: version 3 with a board id gives
        // true, while version -1 or a section with no boardId gives false.
        SectionItemMenus.addSectionRows(
            displayedSectionLinks,
            activity,
            sheet,
            feedItem,
            selectedTopics,
            topicsToMute,
            followedSections,
            { isMuteDomain.element = it },
            { isMuteAuthor.element = it },
            version != -1 && matchedBoardId.element != null,
        )
    }
}
