/*
 * Turns server text that may hold HTML into one trimmed line of plain display text.
 */
package text

import androidx.core.text.HtmlCompat

/**
 * Cleans names and titles from the server for display: HTML entities and tags become plain text,
 * runs of whitespace (line breaks included) become one space, and the ends are trimmed.
 */
object TextCleaner {
    /**
     * Applied after fromHtml, so the line breaks it makes from br tags or paragraphs are folded
     * into single spaces as well.
     */
    private val whitespace = Regex("\\s+")

    @JvmStatic
    fun clean(text: String): String =
        HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace(whitespace, " ").trim()
}
