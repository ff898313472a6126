/*
 * Classifies feed items by the item_why and franchise_source values in their additionalUsage map.
 * A phantom follow also requires that the current user has no section for that franchise.
 */
package app.feed

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

val FeedItem.isFromSocialFollow: Boolean
    get() {
		// A null map or a missing key gives null, so the item does not count as from a follow.
		val fieldName = additionalUsage?.get("item_why")
        return fieldName == "person_follow" || fieldName == "person_follow_like"
    }

val FeedItem.isFromSocialFollowFlip: Boolean
	get() {
		val fieldName = additionalUsage?.get("item_why")
		return fieldName == "person_follow"
	}

val FeedItem.isFromSocialFollowLike: Boolean
	get() {
		val fieldName = additionalUsage?.get("item_why")
		return fieldName == "person_follow_like"
	}

val FeedItem.isPhantomFollow: Boolean
    get() {
        val itemWhy = additionalUsage?.get("item_why")
        // This is a case-insensitive substring test, so both "person_follow" and
        // "person_follow_like" match here.
        val isPhantomFollow = itemWhy is String && itemWhy.contains("follow", true)
        val franchiseId = additionalUsage?.get("franchise_source")
        // A missing or non-String franchise_source gives false, even when item_why matches.
        return if (isPhantomFollow && franchiseId is String) {
            FlipboardManager.instance.currentUser.sections.none {
                Section.FACTORY.isSameRemoteId(it.remoteId, franchiseId)
            }
        } else {
            false
        }
    }

/** The function forms of the properties above (`isFromSocialFollow(item)`). */
@JvmName("checkFromSocialFollow")
fun isFromSocialFollow(item: FeedItem): Boolean = item.isFromSocialFollow

@JvmName("checkFromSocialFollowFlip")
fun isFromSocialFollowFlip(item: FeedItem): Boolean = item.isFromSocialFollowFlip

@JvmName("checkFromSocialFollowLike")
fun isFromSocialFollowLike(item: FeedItem): Boolean = item.isFromSocialFollowLike
