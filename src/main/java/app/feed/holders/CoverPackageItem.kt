package app.feed.holders

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import app.feed.item.SectionCoverItem
import app.feed.attributionDomain
import flipboard.model.FeedItem

/** Base class for packages using data from a SectionCoverItem<FeedItem> */
abstract class CoverPackageItem(viewType: FeedAdapter.ViewTypes.ViewType, val coverItem: SectionCoverItem<FeedItem>) : PackageItem(viewType, false, false, false), PackageMarker {
    val coverImage: ValidImage? = coverItem.image
    /**
     * Fallback order: the cover's image credit, then the image's own attribution, then the
     * attribution domain of the image's URL.
     */
    val coverImageUrl: String? = coverItem.imageAttribution ?: coverItem.image?.attribution ?: coverItem.image?.originalURL?.attributionDomain()
    val coverTitle: String? = coverItem.title
    val coverSubtitle: String? = coverItem.description
    val sectionLink: ValidSectionLink? = coverItem.sectionLink
    val backgroundImage: ValidImage? = coverItem.authorImage
}
