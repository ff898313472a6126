/*
 * Stateless converters exposed to Java through JvmStatic. One reads a magazine back from a
 * database row's JSON. The others build FeedSectionLink objects from feed items, preferring the
 * item's nested section and falling back to the item's own fields, and then wrap such links as
 * magazines.
 */
package flipboard.model.utils

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.DatabaseHandler
import json.JsonMapper

/** Turns items and stored rows into the links and magazines that other parts of the app take. */
object ConversionHelper {

    /** The magazine stored as JSON in the "descriptor" column of the current row (UserManager.saveMagazines). */
    @JvmStatic
    fun databaseHandlerToMagazine(handler: DatabaseHandler): Magazine =
        JsonMapper.fromJson(handler.getString("descriptor"), Magazine::class.java) ?: Magazine()

    /** A link to the section an item of type "section" stands for; the item's own fields fill what it lacks. */
    @JvmStatic
    fun feedItemToFeedSectionLink(item: FeedItem): FeedSectionLink {
        val section = item.section
        return FeedSectionLink().apply {
            remoteid = section?.remoteid ?: item.remoteid
            title = section?.title ?: item.title
            description = section?.description ?: item.description
            service = section?.service ?: item.service
            feedType = section?.feedType ?: item.feedType
            // imageURL has no fallback to the item, so it is null whenever the item has no
            // section.
            imageURL = section?.imageURL
            image = section?.tileImage ?: item.image
            authorUsername = section?.authorUsername ?: item.authorUsername
            authorDisplayName = section?.authorDisplayName ?: item.authorDisplayName
            // Always the item's own userid, even when a section is present.
            userID = item.userid
            // Defaults to false when there is no section.
            _private = section?._private ?: false
        }
    }

    /** The magazines that a list of section items links to. */
    @JvmStatic
    fun feedItemListToMagazineList(items: List<FeedItem>): List<Magazine> =
        items.map { Magazine(feedItemToFeedSectionLink(it)) }
}
