/*
 * Carries a sponsor name and an optional icon as a package item with the sponsor header view type.
 */
package app.feed.holders

import com.flipboard.data.models.ValidImage

class SponsorHeaderItem(val name: String, val icon: ValidImage?) : PackageItem(FeedAdapter.ViewTypes.ViewType.SPONSOR_HEADER, false, false, false), PackageMarker
