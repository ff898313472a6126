/*
 * Checkbox listener that keeps a shared set of section links in step: checking adds the link and
 * unchecking removes it.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

internal class FeedSectionLinkSelectionAction(
    private val links: MutableSet<FeedSectionLink>,
    private val link: FeedSectionLink
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) links.add(link) else links.remove(link)
    }
}
