/*
 * Shows a single-choice dialog of a magazine's linked sections and routes the chosen one either to
 * a caller-supplied callback or to the section launcher.
 */
package flipboard.gui.section

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.Section

/**
 * The list of sections linked from a magazine page header, titled with the magazine; the shown
 * section is checked. A pick goes to [onSectionLinkSelected], or, without one, opens that section.
 */
class SectionLinksMenu(
    private val context: Context?,
    private val section: Section,
    private val parentSection: Section,
    private val sectionLinks: List<ValidSectionLink>,
    private val onSectionLinkSelected: ((ValidSectionLink) -> Unit)?,
) {
    fun show() {
        // Without a context no dialog is shown.
        val context = context ?: return
        val titles = sectionLinks.map { it.title ?: it.remoteId }.toTypedArray()
        // Is -1 when the shown section is not among the links, so no row starts checked.
        val checked = sectionLinks.indexOfFirst { it.remoteId == section.remoteId }
        MaterialAlertDialogBuilder(context)
            .setTitle(parentSection.title)
            .setSingleChoiceItems(titles, checked) { dialog, which ->
                dialog.dismiss()
                val link = sectionLinks[which]
                // Tapping the row of the section already shown only closes the dialog.
                if (link.remoteId != section.remoteId) {
                    // The launcher runs only when there is no callback, since invoke on a null
                    // callback yields null.
                    onSectionLinkSelected?.invoke(link) ?: SectionLauncher.fromLink(link).open(context, "section_links_menu")
                }
            }
            .show()
    }
}
