/*
 * Makes a new MentionsRepository around the given service on each call.
 */
package mentions

import almevex.FlapService

object MentionsRepositoryFactory {
    fun createRepository(flapService: FlapService): MentionsRepository {
        return MentionsRepository(flapService)
    }
}
