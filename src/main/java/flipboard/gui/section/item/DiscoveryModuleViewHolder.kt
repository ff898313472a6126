/*
 * Inflates a discovery module layout picked by display style and forwards item-view calls to the
 * BaseSectionItemView inside it. That inner view has the id discovery_module_view. getView returns
 * the inflated root, while bind, setActive and getItem go to the inner content view. The usage
 * tracker is handed to the content view once, during construction.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.LayoutTemplates
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import app.R.id as IdRes
import app.R.layout as LayoutRes

class DiscoveryModuleViewHolder(
    context: Context,
    parent: ViewGroup?,
    sectionViewUsageTracker: SectionViewUsageTracker?,
    pageTemplate: SectionPageTemplate?,
    discoveryModuleDisplayStyle: LayoutStyle
) :
    SectionItemView {

    private val itemView: View
    private val contentView: BaseSectionItemView

    init {
        when (discoveryModuleDisplayStyle) {
            LayoutStyle.CAROUSEL -> {
                // The carousel uses the feature layout only when the page template equals the
                // default template; any other template, including null, gets the plain carousel.
                val layoutResId = if (pageTemplate == LayoutTemplates.defaultTemplate()) {
                    LayoutRes.discovery_mod_carousel_feature
                } else {
                    LayoutRes.discovery_mod_carousel
                }

                // The view is inflated without attaching it to parent, so whoever calls getView
                // must add it to a container.
                itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false)
                // The layout must contain a BaseSectionItemView with this id, otherwise the
                // non-null field cannot be assigned and construction fails.
                contentView = itemView.findViewById(IdRes.discovery_module_view)

            }

            LayoutStyle.GRID -> {
                itemView = LayoutInflater.from(context)
                    .inflate(LayoutRes.discovery_mod_grid, parent, false)
                contentView = itemView.findViewById(IdRes.discovery_module_view)
            }
        }
        // Runs after either branch, so both styles share the tracker, which may be null.
        contentView.sectionViewUsageTracker = sectionViewUsageTracker
    }

    /**
     * Returns false directly instead of forwarding to the content view.
     */
    override fun setPosition(position: Int) = false

    override fun setActive(active: Boolean) = contentView.setActive(active)

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        contentView.bind(previousSection, section, item)
    }

    override fun getItem() = contentView.getItem()

    override fun getView() = itemView

    override fun isSticky() = false
}
