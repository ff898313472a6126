/*
 * Chooses the page template for each page of a section feed and builds Group objects from the
 * items that remain. layoutPage is the entry point. It applies a forced template, a numbered
 * template, or a single-item page for albums and covers. Otherwise it asks findBestGroup to score
 * every template that filterTemplates allows, with one page of look-ahead and penalties for
 * repeating the types of recent pages. Callers pass a shared pagebox list, which findBestGroup
 * shrinks as pageboxes come due. buildFranchiseGroups splits a franchise item's children into
 * pages through layoutPage and stamps each page with franchise metadata.
 */
package flipboard.gui.section

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import app.util.DimensionUtils
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager2
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.Logger
import app.feed.recordException
import app.feed.setUppercaseTitle
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.ceil
import kotlin.math.min

object SectionLayoutEngine {
    private val log = Logger.create("templates")

    /**
     * Single-item template used for ads, albums, section covers and the fallback page. Checks
     * elsewhere compare against it by identity, so filtering and the caption boost match only this
     * exact object.
     */
    @JvmStatic
    val adTemplate: SectionPageTemplate = LayoutTemplates.SINGLE_ITEM
    /**
     * Evaluated once when the object initializes. Tablets pick the two-column or one-column
     * numbered template from a boolean resource, and phones reuse the single-item template.
     */
    val numberedTemplate: SectionPageTemplate = if (FlipboardManager.instance.isTablet) {
        if (FlipboardManager.instance.resources.getBoolean(R.bool.tablet_portrait_two_column)) {
            LayoutTemplates.NUMBERED_TWO_COLUMN
        } else {
            LayoutTemplates.NUMBERED
        }
    } else {
        adTemplate
    }
    /**
     * Resolved lazily from a dimension resource and subtracted from the page height in layoutPage
     * before any template is built or scored.
     */
    private val heightOffset by ViewBindings.lazyDimensionPixelSize(
        FlipboardManager.instance.resources,
        R.dimen.section_height_offset
    )
    /**
     * Set only by showTemplatePicker. While it is non-null and enough items remain, layoutPage
     * uses it for the page.
     */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager2.PlacedAd): Group {
        val item = FeedItem()
        item.type = "image"
        item.service = section.serviceName
        return Group(section, adTemplate, item, ad)
    }

    @JvmStatic
    fun createSingleItemGroup(section: Section, adItem: FeedItem): Group =
        Group(section, adTemplate, adItem, Group.PageType.REGULAR)

    /**
     * These placeholder pages carry only a page type, with no section, template or items.
     */
    fun createLoadingGroup(): Group = Group(Group.PageType.LOADING)

    fun createNoContentGroup(): Group = Group(Group.PageType.NO_CONTENT)

    /**
     * Picks the group with the highest score for the list of items.
     *
     * @return The group with the highest score.
     */
    @Suppress("LongParameterList")
    private fun findBestGroup(
        section: Section,
        items: List<FeedItem>,
        groups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        columnWidth: Int,
        columnHeight: Int,
        isPortrait: Boolean,
        lookAhead: Int,
        preserveItemOrderStrictly: Boolean
    ): Group? {
        var bestGroup: Group? = null // result
        var pageboxOnThisPage: SidebarGroup? = null // recommended pagebox
        var forceUsePagebox = false // use the recommended pagebox

        // Templates are filtered once per call. templateCount is the number of pages laid out
        // before this one, and it decides whether a pagebox is due.
        val applicableTemplates = filterTemplates(section, groups)
        val templateCount = groups.size

        // The first pagebox taken is one that is due (pageIndex at most the number of earlier
        // pages), is shown inline, and either has items or is an edu module type. forceUsePagebox
        // keeps the value computed for that pagebox, because later pageboxes are no longer
        // examined once one is chosen.
        for (maybePagebox in pageboxes) {
            if (pageboxOnThisPage == null) {
                val maybeHints = maybePagebox.pageboxHints
                if (maybeHints != null && maybeHints.pageIndex <= templateCount && maybePagebox.showInline) {
                    forceUsePagebox = SidebarGroup.RenderHints.EDU_MODULES.contains(maybeHints.type)
                    if (maybePagebox.hasItems() || forceUsePagebox) {
                        // Found the candidate.
                        pageboxOnThisPage = maybePagebox
                    }
                }
            }
        }

        // An edu-module pagebox takes the whole page with no template scoring. A pagebox that is
        // not forced is instead passed into each trial Group.
        if (pageboxOnThisPage != null && forceUsePagebox) {
            bestGroup = Group(section, pageboxOnThisPage)
        } else {
            // Penalty by page age: index 0 applies to the page just before this one, index 1 to
            // the page before that. The loop below stops when the age equals the array length, so
            // tablets check the last four pages and phones the last three.
            val penalties: IntArray
            if (FlipboardManager.instance.isTablet) {
                penalties = intArrayOf(500, 100, 120, 400, 10)
            } else {
                penalties = intArrayOf(50, 15, 5, 5)
            }
            for (template in applicableTemplates) {
                if (template.numberOfItems > items.size) {
                    if (log.isEnabled) {
                        log.d("Can't try ${template.name}, not enough items")
                    }
                    continue
                }
                // Skip templates that already appeared within the last 1 / maxFrequency pages.
                if (template.maxFrequency > 0.0f) {
                    // Example: maxFrequency 0.25 gives maxPages 4. With 10 earlier pages,
                    // maxPagesPrior is 4, pagesTooSoon is 6, and the range checks pages 9, 8 and
                    // 7. With no earlier pages, maxPagesPrior is -1 and the range is empty.
                    val maxPages = ceil((1.0f / template.maxFrequency).toDouble()).toInt()
                    val maxPagesPrior = min(maxPages, groups.size - 1)
                    val pagesTooSoon = groups.size - maxPagesPrior
                    var shouldBeExcluded = false
                    for (checkIndex in (groups.size - 1 downTo pagesTooSoon + 1).map { groups[it] }) {
                        if (checkIndex.template === template) {
                            shouldBeExcluded = true
                            if (log.isEnabled) {
                                log.d("Can't try ${template.name}, it was excluded because it was overused")
                            }
                            break
                        }
                    }
                    if (shouldBeExcluded) {
                        continue
                    }
                }

                // The Group constructor takes the template's items from the list and sets the
                // initial score that the steps below adjust.
                val group = Group(section, template, items, pageboxOnThisPage, isPortrait,
                        columnWidth, columnHeight, preserveItemOrderStrictly)
                if (log.isEnabled) {
                    log.d("Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")
                }

                // boost the single-item template for items with a caption
                if (FlipboardManager.instance.isPhone && group.template == adTemplate) {
                    val firstItem = group.items.firstOrNull()
                    if (firstItem?.captionText != null) {
                        val caption = group.items.firstOrNull()
                        group.score = group.score + (caption?.captionText?.length ?: 0) * 100
                    }
                }

                // penalize templates sharing types with recent pages
                var index = groups.size - 1
                while (index >= 0) {
                    val nextIndex = index - 1
                    val checkIndex = groups[index]
                    val ageInPages = groups.size - index
                    if (ageInPages == penalties.size) {
                        break
                    }
                    for (typeA in template.types) {
                        for (typeB in checkIndex.template.types) {
                            if (typeA == typeB) {
                                val repeatPenalty = penalties[ageInPages - 1]
                                // The penalty is split across the template's types. A two-type
                                // template that matches one type on the previous tablet page loses
                                // 500 / 2 = 250, and each further matching pair of types subtracts
                                // again.
                                val halved = repeatPenalty / template.types.size
                                group.score = group.score - halved
                            }
                        }
                    }
                    if (nextIndex < 0) {
                        break
                    } else {
                        index = nextIndex
                    }
                }

                // Look-ahead lays out one more page from the leftover items, with this trial
                // appended to the history and its pagebox removed. The best score of that page is
                // added, so a template that leaves poor leftovers loses. layoutPage passes 1, so
                // the recursion stops after one level.
                if (lookAhead > 0) {
                    if (log.isEnabled) {
                        log.d("Score for ${template.name} without looking ahead: ${group.score}")
                    }
                    val leftovers = items.toMutableList()
                    leftovers.removeAll(group.items)

                    val groupsAndTrial = ArrayList<Group>(groups.size + 1)
                    groupsAndTrial.addAll(groups)
                    groupsAndTrial.add(group)

                    // This is a copy, so when the nested call removes a pagebox, the caller's list
                    // is not touched.
                    val pageboxesAfterTrial: MutableList<SidebarGroup> = ArrayList(pageboxes)
                    val trialPagebox = group.pagebox
                    if (trialPagebox != null) {
                        pageboxesAfterTrial.remove(trialPagebox)
                    }

                    if (log.isEnabled) {
                        log.d("Looking ahead $lookAhead pages")
                    }
                    val restOfSection = findBestGroup(section, leftovers, groupsAndTrial,
                            pageboxesAfterTrial,
                            columnWidth, columnHeight, isPortrait, lookAhead - 1, preserveItemOrderStrictly)
                    if (restOfSection != null) {
                        group.score = group.score + restOfSection.score
                        if (log.isEnabled) {
                            log.d("Score for ${template.name} after looking ahead: ${group.score}")
                        }
                    } else {
                        if (log.isEnabled) {
                            log.d("Nothing to look ahead to for ${template.name}")
                        }
                    }
                }

                // The strict comparison keeps the earlier template on ties, so the order of
                // sectionTemplates breaks ties.
                if (bestGroup == null || bestGroup.score < group.score) {
                    bestGroup = group
                }
            }
        } // pagebox

        // This mutates the caller's list, so a pagebox that comes due is considered by only one
        // page.
        if (pageboxOnThisPage != null) {
            // Important: remove box even if we didn't use it.
            pageboxes.remove(pageboxOnThisPage)
        }

        // If we skipped all templates and they happen to be inadmissible, we'll have to do with nothing.
        return bestGroup
    }

    /**
     * Creates the Group representing what will be displayed on the next page and returns it with the
     * items it consumed from the remaining items.
     * @param precedingGroups The groups that comprise the section so far (without the one being returned)
     */
    @JvmStatic
    fun layoutPage(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        imageWidth: Int,
        imageHeight: Int,
        preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                recordException(
                    IllegalStateException("Brand safety checks caused potential section loading issue"),
                    "There are ${items.size} non-brand safe items. Section EOF: ${section.isEOF}. There are ${precedingGroups.size} pages."
                )
            }
            // No items means no page, and the empty list tells the caller that nothing was
            // consumed.
            return Pair(null, emptyList())
        }
        var group: Group? = null
        // Shadows the parameter so every Group below sees the height reduced by heightOffset.
        val imageHeight = imageHeight - heightOffset
        val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val forced = forcedTemplate
        // A forced template applies only when enough items remain. Its page gets no pagebox and
        // skips the display numbering below.
        if (forced != null && forced.numberOfItems <= items.size) {
            group = Group(section, forced, items, null, isPortrait, imageWidth, imageHeight, preserveItemOrderStrictly)
            return Pair(group, collectUsedItems(group))
        } else {
            // Numbered sections always use numberedTemplate, with no pagebox and no template
            // scoring.
            if (section.meta.numbered) {
                group = Group(section, numberedTemplate, items, null, isPortrait,
                        imageWidth, imageHeight, preserveItemOrderStrictly)
            } else {
                val firstItem = items[0]
                // Albums and section covers always get a page of their own through the single-item
                // template.
                if (firstItem.isAlbum || firstItem.isSectionCover) {
                    group = Group(section, adTemplate, firstItem, Group.PageType.REGULAR)
                }
                if (group == null) {
                    group = findBestGroup(section, items, precedingGroups, pageboxes,
                            imageWidth, imageHeight, isPortrait, 1, preserveItemOrderStrictly)
                }
            }

            // Display numbers continue from the nearest earlier page that has one. Example: if
            // that page starts at 5 and holds 3 items, offset is 5 + 2 = 7, so this page starts at
            // 8. With no numbered earlier page, it starts at 1.
            if (group != null) {
                var offset = 0
                var index = precedingGroups.size - 1
                while (index >= 0 && offset == 0) {
                    val tmpGroup = precedingGroups[index]
                    if (tmpGroup.firstItemDisplayNumber > 0) {
                        val max = if (tmpGroup.items.size > 0) tmpGroup.items.size - 1 else 0
                        offset = tmpGroup.firstItemDisplayNumber + max
                    }
                    --index
                }
                group.firstItemDisplayNumber = offset + 1
            }
            // Fallback when no template fits: a single-item page with the first item. It keeps its
            // default display number because numbering ran before it.
            if (group == null) {
                group = Group(section, adTemplate, items.first(), Group.PageType.REGULAR)
            }

            // The caller removes these items from its remaining list.
            val itemsUsed = collectUsedItems(group)

            // Runs only when the templates logger is enabled. It rescores each item against its
            // template area to log a score breakdown and leaves the group unchanged.
            if (log.isEnabled) {
                val maxWidth = DimensionUtils.screenWidth()
                val maxHeight = DimensionUtils.screenHeight()
                val areas = group.template.getAreas(isPortrait)

                if (log.isEnabled) {
                    log.d("template: ${group.template.name} - ${group.template.description}")
                }
                val itemCount = group.items.size
                for (itemIndex in 0 until itemCount) {
                    val buffer = StringBuilder()
                    val item = group.items[itemIndex]
                    val score = Group.scoreItem(maxWidth, maxHeight, areas[itemIndex], section, item, isPortrait, buffer)
                    if (log.isEnabled) {
                        log.d("item score: ${item.hashCode()}, $score, ${item.type}, ${item.id}, ${item.title}, $buffer")
                    }
                }
                if (log.isEnabled) {
                    log.d("group score: ${group.score}")
                }
            }

            return Pair(group, itemsUsed)
        }
    }

    // List items contribute the items they refer to instead of themselves.
    private fun collectUsedItems(group: Group): List<FeedItem> {
        // A list item with no referred items contributes nothing, and the list item itself is
        // never returned.
        val itemsUsed = ArrayList<FeedItem>()
        for (item in group.items) {
            if (item.isType("list")) {
                val referredByItems = item.referredByItems
                if (referredByItems != null) {
                    itemsUsed.addAll(referredByItems)
                }
                continue
            }
            itemsUsed.add(item)
        }
        return itemsUsed
    }

    @JvmStatic
    fun buildFranchiseGroups(
        section: Section,
        franchiseItem: FeedItem,
        precedingGroups: List<Group>,
        imageWidth: Int,
        imageHeight: Int
    ): List<Group> {
        val resultGroups = ArrayList<Group>()

        // Children are filtered by shouldHideItem. In a likes group shown on the profile of the
        // item's own user, activity items are replaced by their underlying item, or kept as they
        // are when unwrapping yields null.
        val itemsToBeDisplayed = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        for (item in franchiseItem.items.orEmpty()) {
            if (!section.shouldHideItem(item)) {
                if ("likes" == franchiseItem.groupType
                    && item.isActivityItem
                    && section.isProfileSection()
                    && section.isProfileOf(item.userid)
                ) {
                    val underlyingItem = FeedItemValidator.unwrapActivityItem(item) ?: item
                    itemsToBeDisplayed += underlyingItem
                } else {
                    itemsToBeDisplayed += item
                }
            }
            // Every child, hidden or not, is linked to the franchise item as its parent.
            item.setParentGroup(franchiseItem)
        }

        fun List<FeedItem>.allVideoItems() = this.all { item -> item.isVideo }

        // Each pass builds one page. A preferred layout style puts all remaining items into one
        // group. Otherwise layoutPage consumes part of them, with no pageboxes and strict item
        // order.
        while (itemsToBeDisplayed.isNotEmpty()) {

            // equalStack also requires every remaining item to be a video. All three styles
            // require at least the template's item count to remain.
            val itemsWouldEnableVideoTemplate = franchiseItem.groupRenderHints?.preferredLayoutStyle == "equalStack"
                    && itemsToBeDisplayed.allVideoItems() && itemsToBeDisplayed.size >= LayoutTemplates.EQUAL_STACK.numberOfItems
            val itemsWouldEnableThreeUpTemplate = franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover"
                    && itemsToBeDisplayed.size >= LayoutTemplates.THREE_UP_COVER.numberOfItems
            val itemsWouldEnableFourUpTemplate = franchiseItem.groupRenderHints?.preferredLayoutStyle == "fourUpGrid"
                    && itemsToBeDisplayed.size >= LayoutTemplates.fourUpGrid.numberOfItems

            var groupToAdd: Group? = if (itemsWouldEnableVideoTemplate) {
                // These groups are built as portrait with strict ordering, whatever the device
                // orientation.
                Group(section, LayoutTemplates.EQUAL_STACK, itemsToBeDisplayed, null, true, imageWidth, imageHeight, true).also {
                    itemsToBeDisplayed.clear()
                }
            } else if (itemsWouldEnableThreeUpTemplate) {
                Group(section, LayoutTemplates.THREE_UP_COVER, itemsToBeDisplayed, null, true, imageWidth, imageHeight, true).also {
                    itemsToBeDisplayed.clear()
                }
            } else if (itemsWouldEnableFourUpTemplate) {
                Group(section, LayoutTemplates.fourUpGrid, itemsToBeDisplayed, null, true, imageWidth, imageHeight, true).also {
                    itemsToBeDisplayed.clear()
                }
            } else {
                // precedingGroups is passed unchanged on every pass, so franchise pages built here
                // are not part of the history that layoutPage consults.
                val layout = layoutPage(section, itemsToBeDisplayed, precedingGroups, ArrayList(), imageWidth, imageHeight, true)
                val layoutGroup = layout.first
                itemsToBeDisplayed.removeAll(layout.second)
                layoutGroup
            }

            if (groupToAdd != null) {
                // pageIndex is the page's position among the pages built so far. totalPages is
                // filled in after the loop, once the count is known.
                val meta = FranchiseItemArgs(franchiseItem)
                meta.title = franchiseItem.title
                val detailSectionLink: FeedSectionLink? = franchiseItem.detailSectionLink
                detailSectionLink?.let {
                    meta.remoteId = detailSectionLink.remoteid
                    meta.footerTitle = detailSectionLink.title
                }
                meta.pageIndex = resultGroups.size

                groupToAdd.setFranchiseMeta(meta)

                // Copies the franchise ad's verification scripts onto each page. The value is null
                // when the item has no ad holder or ad.
                groupToAdd.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                resultGroups.add(groupToAdd)
            }
        }

        for (group in resultGroups) {
            group.getFranchiseMeta()?.totalPages = resultGroups.size
        }

        return resultGroups
    }

    private fun filterTemplates(section: Section, usedGroups: List<Group>): List<SectionPageTemplate> {
        // Two content services get this layout flavor. It changes which templates may open a
        // section and, on tablets, removes the single-item template.
        val nytimesLayoutsFlavor = section.contentServiceName == "nytimes"
            || section.contentServiceName == "ft"

        val limitTemplatesCount = nytimesLayoutsFlavor && FlipboardManager.instance.isTablet
        val templates = FlipboardManager.instance.sectionTemplates
        var result: MutableList<SectionPageTemplate>
        result = ArrayList()
        var i = 0
        val size = templates.size
        while (i < size) {
            val posTemplate = templates[i]
            // On the first page, only templates allowed as a first page for this flavor pass.
            // Later pages keep every template.
            if (!(usedGroups.isEmpty() && !posTemplate.isAllowedAsFirstPage(nytimesLayoutsFlavor))) {
                result.add(posTemplate)
            }
            i += 1
        }

        // Drop the single-item template for these services on tablets.
        val filteredResults = ArrayList<SectionPageTemplate>()
        for (posTemplate in result) {
            if (!(limitTemplatesCount && posTemplate === adTemplate)) {
                filteredResults.add(posTemplate)
            }
        }

        return filteredResults
    }

    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        // Entry 0 is a label that clears the override. The other entries are template names that
        // are looked up again when selected.
        val items = mutableListOf("(Not forced)")
        items += FlipboardManager.instance.sectionTemplates.map { t -> t.name }
        val itemNames = items.toTypedArray<String>()

        MaterialAlertDialogBuilder(context)
            .setUppercaseTitle("Force section template\n(applies until app killed)")
            .setItems(itemNames) { _: DialogInterface, which: Int ->
                val selected = itemNames[which]
                // The choice is stored in this object, so it lasts until the process ends and
                // applies to every page laid out after it.
                forcedTemplate = if (selected == "(Not forced)") null else FlipboardManager.instance.findTemplateByName(selected)
                onSelected(selected)
            }
            .show()
    }
}
