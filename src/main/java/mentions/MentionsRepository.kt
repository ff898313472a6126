package mentions

import ao.b1_2
import flap.FlapService
import kotlinx.coroutines.withContext
import model.Mention

/**
 * Runs profile searches off the calling thread and maps the results to Mention models.
 */
class MentionsRepository(private val flapService: FlapService) {
    suspend fun searchMentions(query: String): List<Mention> {
        return withContext(b1_2.b()) {
            val response = flapService.search(query, "profile")
            // A failed response is treated like an empty body, so callers get an empty list rather
            // than an error.
            val body = if (response.f()) response.a() else null
            // Only the first category is used; items in any further categories are ignored.
            val htmlCategory = body?.categories?.run { firstOrNull() }
            val htmlItems = htmlCategory?.items?.map {
                // Missing username, display name or avatar URL become empty strings, never null.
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
