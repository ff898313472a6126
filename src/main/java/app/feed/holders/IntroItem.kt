/*
 * Intro row built from a header list item. Its text2 becomes the title, and the author's section
 * link, when present, supplies the name, the description and the link itself.
 */
package app.feed.holders

import com.flipboard.data.models.ValidSectionLink

import app.feed.item.HeaderListItem

import flipboard.model.FeedItem

class IntroPackage(item: HeaderListItem<FeedItem>) : ContentPackageItem<HeaderListItem<FeedItem>>(
        FeedAdapter.ViewTypes.ViewType.ITEM_INTRO, item, false, false) {

    val title: String = item.text2
    val authorName: String? = item.authorSectionLink?.title
    val authorDescription: String? = item.authorSectionLink?.description
    val sectionLink: ValidSectionLink? = item.authorSectionLink
}
