/*
 * Exposes an optional author section link and author display name.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

interface AuthorItem {
    val authorSectionLink: ValidSectionLink?
    val authorDisplayName: String?
}
