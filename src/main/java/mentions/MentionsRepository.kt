/*
 * Runs a profile search through FlapService on the IO dispatcher and turns the first result
 * stream's items into Mention objects.
 */
package mentions

import kotlinx.coroutines.Dispatchers
import almevex.FlapService
import kotlinx.coroutines.withContext
import model.Mention

class MentionsRepository(private val flapService: FlapService) {
    suspend fun searchMentions(query: String): List<Mention> {
        return withContext(Dispatchers.IO) {
            val response = flapService.searchSections(query, "profile")
            // A failed response, a missing body or an empty stream all end in an empty list.
            val body = if (response.isSuccessful) response.body() else null
            val htmlCategory = body?.stream?.run { firstOrNull() }
            val htmlItems = htmlCategory?.searchResultItems?.map {
                // A null username, display name or avatar URL becomes an empty string; the other
                // fields pass through unchanged.
                Mention(
                    username = it.username ?: "",
                    displayName = it.displayName ?: "",
                    avatarUrl = it.avatarUrl ?: "",
                    mentionValue = it.mentionValue,
                    followed = it.followed,
                    network = it.network
                )
            }

            return@withContext htmlItems ?: emptyList()
        }
    }
}
