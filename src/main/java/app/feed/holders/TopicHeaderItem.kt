/*
 * A header entry for a topic feed that carries an optional parent section and optional subsection
 * links, with no dividers.
 */
package app.feed.holders

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

class TopicHeaderItem(
    val parentSection: Section?,
    val subsections: List<ValidSectionLink>?
) : PackageItem(
    viewType = FeedAdapter.ViewTypes.ViewType.FEED_HEADER_TOPIC,
    fullPage = false,
    showTopDivider = false,
    showBottomDivider = false
), PackageMarker
