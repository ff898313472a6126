/*
 * Stores a per-id seen flag in shared preferences under a key built from the id; an unset id reads
 * as unseen.
 */
package app.feed

import flipboard.service.globalSharedPrefs

object CommSeenStore {
    fun hasSeen(id: String): Boolean = globalSharedPrefs.getBoolean(makeKey(id), false)
    fun setSeen(id: String, seen: Boolean) {
        globalSharedPrefs.edit().putBoolean(makeKey(id), seen).apply()
    }

    private fun makeKey(id: String) = "has_seen_user_comm_$id"
}
