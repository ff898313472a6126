/*
 * Keeps contributor invites in a process-wide map, keyed by section remote id. Writers and readers
 * reach it through the single shared instance.
 */
package invites

import flipboard.model.Invite
import java.util.concurrent.ConcurrentHashMap

/**
 * The magazine contributor invites the feed has delivered, by the remote id of the section that
 * carried them. Feed updates put them (from any thread); the section cover and the magazine info
 * read them; an accepted invite is dropped, so its accept button goes away.
 */
class InviteManager private constructor() {
    /**
     * Concurrent, so puts from feed threads and reads from the UI need no lock. Each section holds
     * one invite, and a later put replaces it.
     */
    private val invites = ConcurrentHashMap<String, Invite>()

    fun putInvite(sectionId: String, invite: Invite) {
        invites[sectionId] = invite
    }

    /**
     * A null section id gives null without a lookup.
     */
    fun getInvite(sectionId: String?): Invite? = sectionId?.let { invites[it] }

    fun markInviteAccepted(sectionId: String) {
        invites.remove(sectionId)
    }

    companion object {
        /**
         * The private constructor makes this the only instance.
         */
        @JvmStatic
        val instance = InviteManager()
    }
}
