/*
 * Delegates to ShareHelper; @JvmStatic lets Java call it without going through INSTANCE.
 */
package feed

import app.feed.ShareHelper

/**
 * Remote-id helpers: [getAuthStrippedRemoteId] is the id without its "auth/" prefix
 * ([ShareHelper.stripAuthPrefix]).
 */
object RemoteIdUtil {
    @JvmStatic
    fun getAuthStrippedRemoteId(remoteId: String): String = ShareHelper.stripAuthPrefix(remoteId)
}
