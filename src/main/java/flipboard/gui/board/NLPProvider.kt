/*
 * Holds one shared Tokenizer and one shared WordTypes for the whole app, both working through one
 * word regex.
 */
package flipboard.gui.board

import java.util.Locale

/**
 * Splits text into words for the brand-safety keywords of feed items (FeedItem.brandSafetyKeywords).
 */
object NLPProvider {
    val tokenizer = Tokenizer()
    val wordTypes = WordTypes()

    /**
     * For example, "'rock'n'roll'" gives "rock'n'roll", and a token made only of apostrophes is
     * dropped.
     */
    class Tokenizer {
        /** The words of [text] from index [start]: runs of letters and digits, apostrophes kept inside a word. */
        fun tokenize(text: String, start: Int): List<String> =
            WORD.findAll(text, start).map { it.value.trim('\'') }.filter { it.isNotEmpty() }.toList()
    }

    /**
     * For example, "Bob's" gives "Bob", while "'s" on its own becomes blank and so returns the
     * default.
     */
    class WordTypes {
        /** The base form of [word] (possessive "'s" dropped), or [default] when nothing is left. */
        fun lookup(word: String, default: String): String =
            word.removeSuffix("'s").removeSuffix("'S").ifBlank { default }
    }

    /**
     * Apostrophes are in the character class so that contractions stay one word.
     */
    private val WORD = Regex("[\\p{L}\\p{N}']+")
}
