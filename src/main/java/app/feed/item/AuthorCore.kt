/*
 * Author fields an item holds, giving the display name and section link LinkedItem needs, plus
 * image and username.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

data class AuthorCore(
    override val authorDisplayName: String?,
    override val authorSectionLink: ValidSectionLink?,
    val authorImage: ValidImage?,
    val authorUsername: String?,
) : LinkedItem, AuthorItem
