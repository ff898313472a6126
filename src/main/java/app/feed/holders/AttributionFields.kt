package app.feed.holders

import app.feed.insertHashMark
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.service.Section

// The forms AttributionBar reads the actor's avatar and the section's own reason under.

/** The linked author's avatar. */
internal val FeedSectionLink.authorImage: Image? get() = image

/** The section's own metadata, which holds its fallback reason. */
internal val Section.rootItem: Section.Meta get() = meta

/** A link without a title gets no hash mark. */
internal fun CharSequence.insertHashMark(substring: String?): CharSequence =
    if (substring == null) this else insertHashMark(substring)
