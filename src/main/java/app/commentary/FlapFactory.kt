/*
 * Builds a CommentaryRepository from a FlapService and a function that supplies the list of muted
 * authors.
 */
package app.commentary

import almevex.FlapService

object FlapFactory {
    fun createStore(
        flapService: FlapService,
        getMutedAuthorsFunction: () -> List<String>
    ) = CommentaryRepository(flapService, getMutedAuthorsFunction)
}
