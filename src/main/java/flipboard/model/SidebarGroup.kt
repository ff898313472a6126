/*
 * Holds a group's items, metrics and render hints; a pagebox hint means the group is laid out
 * inline. A hint whose type is null never counts as a pagebox, and items can be cleared and
 * refilled in place.
 */
package flipboard.model

/** A group of items shown beside or between feed pages (a "pagebox"), with how to render it. */
class SidebarGroup {
    @JvmField var groupId: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var usageType: String? = null
    /**
     * Null until addItems creates the list or the parser fills it.
     */
    @JvmField var items: MutableList<FeedItem>? = null
    @JvmField var metrics: List<Metric>? = null
    @JvmField var renderHints: List<RenderHints> = emptyList()
    @JvmField var impressionValue: String? = null

    fun clearItems() {
        // Empties the existing list without replacing it; a null list stays null.
        items?.clear()
    }

    fun addItems(newItems: List<FeedItem>?) {
        // A null argument does nothing; the first call on a null list creates an ArrayList and
        // keeps it.
        if (newItems != null) {
            (items ?: ArrayList<FeedItem>().also { items = it }).addAll(newItems)
        }
    }

    /** The first render hint of a pagebox kind, if any. */
    fun getPageboxHints(): RenderHints? = renderHints.firstOrNull { it.type?.startsWith("pagebox") == true }

    class RenderHints {
        @JvmField var type: String? = null
        @JvmField var style: String? = null
        @JvmField var backgroundImage: Image? = null
        @JvmField var galleryLayout: List<GalleryCustomizations>? = null
        /**
         * galleryLayoutBoxIndex starts at 0 and pageIndex at -1 when the hints omit them.
         */
        @JvmField var galleryLayoutBoxIndex: Int = 0
        @JvmField var pageIndex: Int = -1
        /** A pagebox list's colours (hex strings), its logo in place of the title, and whether its rows show images. */
        @JvmField var backgroundColor: String? = null
        @JvmField var titleColor: String? = null
        @JvmField var textColor: String? = null
        @JvmField var dividerColor: String? = null
        @JvmField var logoImage: Image? = null
        @JvmField var showImages: Boolean = false

        companion object {
            /** Pagebox kinds that teach a step (profile, services, friends, account): shown even without items. */
            @JvmField
            val EDU_MODULES = setOf("pageboxCompleteProfile", "pageboxAddService", "pageboxFindFriends", "pageboxCreateAccount")
        }
    }

    /** Laid out on a feed page (it carries a pagebox render hint), not in the sidebar. */
    val showInline: Boolean
        get() = getPageboxHints() != null

    /**
     * Returns false for both a null list and an empty one.
     */
    fun hasItems(): Boolean = !items.isNullOrEmpty()

    /** A group of the user's magazines. */
    val isMagazineUsageType: Boolean
        get() = usageType == "magazines"

    /**
     * Maps "magazines" to "pagebox_magazines" and a null usage type to "pagebox_unknown".
     */
    companion object {
        /** The nav_from a tap in a pagebox of this usage type reports. */
        @JvmStatic
        fun getPageboxNavFrom(usageType: String?): String = "pagebox_" + (usageType ?: "unknown")
    }
}
