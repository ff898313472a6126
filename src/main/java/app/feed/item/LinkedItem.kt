package app.feed.item

import com.flipboard.data.models.ValidSectionLink

/**
 * Implemented by content items that carry author information.
 */
interface LinkedItem {
	/**
	 * Either value may be null, independently of the other.
	 */
	val authorDisplayName: String?
	val authorSectionLink: ValidSectionLink?
}
