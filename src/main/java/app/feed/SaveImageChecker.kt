/*
 * Decides whether a feed item's image may be saved: the item and its image must allow it, a source
 * URL must exist, and that URL's host must not be a blacklisted domain.
 */
package app.feed

import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.isSavable(): Boolean {
    val image = availableImage
    var isSavable = canSaveImage && image != null && image.canSaveImage
    // Check for domain blacklist
    val sourceUrl = sourceURL ?: return false
    // If okhttp cannot parse the URL, the host is null and the blacklist is skipped, leaving the
    // first check's result.
    val authority = sourceUrl.toHttpUrlOrNull()?.host
    authority?.let {
        val authorityLowercase = it.lowercase().removePrefix("www.")
        for (blacklistedDomain in FlipboardSettings.config.photoSaveDomainBlacklist.orEmpty()) {
            if (authorityLowercase == blacklistedDomain.removePrefix("www.")) {
                isSavable = false
                break
            }
        }
    }
    return isSavable
}

/** The callers' object form of [isSavable] (`SaveImageChecker.isSavable(item)`, `SaveImageChecker.canSaveImage(item)`). */
object SaveImageChecker {
    @JvmStatic
    fun isSavable(item: FeedItem): Boolean = item.isSavable()

    @JvmStatic
    fun canSaveImage(item: FeedItem): Boolean = item.isSavable()
}
