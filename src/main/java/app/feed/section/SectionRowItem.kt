package app.feed.section

import com.flipboard.data.models.ValidSectionLink

class SectionRowItem : HomeItem {
    /**
     * Passes null as the item type; the only constructor is protected, so instances come from
     * elsewhere.
     */
    protected constructor() : super(null)
    /**
     * The setter is private, so the link is assigned only inside this class.
     */
    lateinit var sectionLink: ValidSectionLink
        private set

}
