package app.feed.holders

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import content.CoverItem
import app.feed.attributionDomain
import flipboard.model.FeedItem

/** Base class for packages using data from a CoverItem<FeedItem> */
abstract class CoverPackageItem(viewType: FeedAdapter.ViewTypes.ViewType, val coverItem: CoverItem<FeedItem>) : PackageItem(viewType, false, false, false), PackageMarker {
    val coverImage: ValidImage? = coverItem.image
    /**
     * Fallback order: the cover's own image URL, then the image url, then the attribution domain
     * of the image's source URL.
     */
    val coverImageUrl: String? = coverItem.imageUrl ?: coverItem.image?.url ?: coverItem.image?.sourceUrl?.attributionDomain()
    val coverTitle: String? = coverItem.title
    val coverSubtitle: String? = coverItem.subtitle
    val sectionLink: ValidSectionLink? = coverItem.sectionLink
    val backgroundImage: ValidImage? = coverItem.backgroundImage
}
