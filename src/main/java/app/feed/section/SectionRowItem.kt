package app.feed.section

import com.flipboard.data.models.ValidSectionLink

class SectionRowItem : HomeItem {
    /**
     * A SECTION_ROW item (shown by SectionRowViewHolder); the only constructor is protected, so
     * instances come from elsewhere.
     */
    protected constructor() : super(ItemType.SECTION_ROW)
    /**
     * The setter is private, so the link is assigned only inside this class.
     */
    lateinit var sectionLink: ValidSectionLink
        private set

}
