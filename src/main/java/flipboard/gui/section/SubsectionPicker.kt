/*
 * Builds an action sheet from a section and its sibling links and shows it at once. Each link
 * becomes a checkable row. The caller's callback runs only when the tapped row is not the section
 * already shown.
 */
package flipboard.gui.section

import app.feed.ActionSheet
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * The sheet a tap on the section title opens: headed by the (parent) section's title, it lists the
 * [subsections] with the shown [section] checked; picking another hands its link to
 * [onSubsectionSelected].
 */
class SubsectionPicker(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
) {
    fun show() {
        val sheet = ActionSheet(activity)
        // The header falls back from the parent's title to the section's own title, then to an
        // empty string.
        sheet.addHeaderText(parentSection?.title ?: section.title ?: "")
        subsections.orEmpty().forEach { link ->
            val isShown = link.remoteId == section.remoteId
            // A link without a title is labeled by its remote id.
            sheet.addActionItem(link.title ?: link.remoteId, checked = isShown) {
                // Tapping the checked row does nothing, so the callback never receives the section
                // already on screen.
                if (!isShown) {
                    onSubsectionSelected?.invoke(link)
                }
            }
        }
        sheet.show()
    }
}
