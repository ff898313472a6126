package app.comments

import flipboard.model.Magazine

class RelatedMagazinesItem(
        val relatedMagazineList: List<Magazine>
) : CommentListItem(CommentaryItemType.RELATED_MAGAZINES) {
    /** The magazines the item was shared into. */
    val relatedMagazines: List<Magazine>
        get() = relatedMagazineList
}
