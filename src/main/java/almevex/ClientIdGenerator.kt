/*
 * Makes random ids: "a-" then eight lowercase letters or digits, ten characters in total.
 */
package almevex

import kotlin.random.Random

object ClientIdGenerator {
    private val alphabet : List<Char> = ('a'..'z') + ('0'..'9')

    @Synchronized
    fun generateId() : String = buildString {
            append("a-")
            (1..8).forEach {
                append(alphabet.random(Random))
            }
    }
}
