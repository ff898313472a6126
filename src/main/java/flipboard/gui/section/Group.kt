/*
 * Builds one page of a section feed: a Group pairs a SectionPageTemplate with the items placed in
 * its areas, a score used to compare candidate groups, and an optional pagebox, ad and page type.
 * The main constructor walks the template's areas in order. For each area it scores every unused
 * candidate with scoreItem plus position and phone-layout adjustments, and lets the pagebox claim
 * the area when it scores higher; if no item fits an area, the score becomes -100000 and
 * construction stops. The other constructors wrap a fixed list, a single item, an ad, an empty
 * page of a given type, or a lone pagebox. Parceling stores the template name, item ids, score,
 * section id, pagebox and franchise data in a Bundle, and reading it back finds the items again
 * through the section. The companion's scoreItem, sizeScore, imageScore and measureTextRange
 * estimate, mostly in dp, how well an item's content fits an area's size.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdManager2.PlacedAd
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import json.JsonMapper
import app.R.dimen as DimenRes
import app.settings2.FeatureFlagsFragment
import app.feed.FeedItemHelper
import app.feed.recordException
import ads.VastParser

/**
 * A group of FeedItems laid out together on one page using a template.
 */
@Keep
class Group : Parcelable {
    /**
     * The template whose areas this group fills. Only its name is parceled, and the parcel
     * constructor resolves it again through findTemplateByName, so an unknown name makes
     * unparceling throw.
     */
    val template: SectionPageTemplate
    /**
     * Items in area order. The list can hold synthetic FeedItems built here: a "list" holder for a
     * tweet list, or a "pagebox" item carrying the pagebox's groupId as its id.
     */
    val items: List<FeedItem>
    /**
     * Not parceled as an object; only its remote id is written, and unparceling looks the section
     * up again or creates a bare Section with that id.
     */
    @Transient
    val section: Section?
    var score: Int = 0

    /**
     * The sidebar group offered to the areas. The main constructor sets it to null when its hints
     * name a type outside FeedItemValidator.pageboxTypes.
     */
    val pagebox: SidebarGroup?
    val pageType: PageType
    /**
     * Set only by the ad constructor; every other constructor, including the parcel one, leaves it
     * null.
     */
    val ad: PlacedAd?
    var firstItemDisplayNumber: Int = 0
    /**
     * Becomes true once the pagebox has been placed as an item, which stops it from claiming a
     * second area. The parcel constructor does not restore it, so it is false after unparceling.
     */
    var isPageboxUsed: Boolean = false
        private set

    /**
     * Transient, so it is never written to the parcel and starts false in every constructor.
     */
    @Transient
    @JvmField
    var isBrandSafetyOk: Boolean = false

    /**
     * Not written to the parcel.
     */
    var openMeasurementVerification: List<VendorVerification>? = null
    var hideHeader: Boolean = false

    /**
     * The JVM accessor names are changed because the explicit getFranchiseMeta and
     * setFranchiseMeta functions below would otherwise have the same JVM signatures as the
     * property's generated getter and setter.
     */
    @get:JvmName("franchiseMetaValue") @set:JvmName("assignFranchiseMeta")
    var franchiseMeta: FranchiseItemArgs? = null

    // Fills each area of the template with the best-scoring available item.
    internal constructor(
        section: Section,
        template: SectionPageTemplate,
        availableItems: List<FeedItem>,
        pagebox: SidebarGroup?,
        tabletPortrait: Boolean,
        viewWidth: Int,
        viewHeight: Int,
        preserveItemOrderStrictly: Boolean
    ) {
        this.template = template
        this.section = section
        this.ad = null
        openMeasurementVerification = null
        // The pagebox is dropped only when it has hints with an unknown type. A pagebox without
        // hints is kept, and the nullable calls on its hints below handle that case.
        this.pagebox = if (pagebox != null && pagebox.getPageboxHints() != null
            && !FeedItemValidator.pageboxTypes.contains(pagebox.getPageboxHints()!!.type)
        ) {
            null
        } else {
            pagebox
        }
        this.pageType = PageType.REGULAR
        // items exposes this same mutable list, so every add below shows up in items at once.
        val items2 = ArrayList<FeedItem>(20)
        this.items = items2
        this.franchiseMeta = null
        // Ids of items already placed. Candidates whose id is in this set are skipped, so one
        // story cannot fill two areas. Items with a null id are never recorded here.
        val usedIds = HashSet<String>(this.items.size)

        val areas = ArrayList<SectionPageTemplate.Area>(template.getAreas(tabletPortrait))

        // Raised to 1 when a tweet list takes the first area, so the area loop starts at the
        // second area.
        var minimumAreaIndexToSearchForItem = 0

        // How many leading available items become candidates. It starts at the number of areas. A
        // tweet list gives up its one area for the tweets it holds. For example, with 3 areas and
        // 4 tweets the count is 3 - 1 + 4 = 6, so the window still reaches 2 non-tweet items after
        // the tweets are skipped.
        var numberOfItemsSatisfyingAreas = areas.size

        if (template.getTweetList()) {
            val displayMetrics =
                FlipboardManager.instance.resources.displayMetrics
            // density divided by scaledDensity is the inverse of the user's font scale. At a font
            // scale of 1.0 the limit is 6 tweets. At 1.3 it is 6 / 1.3 = 4.6, truncated to 4.
            val maxTweetsToAdd = (6.0f * displayMetrics.density / displayMetrics.scaledDensity).toInt()
            val firstPassTweets = ArrayList<FeedItem>(maxTweetsToAdd)
            val itemsSize = availableItems.size
            var i = 0
            // Looks at no more than three times the limit, for example the first 18 items when the
            // limit is 6, and stops as soon as enough status items are found.
            while (firstPassTweets.size < maxTweetsToAdd && i < maxTweetsToAdd * 3 && i < itemsSize) {
                val item = availableItems[i]
                if (item.isStatus) {
                    firstPassTweets.add(item)
                }
                ++i
            }
            // The tweet list is used only when the full number of tweets was found. Otherwise
            // nothing is recorded and the first area is filled by the normal search below.
            if (firstPassTweets.size >= maxTweetsToAdd) {
                for (tweet in firstPassTweets) {
                    tweet.id?.let { usedIds.add(it) }
                }
                // Each tweet adds 1000, so a full list of 6 tweets adds 6000 before any area is
                // scored.
                score += firstPassTweets.size * 1000
                minimumAreaIndexToSearchForItem = 1
                numberOfItemsSatisfyingAreas -= 1
                numberOfItemsSatisfyingAreas += firstPassTweets.size

                // The holder becomes the first item. The tweets themselves stay in availableItems
                // but are in usedIds, so the area search passes over them.
                val tweetListHolder = FeedItem()
                tweetListHolder.type = "list"
                tweetListHolder.referredByItems = firstPassTweets
                items2.add(tweetListHolder)
            }
        }

        // Candidates are the leading available items, at most as many as the areas can hold.
        val initialFilteredCandidateItems =
            availableItems.subList(0, Math.min(numberOfItemsSatisfyingAreas, availableItems.size))
        // Every remaining area must get exactly one item. Otherwise the group is abandoned with
        // its score at -100000.
        for (i in minimumAreaIndexToSearchForItem until areas.size) {
            val area = areas[i]
            var bonusScore: Int
            // The first eligible candidate is always taken, whatever its score, because the
            // comparison below also accepts any item while bestItem is still null.
            var bestScore = Integer.MIN_VALUE
            var bestItem: FeedItem? = null
            // With strict ordering, area i only looks at candidate i (the window is [i, i+1)), so
            // items keep their feed order. If i is past the end of the candidates, the window is
            // empty and the area can only be filled by the pagebox. Without strict ordering, every
            // candidate competes for every area.
            val indexToSearchForItem = if (preserveItemOrderStrictly) i else 0
            val untilIndex =
                if (preserveItemOrderStrictly) {
                    Math.min(
                        i + 1,
                        initialFilteredCandidateItems.size
                    )
                } else {
                    initialFilteredCandidateItems.size
                }
            for (itemIndex in indexToSearchForItem until untilIndex) {
                val item = initialFilteredCandidateItems[itemIndex]
                if (!item.isAlbum && !item.isGroup && item.id !in usedIds) {
                    // A pinned notification is strongly pushed out of single-area templates.
                    bonusScore = if (areas.size == 1 && item.pinnedNotification) -50000 else 0
                    // The position is the candidate's index in the candidate window.
                    if ((section.getMeta().getNumbered() || section.getService() == "nytimes") &&
                        i != itemIndex
                    ) {
                        // This favours item index equal to area index, so items placed in order
                        // get no penalty.
                        bonusScore -= 10000
                    }

                    // Numbered sections keep their order, so items are only scored for other sections.
                    if (!section.getMeta().getNumbered()) {
                        // Passes no reason builder, so no scoring explanation is collected.
                        bonusScore +=
                            scoreItem(
                                viewWidth,
                                viewHeight,
                                area,
                                section,
                                item,
                                tabletPortrait,
                                null
                            )
                    }

                    // On phones with several areas, media items and posts shown full bleed or with
                    // the image on top are pushed away from the prominent areas.
                    if (areas.size > 1 && FlipboardManager.instance.isPhone) {
                        // True for media items, and for posts whose chosen layout in this area
                        // would be FULL_BLEED or IMAGE_TOP. Only these items get the position
                        // adjustments below.
                        val checkForFullBleedOrImageTop: Boolean = when {
                            item.isImage || item.isVideo || item.isAudio -> true
                            item.isPost -> {
                                // Area sizes are fractions of the view, so a 0.5 × 0.4 area in a
                                // 1080 × 1920 view is 540 × 768 px.
                                val areaWidthPx = (viewWidth * area.getWidth()).toInt()
                                val areaHeightPx = (viewHeight * area.getHeight()).toInt()

                                // The layout check only applies to a full-width area at the top of
                                // a template with three or more areas.
                                val shouldCheckForFullBleedOrImageTop =
                                    area.getY(tabletPortrait) == 0f && area.getWidth(tabletPortrait) == 1f && areas.size >= 3
                                // Asks FeedItemView which layout it would choose for this item at
                                // the area's pixel size, taking phone full-bleed into account.
                                val layout = FeedItemView.chooseLayout(
                                    areaWidthPx, areaHeightPx, areaHeightPx, item,
                                    shouldFullBleedForPhone(item, area),
                                    shouldCheckForFullBleedOrImageTop, false
                                )
                                layout == FeedItemView.ItemLayout.FULL_BLEED || layout == FeedItemView.ItemLayout.IMAGE_TOP
                            }

                            else -> false
                        }
                        // Templates with four or more areas subtract 500 in any position. Smaller
                        // templates subtract 10000 in area 1 when it is under a third of the view
                        // height, and in every area after that. Area 0 of a smaller template gets
                        // +100. For example, in a 3-area template an image item scores +100 in
                        // area 0 and -10000 in area 2.
                        if (checkForFullBleedOrImageTop) {
                            if (areas.size >= 4) {
                                bonusScore -= 500
                            } else if (i == 1 && area.getHeight() < 0.33f || i > 1) {
                                bonusScore -= 10000
                            }

                            if (areas.size < 4 && i == 0) {
                                bonusScore += 100
                            }
                        }
                    }

                    // Choose the best story.
                    if (bestItem == null || bestScore < bonusScore) {
                        bestItem = item
                        bestScore = bonusScore
                    }
                }
            }

            // The pagebox takes this area if it scores better than the best item.
            if (this.pagebox != null && !isPageboxUsed) {
                // Areas at the left edge get -10000, others +20000, and areas reaching past 95% of
                // the width get another +20000. For example, an area at x = 0.5 with width 0.5
                // starts at 40000, and the size checks below then subtract from that.
                bonusScore = if (area.getX() == 0f) -10_000 else 20_000
                if (area.getX() + area.getWidth() > 0.95) {
                    bonusScore += 20_000
                }

                // Size in dp of the area that would hold the pagebox.
                val resources = FlipboardManager.instance.resources
                // Converts the area size to dp so the size limits below do not depend on screen
                // density.
                val dpWidth = (area.getWidth() * viewWidth / resources.displayMetrics.density).toInt()
                val dpHeight = (area.getHeight() * viewHeight / resources.displayMetrics.density).toInt()

                // Prefer area sizes that suit the type of pagebox.
                if (this.pagebox.getPageboxHints()?.type == "pageboxList") {
                    if (dpWidth < 300) bonusScore -= 30_000
                    if (dpWidth > 500) bonusScore -= 30_000
                    if (dpHeight < 500) bonusScore -= 60_000
                    if (dpHeight > 900) bonusScore -= 10_000
                } else {
                    val size = dpWidth * dpHeight
                    if (size < 150_000 || size > 450_000) {
                        bonusScore -= 50_000
                    }
                }
                // The pagebox wins only by scoring strictly higher. When no item was found,
                // bestScore is still Integer.MIN_VALUE, so the pagebox takes the area at any
                // higher score.
                if (bonusScore > bestScore) {
                    val sidebarItem = FeedItem().apply {
                        type = "pagebox"
                        id = this@Group.pagebox.groupId
                        groupId = this@Group.pagebox.groupId
                        sidebarType = this@Group.pagebox.getPageboxHints()?.type
                    }
                    bestItem = sidebarItem
                    bestScore = bonusScore
                    // Setting the flag here keeps the pagebox out of every later area.
                    isPageboxUsed = true
                }
            }
            // If nothing was found, score is replaced with -100000 and the constructor returns.
            // Any items already added stay in items.
            val item = bestItem
            if (item == null) {
                // No item fits this area, so this template should not be used.
                score = -100000
                return
            }
            // Each area's share is floored at -100000. A status item returned at -1000000 by
            // scoreItem therefore counts the same as an area with no fit.
            score += Math.max(-100000, bestScore)
            items2.add(item)
            item.id?.let { usedIds.add(it) }
        }
    }

    // Wraps a fixed list of items.
    internal constructor(
        section: Section,
        template: SectionPageTemplate,
        item: List<FeedItem>,
        pageType: PageType
    ) {
        // Each item adds 10, so a group of 3 items scores 30.
        this.template = template
        this.items = item
        this.score += item.size * 10
        this.section = section
        this.pagebox = null
        this.pageType = pageType
        this.franchiseMeta = null
        this.ad = null
    }

    /**
     * Creates a group holding the given item.
     */
    internal constructor(
        section: Section?,
        template: SectionPageTemplate,
        item: FeedItem,
        pageType: PageType
    ) {
        // The score counts the item's children at 10 each, or stays 0 when the item has no child
        // list.
        this.template = template
        this.items = listOf(item)
        val childItems = item.items
        if (childItems != null) {
            this.score += childItems.size * 10
        }
        this.section = section
        this.pagebox = null
        this.pageType = pageType
        this.franchiseMeta = null
        this.ad = null
    }

    /**
     * Creates an ad group holding the given item.
     */
    internal constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: PlacedAd) {
        // Ad groups keep a score of 0, and franchiseMeta keeps its default of null.
        this.section = section
        this.template = template
        this.ad = ad
        openMeasurementVerification = null
        this.items = listOf(item)
        this.pagebox = null
        this.pageType = PageType.AD
    }

    /**
     * Builds an empty group with the given page type. It uses the ad template, has no section and
     * no items, and its score is 0.
     */
    internal constructor(type: PageType) {
        this.pageType = type
        this.template = SectionLayoutEngine.adTemplate
        this.section = null
        this.pagebox = null
        this.items = emptyList()
        this.ad = null
    }

    /**
     * Creates a group which is wrapped around only a pagebox.
     */
    internal constructor(section: Section, pagebox: SidebarGroup) {
        // Needs pagebox hints to be present, because the !! below throws a NullPointerException
        // without them. The pagebox is marked used from the start, since its synthetic item is the
        // group's only item.
        this.template = SectionLayoutEngine.adTemplate
        this.section = section
        this.pagebox = pagebox
        this.isPageboxUsed = true
        this.pageType = PageType.REGULAR
        val sidebarItem = FeedItem().apply {
            type = "pagebox"
            id = pagebox.groupId
            groupId = pagebox.groupId
            sidebarType = pagebox.getPageboxHints()!!.type
        }
        this.items = ArrayList(arrayOf(sidebarItem).toList())
        this.ad = null
    }

    /**
     * Full bleed applies when the area wants full bleed in portrait or the item wants a full page,
     * and the item can show a full-bleed image at the area's fractional size.
     */
    private fun shouldFullBleedForPhone(item: FeedItem, area: SectionPageTemplate.Area): Boolean {
        return (area.fullBleedPortrait || item.wantsFullPage) && item.canShowFullBleedImage(
            area.getWidth(),
            area.getHeight()
        )
    }

    /**
     * Returns 0, which tells Parcelable the content holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Plain setter over franchiseMeta. This name is free because the property's own JVM setter is
     * renamed.
     */
    fun setFranchiseMeta(franchiseMeta: FranchiseItemArgs?) {
        this.franchiseMeta = franchiseMeta
    }

    /**
     * Plain getter over franchiseMeta. This name is free because the property's own JVM getter is
     * renamed.
     */
    fun getFranchiseMeta(): FranchiseItemArgs? {
        return franchiseMeta
    }

    /**
     * Builds a one-line debug string: the template name followed directly by "franchise: " and the
     * franchise item id or "none", then a tab-separated "Item n: type, title, id" entry for each
     * item, counting from 1.
     */
    override fun toString(): String {
        val result = StringBuilder(this.template.name)
        result.append("franchise: ")
        result.append(franchiseMeta?.item?.id ?: "none")
        for ((i, item) in items.withIndex()) {
            result.append("\tItem ")
            result.append(i + 1)
            result.append(": ")
            result.append(item.type)
            result.append(", ")
            result.append(item.getDisplayTitle())
            result.append(", ")
            result.append(item.id)
        }
        return result.toString()
    }

    /**
     * Everything goes into one Bundle, written as a single entry, which the parcel constructor
     * reads back with the same keys.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        val bundle = Bundle()
        bundle.putString("template", this.template.name)
        // The id array is as long as items, but items with a null type are skipped without taking
        // a slot. For example, 3 items where the middle one has no type give [id0, id2, null].
        val items = arrayOfNulls<String>(this.items.size)
        var index = 0
        for (item in this.items) {
            if (item.type != null) {
                items[index++] = item.id
                // Only one pageboxItem entry is kept. If several items are pageboxes, the last one
                // written wins.
                if (item.isPagebox) {
                    bundle.putString("pageboxItem", item.toString())
                }
            }
        }
        bundle.putStringArray("itemIds", items)
        bundle.putInt("score", this.score)
        // Without a section no sectionId is stored, and the reader then leaves section null and
        // items empty.
        this.section?.let { bundle.putString("sectionId", it.getRemoteId()) }
        this.pagebox?.let {
            bundle.putString("pagebox", it.toString())
        }
        this.franchiseMeta?.let {
            bundle.putBundle("franchiseMeta", it.toBundle())
        }
        // Stored by enum name and read back with valueOf, so renaming a PageType constant breaks
        // reading bundles written under the old name.
        bundle.putString("pageType", pageType.name)
        out.writeBundle(bundle)
    }

    /**
     * Throws IllegalArgumentException when the bundle, the page type, the template name or the id
     * list is missing, or when the template name is unknown; the unknown-template case is also
     * passed to recordException.
     */
    constructor(parcel: Parcel) {
        this.franchiseMeta = null
        val bundle = parcel.readBundle(Group::class.java.classLoader)
            ?: throw IllegalArgumentException("Missing bundle in parcel")
        val templateName = bundle.getString("template")
        val itemIds = bundle.getStringArray("itemIds")
        val sectionId = bundle.getString("sectionId")

        val pageTypeString = bundle.getString("pageType")
        if (pageTypeString == null) {
            throw IllegalArgumentException("Missing page type in parcel")
        } else {
            // valueOf also throws IllegalArgumentException for a name that is not a PageType
            // constant.
            this.pageType = PageType.valueOf(pageTypeString)
        }

        if (templateName != null && itemIds != null) {
            val manager = FlipboardManager.instance
            val template = manager.findTemplateByName(templateName)
            if (template == null) {
                val e = IllegalArgumentException("Couldn't find template")
                recordException(e, "Template name was $templateName")
                throw e
            } else {
                this.template = template
                val itemList = ArrayList<FeedItem>(itemIds.size)
                this.items = itemList
                // Looks the section up among the current user's sections first. An id with no
                // match creates a bare Section from that id, so its findItem calls below may find
                // nothing.
                var tempSection = manager.currentUser.findSection(sectionId)
                if (tempSection == null && sectionId != null) {
                    tempSection = Section(sectionId, null, null, null, null, false)
                }

                this.section = tempSection
                if (tempSection != null) {
                    for (itemId in itemIds) {
                        var item: FeedItem? = tempSection.findItem(itemId)
                        // An id the section does not know falls back to the stored pagebox JSON.
                        // The key is removed after the first miss, so only the first unknown id
                        // can become that item, and later unknown ids are dropped.
                        if (item == null) {
                            val pageboxItemJson = bundle.getString("pageboxItem")
                            if (pageboxItemJson != null) {
                                item = JsonMapper.fromJson(pageboxItemJson, FeedItem::class.java)
                            }
                            bundle.remove("pageboxItem")
                        }
                        item?.let {
                            itemList.add(it)
                        }
                    }
                }

                // The score is restored exactly as written, so an unparceled group keeps the value
                // it had at write time.
                this.score = bundle.getInt("score")
                val pageboxJson = bundle.getString("pagebox")
                val sidebarGroup = if (pageboxJson != null)
                    JsonMapper.fromJson(
                        pageboxJson,
                        SidebarGroup::class.java
                    )
                else
                    null
                val franchiseBundle = bundle.getBundle("franchiseMeta")
                if (franchiseBundle != null) {
                    this.franchiseMeta =
                        FranchiseItemArgs.fromBundle(franchiseBundle)
                }
                this.pagebox = sidebarGroup

                this.ad = null
            }
        } else {
            throw IllegalArgumentException("Not enough information to unparcel group")
        }
    }

    // SizeConstraints holds the minimum and maximum size in dp for an item,
    // capped at the page size.
    class SizeConstraints(private val pageWidth: Int, private val pageHeight: Int) {
        /**
         * Each setter clamps its value to the page size, so a limit larger than the screen becomes
         * the screen size. For example, minWidth = 400 on a 360 dp page stores 360. A value that
         * is never set stays 0.
         */
        var maxWidth: Int = 0
            set(maxWidth) {
                field = Math.min(maxWidth, pageWidth)
            }
        var maxHeight: Int = 0
            set(maxHeight) {
                field = Math.min(maxHeight, pageHeight)
            }
        var minWidth: Int = 0
            set(minWidth) {
                field = Math.min(minWidth, pageWidth)
            }
        var minHeight: Int = 0
            set(minHeight) {
                field = Math.min(minHeight, pageHeight)
            }
    }

    /**
     * Holds the Parcelable creator and the scoring helpers that the main constructor calls through
     * scoreItem.
     */
    companion object {
        // Used to estimate how many characters fit on a line for a given text size.
        const val HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO = 1.8

        // Only items with at least this prominence have their caption taken into account.
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION = 0.5f

        // Only items with more than this prominence have their image taken into account.
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE: Float = 0.25f

        private const val DEBUG_SCORING = false

        /**
         * createFromParcel delegates to the parcel constructor, so it throws in the same cases.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(parcel: Parcel): Group {
                return Group(parcel)
            }

            override fun newArray(i: Int): Array<Group?> {
                return arrayOfNulls(i)
            }
        }

        // TextSizeRange holds the estimated space a block of text takes at the
        // minimum and the maximum text size.
        class TextSizeRange(val minTextSize: Int, val maxTextSize: Int)

        /**
         * Measure the range of the text for the given size range.
         * @param container the text of the block
         * @param width the width in dp
         * @param maxResId the resource value of the maximum text size.
         * @param minResId the resource value of the minimum text size.
         * @return the range for the resource from.to
         */
        private fun measureTextRange(
            container: CharSequence,
            width: Int,
            maxResId: Int,
            minResId: Int
        ): TextSizeRange {
            /**
             * Text sizes are converted from pixels to dp, so every result here is in dp units,
             * scaled by the font scale.
             */
            val resources = FlipboardManager.instance.resources
            val displayMetrics = resources.displayMetrics
            val density = displayMetrics.density
            val maxTextSizeDp = (resources.getDimensionPixelSize(maxResId) / density).toInt()
            val minTextSizeDp = (resources.getDimensionPixelSize(minResId) / density).toInt()
            val widthF = width.toFloat()

            /**
             * Characters per line are width / textSize / 0.8, truncated, and lines are rounded up
             * with a minimum of 1. For example, 140 characters in a 300 dp width at 20 dp give 18
             * characters per line and ceil(140 / 18) = 8 lines.
             */
            val maxLines = Math.max(
                Math.ceil((container.length.toFloat() / (widthF / maxTextSizeDp / 0.8f).toInt()).toDouble()).toInt(),
                1
            )
            /**
             * lines × width × text size estimates the area the text covers, not a height. In the
             * example above that is 8 × 300 × 20 = 48000 at a font scale of 1. Callers compare it
             * with an area's width × height.
             */
            val untrunctedMaxTextHeightPx =
                (maxLines * widthF * maxTextSizeDp * displayMetrics.scaledDensity / density).toInt()

            val minLines = Math.max(
                Math.ceil((container.length.toFloat() / (widthF / minTextSizeDp / 0.8f).toInt()).toDouble()).toInt(),
                1
            )
            val untrunctedMinTextHeightPx =
                (widthF * minLines * minTextSizeDp * displayMetrics.scaledDensity / density).toInt()

            /**
             * The first value is the estimate at the minimum text size and the second at the
             * maximum, matching TextSizeRange's minTextSize and maxTextSize.
             */
            return TextSizeRange(untrunctedMinTextHeightPx, untrunctedMaxTextHeightPx)
        }

        /**
         * Calculate the image items score in a window.
         * @param item the item holding the image.
         * @param width the width.
         * @param height the height.
         * @param reason the string description for the score.
         * @return the score for the image in the window of the size.
         */
        private fun imageScore(item: FeedItem, width: Int, height: Int, reason: StringBuilder?): Int {
            // Compares the image's aspect ratio with the cell's and penalises heavy upscaling.
            // Width and height come in as given, in pixels when called from scoreItem.
            val image = item.getAvailableImage()
            val imageWidth = width.toFloat()
            val imageHeight = height.toFloat()

            val aspectRatio = imageWidth / imageHeight
            var totalScore = 0
            // A missing image leaves both sizes at 0 and leads to the noImage penalty. An image
            // that exists but has no size is treated as 480 × 320.
            var itemOriginalWidth = if (image != null) image.getOriginal_width() else 0
            var itemOriginalHeight = if (image != null) image.getOriginal_height() else 0
            if (image != null && (image.getOriginal_width() == 0 || image.getOriginal_height() == 0)) {
                // Fall back to a default size when the image has none.
                itemOriginalWidth = 480
                itemOriginalHeight = 320
            }

            if (itemOriginalWidth > 0 && itemOriginalHeight > 0) {
                val itemOriginalAspectRatio = itemOriginalWidth.toFloat() / itemOriginalHeight.toFloat()
                // A positive difference means the image is wider than the cell. For example, a 1.5
                // image in a 1.0 cell has a difference of 0.5: the first rule subtracts 50 / 0.5 =
                // 100 and the aspect reward adds 100 / 0.5 = 200, for a net +100.
                val aspectRatioDiff = itemOriginalAspectRatio - aspectRatio
                if ((aspectRatioDiff > 0)) {     // image is relatively wider than the cell
                    if (aspectRatioDiff > 0.2) {
                        val t = ((-50 / Math.max(0.07, (1 - aspectRatioDiff).toDouble())).toInt())
                        addReason(reason, t, "wrongaspect-too-tall,diff=$aspectRatioDiff")
                        totalScore += t
                    }
                    // The reward grows as the ratios get closer and is capped by the 0.07 floor. A
                    // difference of 0.05 gives 100 / 0.07 = 1428.
                    val t = (100 / Math.max(0.07, aspectRatioDiff.toDouble())).toInt()
                    addReason(reason, t, "aspect,diff=$aspectRatioDiff")
                    totalScore += t
                } else {
                    if (aspectRatioDiff < -0.07) {
                        // A cell noticeably wider than the image is penalised sharply. A 1.0 image
                        // in a 1.5 cell has a difference of -0.5, giving -600 / 0.5 = -1200.
                        val t = (-600 / Math.max(0.01, (1 + aspectRatioDiff).toDouble())).toInt()
                        addReason(reason, t, "wrongaspect-too-short,diff=$aspectRatioDiff")
                        totalScore += t
                    } else {
                        // Differences between -0.07 and 0 hit the 0.07 floor and get the top
                        // reward of 1428.
                        val t = (100 / Math.max(0.07, aspectRatioDiff.toDouble())).toInt()
                        addReason(reason, t, "aspect,diff=$aspectRatioDiff")
                        totalScore += t
                    }
                }

                // Images scaled up more than three times lose points.
                val widthToImageWidthRatio = imageWidth / itemOriginalWidth
                val heightToImageHeightRatio = imageHeight / itemOriginalHeight
                val t: Int
                // Only the larger upscale factor is checked, at -100 per unit. For example, a 480
                // px wide image in a 1920 px cell has a factor of 4 and scores -400.
                if (widthToImageWidthRatio > 3 && widthToImageWidthRatio > heightToImageHeightRatio) {
                    t = (widthToImageWidthRatio * -100).toInt()
                    addReason(reason, t, "lowQuality")
                    totalScore += t
                } else if (heightToImageHeightRatio > 3) {
                    t = (heightToImageHeightRatio * -100).toInt()
                    addReason(reason, t, "lowQuality")
                    totalScore += t
                }
            } else {
                // With no usable image the penalty grows with the cell, for example -2000 for a
                // 1000 px side.
                addReason(reason, -2 * Math.max(width, height), "noImage")
                totalScore += -2 * Math.max(width, height)
            }
            return totalScore
        }

        /**
         * Get sizeScore for a given item onscreen. Will give higher scores
         * to items shown at the desired size and lower scores to items shown
         * at less desired sizes.
         *
         * @param width        Width in dp of the item on the screen.
         * @param height       Height in dp of the item on the screen.
         * @param constraints  Minimum and maximum sizes for the item.
         * @return Item score. May be positive or negative. Higher = better.
         */
        private fun sizeScore(
            width: Int,
            height: Int,
            constraints: SizeConstraints,
            reason: StringBuilder?,
            reasonLabel: String?
        ): Int {
            // All items start with a base size score.
            var score = 150
            // Starts at 150. Each dp below a minimum costs 500 and each dp above a maximum costs
            // 50; width and height are checked separately. For example, a minimum width of 320
            // with a width of 300 gives 150 - 10000 = -9850.
            addReason(reason, score, "$reasonLabel-base")

            if (width < constraints.minWidth) {
                // Lose points proportional to the missing width.
                score += (width - constraints.minWidth) * 500
                addReason(reason, (width - constraints.minWidth) * 500, "tooNarrow")
            } else if (width > constraints.maxWidth) {
                // Lose a few points for width beyond the maximum.
                score += (constraints.maxWidth - width) * 50
                addReason(reason, (constraints.maxWidth - width) * 50, "tooWide")
            }

            if (height < constraints.minHeight) {
                // Lose points proportional to the missing height.
                score += (height - constraints.minHeight) * 500
                addReason(reason, (height - constraints.minHeight) * 500, "tooShort")
            } else if (height > constraints.maxHeight) {
                // Lose a few points for height beyond the maximum.
                score += (constraints.maxHeight - height) * 50
                addReason(reason, (constraints.maxHeight - height) * 50, "tooTall")
            }

            return score
        }

        // Score reasons are not recorded.
        fun addReason(reason: StringBuilder?, points: Int, text: String) {
        }

        /**
         * Get a score for how well a FeedItem will display in its layout.
         *
         * @param screenWidth  The width of the screen in pixels
         * @param screenHeight The height of the screen in pixels
         * @param area         The area where the item will be displayed
         * @param section      The section's metadata
         * @param item         Item to score
         * @param portrait     True if the item is being shown in portrait mode, false if landscape
         * @return Score for this layout. May be positive or negative. Higher = better.
         */
        fun scoreItem(
            screenWidth: Int,
            screenHeight: Int,
            area: SectionPageTemplate.Area,
            section: Section,
            item: FeedItem,
            portrait: Boolean,
            reason: StringBuilder?
        ): Int {
            // Scores one item in one area, mostly in dp. The returned value is added to the
            // constructor's area score and compared across candidates.
            val singleColumnOverride = 1.0f
            var prominence = item.prominence
            val prominenceValForSectionDensity = section.getProminenceType()

            // Native ads, videos, sections and audio ignore prominence.
            val effectiveProminence: Float =
                if (item.isNativeAd || item.isVideo || item.isSection || item.isAudio) {
                    singleColumnOverride
                } else {
                    if (prominenceValForSectionDensity != null) {
                        if (prominenceValForSectionDensity == "highDensity") {
                            prominence = 0.3f
                        } else if (prominenceValForSectionDensity == "lowDensity") {
                            prominence = 0.6f
                        }
                    }
                    if (prominence > 0.5f) {
                        1.5f - prominence
                    } else {
                        2f - 2f * prominence
                    }
                }

            // Account for prominence in the linear weighting.
            val width = area.getWidth(portrait)
            val height = area.getHeight(portrait)
            val density = FlipboardManager.instance.resources.displayMetrics.density
            // The on-screen size scales with effectiveProminence before it is cut to whole pixels.
            val onscreenWidthPx = (effectiveProminence * width * screenWidth).toInt()
            val onscreenHeightPx = (effectiveProminence * height * screenHeight).toInt()

            // The full screen size in dp. It is passed to SizeConstraints, which caps every limit
            // to it.
            val desiredWidth = (screenWidth.toFloat() / density).toInt()
            val desiredHeight = (screenHeight.toFloat() / density).toInt()
            val onscreenWidth = (onscreenWidthPx.toFloat() / density).toInt()
            val onscreenHeight = (onscreenHeightPx.toFloat() / density).toInt()

            // Prevent divide by zero for blank/broken items.
            if (onscreenWidth <= 0 || onscreenHeight <= 0) {
                addReason(reason, -50000, "noRoom")
                return -50_000
            }
            val onscreenAspectRatio = onscreenWidthPx.toFloat() / onscreenHeightPx.toFloat()

            var score = 0

            // Screens shorter than 275dp lose points.
            val minimumHeight = 275
            // For example, a 250 dp tall screen loses 1000 + 10 × 25 = 1250.
            if (desiredHeight < minimumHeight) {
                val t = -1000 - 10 * (minimumHeight - desiredHeight)
                addReason(reason, t, "too narrow")
                score += t
            }

            // Uses the full-bleed flag that matches the current orientation.
            val fullBleed = (area.fullBleedPortrait && portrait) || (!portrait && area.fullBleedLandscape)
            val displayMetrics = FlipboardManager.instance.resources.displayMetrics

            if (item.isRoundUp) {
                // Only minimums are set for round-ups, so the maximums stay 0 and sizeScore also
                // subtracts 50 per dp of width and height. Scoring then continues into the type
                // branches below.
                val sizeData = SizeConstraints(desiredWidth, desiredHeight)

                sizeData.minWidth = 320
                sizeData.minHeight = 480

                score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
            }

            // Uses the item's own prominence, not the section-density override applied above.
            val isCaptioned = item.captionItem?.text.isNullOrBlank().not() &&
                item.prominence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION
            val actual = FeedItemHelper.unwrapActivityItem(item)

            // When status sizing is enabled, non-Twitter statuses are scored by size alone and the
            // function returns here. An area shorter than the full height, or on a phone narrower
            // than the full width, returns -1000000, which the constructor floors to -100000.
            if (FeatureFlagsFragment.isStatusSizingEnabled() &&
                !actual.isFromTwitter &&
                actual.isStatus
            ) {
                if (height < 1f || FlipboardManager.instance.isPhone && width < 1f) {
                    return score - 1_000_000
                }
                val sizeData = SizeConstraints(desiredWidth, desiredHeight).apply {
                    minWidth = 360
                    minHeight = 400
                    maxWidth = 450
                    maxHeight = 600
                }
                score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                return score
            }
            if (item.isStatus) {
                // Statuses prefer wide areas: an aspect ratio above 1.2 adds 200 and below 0.8
                // subtracts 200.
                if (onscreenAspectRatio > 1.2f) {
                    addReason(reason, 200, "wide")
                    score += 200
                }
                if (onscreenAspectRatio < 0.8f) {
                    addReason(reason, -200, "tall")
                    score -= 200
                }

                val statusReferredBy = item.findOriginal()

                // Falls back to the first URL when the status has no text, and gives -10000 when
                // there is neither.
                var content: CharSequence? = statusReferredBy.getPlainText()
                if (content.isNullOrEmpty()) {
                    content = statusReferredBy.urls?.firstOrNull()
                }

                if (content != null) {
                    val textSizeRange =
                        measureTextRange(content, onscreenWidth, DimenRes.statusTextSize, DimenRes.minTextSize)
                    val contentMinWidth = textSizeRange.minTextSize
                    val contentMaxWidth = textSizeRange.maxTextSize

                    // Reserves dp for fixed parts of the layout: 50 and 60 always, 15 for a
                    // retweet attribution and 90 for the second attribution line.
                    var availableSpace = onscreenHeight - 50
                    if (statusReferredBy.hasRetweetAttribution()) {
                        availableSpace -= 15
                    }
                    availableSpace -= 60
                    if (item.hasDoubleChinAttribution()) {
                        availableSpace -= 90
                    }
                    var commentsMinWidth = 0
                    var commentsMaxWidth = 0
                    val comment = item.captionItem?.text
                    if (isCaptioned && comment != null) {
                        val commentsRange = measureTextRange(
                            comment, onscreenWidth, DimenRes.captionTextSize, DimenRes.minTextSize
                        )
                        commentsMinWidth = commentsRange.minTextSize
                        commentsMaxWidth = commentsRange.maxTextSize
                    }

                    // 2 * is for the padding above and below the content
                    val availableArea = Math.max(
                        availableSpace -
                            (FlipboardManager.instance.resources.getDimensionPixelSize(DimenRes.contentPadding) / density * 2).toInt(),
                        1
                    ) * onscreenWidth
                    // Both operands are Int, so the division truncates before conversion to Float.
                    // A ratio of 4 or more means the area is far larger than the text; for
                    // example, 10 gives -10 × 10^1.1 ≈ -125, and values above 100 are capped.
                    val scalingForOverpopulation = (availableArea / (contentMaxWidth + commentsMaxWidth)).toFloat()
                    if (scalingForOverpopulation >= 4) {
                        val t = (-10 * Math.pow(Math.min(scalingForOverpopulation, 100.0f).toDouble(), 1.1)).toInt()
                        addReason(reason, t, "tooBig")
                        score += t
                    }

                    // Text that needs more than 80% of the space even at the minimum size is
                    // penalised; for example, 1.2 gives -1800.
                    val shortingForUnderpopulation = (contentMinWidth.toFloat() + commentsMinWidth) / availableArea
                    if (shortingForUnderpopulation > 0.8) {
                        val t = (-1500 * shortingForUnderpopulation).toInt()
                        score += t
                        addReason(reason, t, "tooSmall")
                    }
                } else {
                    score -= 10000
                    addReason(reason, -10000, "noContent")
                }
            } else {
                val strippedTitle = item.getStrippedTitle()
                val plainText = item.getPrimaryItem().getPlainText()

                // For images, the height left for the picture is the area height in pixels minus
                // estimated attribution, title and caption heights.
                if (item.isImage) {
                    // The space left for the image is the area minus the text shown with it.
                    var fullPageHeightPx = onscreenHeightPx

                    if (item.hasDoubleChinAttribution()) {
                        fullPageHeightPx -= (90 * density).toInt()
                    }

                    if (strippedTitle != null) {
                        val titleSizeResId =
                            if (FlipboardManager.instance.isTablet) DimenRes.tabletTitleTextSize else DimenRes.captionTextSize
                        val titleSize =
                            FlipboardManager.instance.resources.getDimensionPixelSize(
                                titleSizeResId
                            )
                        // Characters per line are width × 1.8 / text size in pixels. For example,
                        // a 1080 px width with 54 px text gives 36 characters, so an 80-character
                        // title takes 3 lines and 162 px.
                        val titleCharCountPerLine =
                            (onscreenWidthPx * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / titleSize).toInt()
                        val titleLines =
                            Math.ceil((strippedTitle.length.toFloat() / titleCharCountPerLine).toDouble()).toInt()
                        val totalUntruncatedTitleTextHeightPx = titleLines * titleSize

                        fullPageHeightPx -= totalUntruncatedTitleTextHeightPx
                    }

                    if (plainText != null) {
                        val captionSizeResId = DimenRes.imageCaptionTextSize
                        val captionSize =
                            FlipboardManager.instance.resources.getDimensionPixelSize(
                                captionSizeResId
                            )
                        val captionCharCountPerLine =
                            (onscreenWidthPx * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / captionSize).toInt()
                        val captionLines =
                            Math.ceil((plainText.length.toFloat() / captionCharCountPerLine).toDouble()).toInt()
                        val totalUntruncatedCaptionTextHeightPx = captionLines * captionSize

                        fullPageHeightPx -= totalUntruncatedCaptionTextHeightPx
                    }

                    // Full bleed adds 250 and gives back 54 dp of height to the image.
                    if (fullBleed && item.canShowFullBleedImage(width, height)) {
                        addReason(reason, 250, "full")
                        score += 250
                        fullPageHeightPx += (54 * density).toInt()
                    }
                    score += imageScore(item, onscreenWidthPx, fullPageHeightPx, reason)

                } else if (item.isPost) {
                    val image = item.getAvailableImage()
                    addReason(reason, 150, "post-base")
                    score += 150

                    if (fullBleed && item.canShowFullBleedImage(width, height)) {
                        addReason(reason, 100, "full")
                        score += 100
                    }

                    // Estimate the space the title and excerpt text take.
                    var titleTotalUntruncatedTextHeightPx = 0
                    var titleMinimumUntruncatedTextWidthPx = 0

                    // Estimated the same way as measureTextRange (lines × width × size), but with
                    // the 1.8 characters-per-line factor. The minimum uses the title font size
                    // instead of the title text size.
                    if (strippedTitle != null) {
                        val titleSize =
                            (FlipboardManager.instance.resources.getDimensionPixelSize(
                                DimenRes.postTitleTextSize
                            ) / density).toInt()
                        val titleFontSizeResId =
                            if (FlipboardManager.instance.isTablet) DimenRes.tabletTitleFontSize else DimenRes.phoneTitleFontSize
                        val titleFontSize =
                            (FlipboardManager.instance.resources.getDimensionPixelSize(
                                titleFontSizeResId
                            ) / density).toInt()
                        val lineWidth = onscreenWidth * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
                        val titleLines =
                            Math.ceil((strippedTitle.length.toFloat() / (lineWidth / titleSize).toInt()).toDouble()).toInt()
                        titleTotalUntruncatedTextHeightPx =
                            (titleLines * onscreenWidth.toFloat() * titleSize * displayMetrics.scaledDensity / density).toInt()
                        titleMinimumUntruncatedTextWidthPx =
                            (onscreenWidth.toFloat() *
                                Math.ceil((strippedTitle.length.toFloat() / (lineWidth / titleFontSize).toInt()).toDouble()).toInt() *
                                titleFontSize * displayMetrics.scaledDensity / density).toInt()
                    }

                    // Measures the excerpt, or the primary item's plain text when there is no
                    // excerpt.
                    val textToEstimateSpaceFor = item.getStrippedExcerptText() ?: plainText

                    var excerptTotalUntruncatedTextHeightPx = 0
                    var excerptMinimumUntruncatedTextWidthPx = 0
                    if (textToEstimateSpaceFor != null) {
                        val textSize =
                            (FlipboardManager.instance.resources.getDimensionPixelSize(
                                DimenRes.excerptTextSize
                            ) / density).toInt()
                        val lineWidth = onscreenWidth * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
                        val lines =
                            Math.ceil((textToEstimateSpaceFor.length.toFloat() / (lineWidth / textSize).toInt()).toDouble()).toInt()
                        excerptTotalUntruncatedTextHeightPx =
                            (lines * onscreenWidth.toFloat() * textSize * displayMetrics.scaledDensity / density).toInt()
                        val lineTextSize =
                            (FlipboardManager.instance.resources.getDimensionPixelSize(DimenRes.excerptLineTextSize) / density).toInt()
                        // The minimum excerpt assumes 2 lines on a phone with an image and 5
                        // otherwise, or fewer when fewer characters fit on a line.
                        val likelyMaxAndMinLinesForMediaSection =
                            if (!FlipboardManager.instance.isTablet && image != null) 2 else 5
                        excerptMinimumUntruncatedTextWidthPx =
                            (Math.min(
                                likelyMaxAndMinLinesForMediaSection,
                                (lineWidth / lineTextSize).toInt()
                            ).toFloat() *
                                lineTextSize * onscreenWidth.toFloat() * displayMetrics.scaledDensity / density).toInt()
                    }

                    var totalSpaceTakenByTextPx =
                        titleTotalUntruncatedTextHeightPx + excerptTotalUntruncatedTextHeightPx

                    // Adds an image allowance only for a sized image when prominence is above
                    // 0.25. The width is capped at twice the original, and the height uses integer
                    // division. For example, a 1000 px width and a 600 × 400 original give 1000 /
                    // 600 = 1, so 400 px, then 1000 × 400 / 9 ≈ 44444 dp² at density 3, raised to
                    // the 240000 floor.
                    if (image != null && image.hasValidDimensions() && prominence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
                        // At most double the original image width.
                        val widthToUseInCalculation = Math.min(onscreenWidthPx, image.getOriginal_width() * 2)

                        val downScaledImageHeight =
                            widthToUseInCalculation / image.getOriginal_width() * image.getOriginal_height()

                        val arbitraryGuessAtImageSpacePx = Math.max(
                            (widthToUseInCalculation.toDouble() * downScaledImageHeight / density / density).toInt(),
                            400 * 600
                        )
                        totalSpaceTakenByTextPx += arbitraryGuessAtImageSpacePx
                    }
                    // The space for attribution and caption is reserved only on phones, and only
                    // when there is a second attribution line or when a prominent item has a
                    // primary item other than itself.
                    val showDoubleChin =
                        FlipboardManager.instance.isPhone && (item.hasDoubleChinAttribution() || (prominence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION && (item.getPrimaryItem() !== item)))

                    var availableHeight = onscreenHeight
                    var captionMinimumUntruncatedWidth = 0
                    var captionTotalUntruncatedHeight = 0

                    if (showDoubleChin) {
                        // Leave space for the attribution and caption.
                        availableHeight = onscreenHeight - 100

                        if (item.hasDoubleChinAttribution()) {
                            availableHeight -= 80
                        }

                        if (item.hasServiceItem() && plainText != null &&
                            plainText.isNotBlank()
                        ) {
                            availableHeight -= 140
                        }

                        val captionText = item.captionItem?.text
                        if (isCaptioned && captionText != null) {
                            val captionSizeRange =
                                measureTextRange(
                                    captionText,
                                    onscreenWidth,
                                    DimenRes.captionTextSize,
                                    DimenRes.minTextSize
                                )
                            captionMinimumUntruncatedWidth = captionSizeRange.minTextSize
                            captionTotalUntruncatedHeight = captionSizeRange.maxTextSize
                        }
                    }

                    val availableArea = (onscreenWidth * availableHeight).toFloat()
                    // Compares the free area with the estimated needs. When nothing was estimated,
                    // the division by zero gives infinity, which the cap below turns into the full
                    // -9000.
                    val contentTextPixelsPerPixelOfImage =
                        availableArea / (totalSpaceTakenByTextPx.toFloat() + captionTotalUntruncatedHeight)

                    // Each dp beyond 1000 in width or height costs 100.
                    val tooWide = onscreenWidth - 1000
                    if (tooWide > 0) {
                        val tooWideScore = tooWide * -100
                        score += tooWideScore
                        addReason(reason, tooWideScore, "tooWide($tooWide)")
                    }

                    val tooTall = onscreenHeight - 1000
                    if (tooTall > 0) {
                        val tooTallScore = tooTall * -100
                        score += tooTallScore
                        addReason(reason, tooTallScore, "tooTall($tooTall)")
                    }

                    if (availableHeight <= 0) {
                        score -= 100000
                        addReason(reason, -100000, "noHeight")
                    } else if (contentTextPixelsPerPixelOfImage >= 1) {
                        // The area is much larger than the content needs.
                        val t: Int = (-500 * Math.min(contentTextPixelsPerPixelOfImage - 1, 18.0f)).toInt()
                        score += t
                        addReason(reason, t, "tooBig($contentTextPixelsPerPixelOfImage)")
                    } else {
                        val contentTextPixelsPerPixelOfImageLimit = 0.5

                        var totalPixelsInPhotosAndText =
                            (titleMinimumUntruncatedTextWidthPx + excerptMinimumUntruncatedTextWidthPx).toFloat()
                        if (item.getImageUrl() != null && prominence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
                            // A fixed area is reserved for a photo: 87500 on tablets and 55000 on
                            // phones.
                            totalPixelsInPhotosAndText += if (FlipboardManager.instance.isTablet) 87500.0f else 55000.0f
                        }

                        totalPixelsInPhotosAndText += captionMinimumUntruncatedWidth

                        val contentTextOverImagePixelsPerPixelsOfImage =
                            totalPixelsInPhotosAndText / availableArea
                        if (contentTextOverImagePixelsPerPixelsOfImage >= contentTextPixelsPerPixelOfImageLimit) {
                            // The content barely fits in the area.
                            val tooSmallorSmallerDiscountedScore =
                                (-100 / Math.max((1.5 - contentTextOverImagePixelsPerPixelsOfImage * 1.2), 0.01)).toInt()
                            score += tooSmallorSmallerDiscountedScore
                            addReason(
                                reason,
                                tooSmallorSmallerDiscountedScore,
                                "tooSmall($contentTextOverImagePixelsPerPixelsOfImage)"
                            )
                        }
                    }
                } else if (item.isVideo) {
                    // Video, audio and section items are scored only by size, against fixed dp
                    // limits that SizeConstraints caps to the screen.
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    sizeData.minWidth = 325
                    sizeData.minHeight = 400
                    sizeData.maxWidth = 450
                    sizeData.maxHeight = 600

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else if (item.isAudio) {
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    sizeData.minWidth = 300
                    sizeData.minHeight = 450
                    sizeData.maxWidth = 450
                    sizeData.maxHeight = 600

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else if (item.isSection) {
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    sizeData.minWidth = 300
                    sizeData.minHeight = if (FlipboardManager.instance.isTablet) 500 else 450
                    sizeData.maxWidth = 450
                    sizeData.maxHeight = 600

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else if (item.isNativeAd) {
                    val flintAd = item.flintAd
                    if (flintAd == null || "magazine" == flintAd.sub_type) {
                        // Magazine ads are scored by the item they refer to.
                        val magazineItem = item.refersTo
                            ?: throw IllegalStateException("Missing content item for native ad")
                        // Replaces the score built so far with the referenced item's score plus
                        // 100, so earlier penalties such as the short-screen one do not carry
                        // over. A null refersTo throws IllegalStateException.
                        score = scoreItem(screenWidth, screenHeight, area, section, magazineItem, portrait, reason) + 100
                        addReason(reason, 100, "native ad")

                        // ... but penalize for being too small.
                        if (onscreenHeight < 290) {
                            // Each dp below 290 costs 50; for example, 250 dp gives -2000.
                            score += (onscreenHeight - 290) * 50
                            addReason(reason, (onscreenHeight - 290) * 50, "tooSmall nativeAd")
                        }
                    } else {
                        // Articles and other FLINT ad formats
                        val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                        sizeData.minWidth = 300
                        sizeData.minHeight = 305
                        sizeData.maxWidth = 450
                        sizeData.maxHeight = 450

                        val alternateItem = item.refersTo
                            ?: throw IllegalStateException("Missing content item for native ad")
                        val img = alternateItem.getAvailableImage()
                        var alternateText: CharSequence? = alternateItem.getStrippedExcerptText()
                        if (alternateText == null) {
                            alternateText = alternateItem.getSubtitle()
                        }
                        var altTextHeight = 0
                        if (alternateText != null && alternateText.length > 0) {
                            val excerptSize =
                                (FlipboardManager.instance.resources.getDimensionPixelSize(
                                    DimenRes.excerptLineTextSize
                                ) / density).toInt()
                            val excerptLines =
                                Math.ceil((alternateText.length.toFloat() / (onscreenWidth * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / excerptSize).toInt())
                                    .toDouble()).toInt()
                            altTextHeight = excerptSize * excerptLines
                        }

                        // See if we have the image itself
                        if (img != null && img.aspectRatio() > 0) {
                            // The height limits follow the image at this width plus text. For
                            // example, a 300 dp width and an aspect ratio of 1.5 give a 200 dp
                            // image, so the limits are 350 to 500 dp plus the excerpt height,
                            // still capped to the screen.
                            val desiredImgHeight = (onscreenWidth / img.aspectRatio()).toInt()
                            sizeData.minHeight = desiredImgHeight + 150 + altTextHeight
                            sizeData.maxHeight = desiredImgHeight + 300 + altTextHeight
                        } else {
                            // See if we have the video itself
                            val mediaContent = alternateItem.getDfpMediaContent()
                            if (mediaContent != null && mediaContent.hasVideoContent()) {
                                // A video without an aspect ratio is treated as 1.77.
                                val aspectRatio = if (mediaContent.getAspectRatio() == 0.0f)
                                    1.77f
                                else
                                    mediaContent.getAspectRatio()
                                val desiredVideoHeight = (onscreenWidth / aspectRatio).toInt()
                                sizeData.minHeight = desiredVideoHeight + 150 + altTextHeight
                                sizeData.maxHeight = desiredVideoHeight + 300 + altTextHeight
                            }
                        }

                        score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                    }
                } else if (item.isRateMe) {
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    sizeData.minWidth = 360
                    sizeData.minHeight = 310
                    sizeData.maxWidth = 600
                    sizeData.maxHeight = 380

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else if (item.isVideoAd) {
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    sizeData.minWidth = 300
                    sizeData.minHeight = 450
                    sizeData.maxWidth = 450
                    sizeData.maxHeight = 600

                    if (item.VAST != null) {
                        val vast = item.VAST
                        val parsedVAST = VastParser.parse(vast)
                        val mediaFile = VastParser.mediaFileOf(parsedVAST)
                        // Uses the VAST media file's shape. The width limits never exceed the
                        // on-screen width, so the ad is never scored as too narrow. For example,
                        // 640 × 360 at a 300 dp width gives a 168 dp height and limits of 168 to
                        // 318 dp.
                        if (mediaFile != null && mediaFile.width > 0 && mediaFile.height > 0) {
                            sizeData.minWidth = Math.min(onscreenWidth, 300)
                            sizeData.maxWidth = Math.min(onscreenWidth, 450)

                            // The height of the ad follows from the width used.
                            sizeData.minHeight = mediaFile.height * onscreenWidth / mediaFile.width
                            sizeData.maxHeight = mediaFile.height * onscreenWidth / mediaFile.width + 150
                        }
                    }

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else if (item.isMraidAd) {
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    sizeData.minWidth = 300
                    sizeData.minHeight = 300
                    sizeData.maxWidth = 360
                    sizeData.maxHeight = 350

                    val size = item.getSize()
                    if (size != null) {
                        // A known ad size replaces the height limits with the ad height plus 50
                        // and plus 100.
                        sizeData.minHeight = size.getHeight() + 50
                        sizeData.maxHeight = size.getHeight() + 100
                    }

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else if (item.isMraidAdx) {
                    val sizeData = SizeConstraints(desiredWidth, desiredHeight)
                    // Limits come from the ad's own DFP sizes, with 50 added to both heights.
                    sizeData.minWidth = item.getMinDfpAdWidth()
                    sizeData.minHeight = item.getMinDfpAdHeight() + 50
                    sizeData.maxWidth = item.getMaxDfpAdWidth()
                    sizeData.maxHeight = item.getMaxDfpAdHeight() + 50

                    score += sizeScore(onscreenWidth, onscreenHeight, sizeData, reason, item.type)
                } else {
                    // Any other type is scored -10000, which makes it lose against nearly every
                    // known type.
                    score += -10000
                    addReason(reason, -10000, "unknown item type")
                }

            }
            return score
        }
    }

    /**
     * REGULAR is used by the scoring constructors and the pagebox-only constructor, and AD by the
     * ad constructor. Other values come from callers. Values are parceled by name.
     */
    enum class PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }
}
