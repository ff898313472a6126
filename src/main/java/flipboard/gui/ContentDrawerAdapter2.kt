/*
 * Turns a list of config folders into explore groups and supplies one RecyclerView page per group.
 * setConfigFolders sorts folders by group id. A spotlight folder becomes a carousel card, the
 * "new" folder fills a shared top list behind a guide-switcher header, "simplifiedui" is dropped,
 * and any other folder with sections becomes its own group. buildListItems orders each group's
 * sections by subhead, and mergeBricks packs neighbouring brick sections into dual or triple rows.
 * The group with id "tv" is shown as a TvHomeView; every other group gets a list view that
 * receives a new ContentDrawerAdapter on each bind.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import app.R
import app.feed.section.TvHomeView
import app.util.isNotNullOrEmpty

class ContentDrawerAdapter2(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreTabViewHolder>() {

    /**
     * Replaced as a whole by setConfigFolders; every position-based method reads from this list.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreTabViewHolder {
        val holder: ExploreTabViewHolder
        // Type 1 comes from getItemViewType for the "tv" group only; every other type inflates the
        // list layout.
        if (viewType == 1) {
            val tvView = TvHomeView(activity, false)
            holder = ExploreTabViewHolder.PresenterTabViewHolder(tvView)
        } else {
            val adapterView = LayoutInflater.from(activity).inflate(R.layout.explore_list_view, parent, false)
            holder = ExploreTabViewHolder.ListTabViewHolder(adapterView)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ExploreTabViewHolder, i: Int) {
        if (holder is ExploreTabViewHolder.PresenterTabViewHolder) {
            // The TV page is bound with no data from its group.
            holder.presenter.bind(null, null)
        } else if (holder is ExploreTabViewHolder.ListTabViewHolder) {
            val rows = groups[i].itemList
            // A new row adapter is created on every bind from the group's rows and id.
            val adapter = ContentDrawerAdapter(activity, rows, groups[i].groupId, true)
            holder.listView.adapter = adapter
        }
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (groups[position].groupId == "tv") {
            1
        } else {
            2
        }
    }

    /**
     * Linear scan that returns the first group with that id, or -1 when none matches, for example
     * before setConfigFolders has run.
     */
    fun indexOfGroup(groupId: String): Int {
        for ((index, g) in groups.withIndex()) {
            if (g.groupId == groupId) return index
        }
        return -1
    }

    /**
     * Position must lie within groups; no bounds check is made.
     */
    fun getGroupTitleAt(position: Int): String {
        return groups[position].title
    }

    fun setConfigFolders(configContentGuideSections: List<ConfigFolder>) {
        val topRows = ArrayList<ContentDrawerListItem>()
        val exploreViewItems = ArrayList<ExploreViewItem>()
        for (folder in configContentGuideSections) {

            // A spotlight folder contributes only its sections that have a brick, wrapped in one
            // carousel card at the head of topRows; when this folder comes before "new", the
            // carousel therefore precedes the guide-switcher header.
            if (folder.isGroup("exploreSpotlight")) {
                folder.sections?.filter { it.brick != null }?.let {
                    if (it.isNotEmpty()) {
                        val carouselCard = CarouselCard()
                        carouselCard.sections = it
                        topRows.add(0, carouselCard)
                    }
                }
                continue
            }

            val rows: List<ContentDrawerListItem>
            // The "new" folder's group is built from topRows, so it holds any earlier spotlight
            // carousel, then the guide-switcher header, then the folder's own rows.
            if (folder.isGroup("new")) {
                val guideSwitcher = GuideSwitch()
                topRows.add(ContentDrawerListItemHeaderWithGuideSwitcher(guideSwitcher))
                rows = buildListItems(folder.sections)
                topRows.addAll(rows)
                exploreViewItems.add(ExploreViewItem(folder.title, folder.groupid, topRows))
                continue
            }

            if (folder.isGroup("simplifiedui")) {
                continue
            }

            // Other folders need at least one section; a missing or empty title is shown as "...".
            if (folder.sections.isNotNullOrEmpty()) {
                val title = if (folder.title.isNullOrEmpty()) "..." else folder.title
                rows = buildListItems(folder.sections)
                exploreViewItems.add(ExploreViewItem(title, folder.groupid, rows))
            }
        }
        // Groups are swapped in one step and the whole pager is refreshed, since positions and
        // view types may all change.
        groups = exploreViewItems
        notifyDataSetChanged()
    }

    /**
     * Groups sections by subhead, keeping first-seen order in a LinkedHashMap, then emits them in
     * a fixed order: bricks with no subhead, then Sections, then Publishers, then every remaining
     * subhead.
     */
    private fun buildListItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val rows = ArrayList<ContentDrawerListItem>()

        val map = LinkedHashMap<String?, ArrayList<ConfigSection>>()
        for (section in sections) {
            val subhead = section.subhead
            var list = map[subhead]
            if (list == null) {
                list = ArrayList()
                map[subhead] = list
            }
            list.add(section)
        }
        // Folders without subhead first: Might have featured brick folders
        val noSubheadList = map.remove("")
        // Only sections whose subhead is the empty string land here, and of those only ones with a
        // brick are kept; a null subhead is a separate key, handled in the last loop.
        if (noSubheadList != null) {
            val withBrick = noSubheadList.filter {
                it.brick != null
            }
            if (withBrick.isNotEmpty()) {
                // mergeBricks removes merged entries from the list it is given, so it receives a
                // mutable copy.
                rows.addAll(mergeBricks(withBrick.toMutableList()))
            }
        }
        // Sections and Publishers then
        arrayOf("Sections", "Publishers").forEach { subhead ->
            map.remove(subhead)?.filter { it.remoteid != null }?.let {
                // Sections and Publishers get an uppercased header; entries without a remoteid are
                // dropped, and a subhead left empty by that filter adds neither header nor rows.
                if (it.isNotEmpty()) {
                    rows.add(ContentDrawerListItemHeader(subhead.uppercase(), null))
                    rows.addAll(it)
                }
            }
        }

        // Handle remaining folders per subhead
        for ((subhead, value) in map) {
            // Remaining subheads keep first-seen order; entries without a remoteid are dropped,
            // and a null or empty subhead adds its rows with no header.
            val filteredList = value.filter {
                it.remoteid != null
            }
            if (filteredList.isNotEmpty()) {
                if (subhead != null && subhead.isNotEmpty()) {
                    rows.add(ContentDrawerListItemHeader(subhead.uppercase(), null))
                }
                rows.addAll(filteredList)
            }
        }
        return rows
    }

    companion object {
        const val SPAN_COUNT = 8

        /**
         * Takes the flat list and merges elements 2 and 3 into the previous brick element
         */
        private fun <T : ContentDrawerListItem> mergeBricks(items: List<T>): List<T> {
            // Collects the entries absorbed into an earlier brick; they are removed only after the
            // loop so indexes stay valid during the scan. The cast at the end requires items to be
            // a mutable list.
            val removeItems = ArrayList<ContentDrawerListItem>()
            var prevSubhead: String? = null
            var i = 0
            // Example: four sections at indexes 0 to 3, each with a perRow 3 brick. At i=0 the
            // first takes index 1 as second column and index 2 as third, the final increment
            // brings i to 3, and index 3 starts a new triple with no partners.
            while (i < items.size) {
                val item = items[i]
                val nextItem = if (i + 1 < items.size) items[i + 1] else null

                // item type 4 is a single section, 3 a group with children
                if (item.itemType == 4) {
                    val section = item as ConfigSection

                    if (section.brick != null) {
                        // A perRow 2 brick is wrapped in a DualBrick even with no partner; a
                        // partner must be the very next item and must also be a single section
                        // with a perRow 2 brick.
                        if (section.brick.perRow == 2) {
                            val dualBrick = DualBrick()
                            dualBrick.brick = section.brick
                            if (nextItem != null && nextItem.itemType == 4) {
                                val nextSection = nextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 2) {
                                    dualBrick.childBrick = nextSection.brick
                                    // The absorbed brick is linked back to its own section before
                                    // that section is removed from the list.
                                    nextSection.brick.section = nextSection
                                    removeItems.add(nextItem)
                                    // merged items are skipped
                                    i++
                                }
                            }
                            section.brick = dualBrick
                        } else if (section.brick.perRow == 3) {
                            val tripleBrick = TripleBrick()
                            tripleBrick.brick = section.brick
                            if (nextItem != null && nextItem.itemType == 4) {
                                val nextSection = nextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                    tripleBrick.secondColumn = nextSection.brick
                                    nextSection.brick.section = nextSection
                                    removeItems.add(nextItem)
                                    i++
                                }
                            }
                            // i points at the last merged item, so this is the candidate for the third column
                            val nextNextItem = if (i + 1 < items.size) items[i + 1] else null
                            // When no second column was taken, i is unchanged and this checks the
                            // same next item again, which fails again, so a third column is filled
                            // only after a second one.
                            if (nextNextItem != null && nextNextItem.itemType == 4) {
                                val nextSection = nextNextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                    tripleBrick.thirdColumn = nextSection.brick
                                    nextSection.brick.section = nextSection
                                    removeItems.add(nextNextItem)
                                    i++
                                }
                            }
                            section.brick = tripleBrick
                        }
                    }

                    // Among single sections, one that repeats the previous subhead has it cleared,
                    // so only the first of a run keeps it; prevSubhead starts null, so the first
                    // section's value is always taken.
                    if (prevSubhead != null && prevSubhead == section.subhead) {
                        // duplicate subhead, remove it from this section
                        section.subhead = null
                    } else {
                        prevSubhead = section.subhead
                    }
                }

                // Group items are handled recursively, so their children list is merged in place
                // and must also be mutable.
                if (item.itemType == 3) {
                    if (item.children != null) {
                        mergeBricks(item.children)
                    }
                }
                i++
            }

            (items as MutableCollection<ContentDrawerListItem>).removeAll(removeItems)

            // The same list instance is returned, with the absorbed entries removed.
            return items
        }
    }
}
