/*
 * Row action that ignores the tapped holder and opens the topics menu for one feed item through
 * SectionItemMenus. It passes along the section, its title and the related topics captured when
 * the action was built.
 */
package flipboard.gui.section

import flipboard.gui.section.SectionItemMenus.RelatedTopic
import app.feed.ActionListItemHolder
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.Section

internal class ActionItemsAction(
    private val activity: BaseActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sectionTitle: String,
    private val topics: List<RelatedTopic>
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        SectionItemMenus.showTopicsMenu(activity, item, section, sectionTitle, topics)
    }
}
