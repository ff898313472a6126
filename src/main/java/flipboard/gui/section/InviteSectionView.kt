/*
 * Builds a section page that shows only an invite cover. The superclass gets a loading-type group
 * built from the first section template and a synthetic item. The init block then creates the
 * cover, fills it from the section and invite, adds it as the page's item view holder, and marks
 * the page as a magazine cover.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.model.SectionCover

/**
 * A SectionPageView that displays the section cover for an invite.
 */
@SuppressLint("ViewConstructor")
class InviteSectionView(
    context: Context,
    val invite: Invite,
    section: Section,
    parentSection: Section?,
    navFrom: String
) : SectionPageView(context, Group(
    null,
    FlipboardManager.instance.sectionTemplates[0],
    FeedItem("synthetic-client-unknown-item-type"),
    Group.PageType.LOADING
), section, parentSection, null, navFrom) {

    init {
        val sectionCover = SectionCover(context)
        sectionCover.showInvite(section, invite)
        addItemViewHolder(SectionCoverItem(sectionCover))
        setMagazineCoverPage(true)
    }

    // Invite covers draw no debug scores.
    override fun drawDebugScores(canvas: Canvas, textPaint: Paint) {}
}
