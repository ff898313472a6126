/*
 * Holds comment text in which each mention appears as its displayText, together with the set of
 * those mentions, and follows an '@' query the user is typing. onTextChanged finds the query and
 * moves it as edits arrive, but it never assigns text. addMention swaps the query for a chosen
 * mention. removeMentionsAt and onCursorMoved drop any mention the cursor lands in. plainText and
 * mentionLinks turn the text back into user display names, with an offset and length for each
 * mention. The companion's parse builds an editor from stored text and section link ranges.
 */
package app.feed.item

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.data.models.ValidSectionLink

class MentionEditor(initialText: String = "") {
    /**
     * Each mention is found again by searching text for its displayText, so it has no stored
     * position.
     */
    val mentions = mutableSetOf<Mention> ()
    var text: String = initialText
    val plainText: String
        get() {
            var plain = text.trim()
            for (mention in mentions) {
                // Replaces every case-sensitive occurrence of the displayText with the user's
                // display name.
                plain = plain.replace(mention.displayText, mention.userDisplayName)
            }
            return plain
        }

    val mentionLinks: List<MentionLink>
        get() {
            var currentText = text.trim()
            // Sorting by first case-insensitive position lets offsets be taken left to right; a
            // mention that is not found has index -1 and sorts first.
            return mentions.sortedBy { currentText.indexOf(it.displayText, ignoreCase = true) }.map { mention ->
                val indexStart = currentText.indexOf(mention.displayText, ignoreCase = true)
                // After each swap, later offsets are measured in plain text, because earlier
                // mentions already show their display names.
                currentText = currentText.replace(mention.displayText, mention.userDisplayName)
                // The range is the start and length of the display name in plain text; with
                // displayText "@bob" and name "Bob Lee", "hi @bob" gives 3 and 7.
                MentionLink(mention.userId, listOf(indexStart, mention.userDisplayName.length))
            }
        }

    /**
     * -1 means no query is active.
     */
    var queryStart: Int = -1
        private set
    /**
     * Includes the leading '@' and is capped at 20 characters when first captured.
     */
    var query: String = ""
        private set
    val queryWithoutPrefix: String
        get() = query.removePrefix("@")
    private var inMention = false
    val isMentioning: Boolean
        get() = query.isNotEmpty() && text.contains('@')

    // The same state under the names the edit-field watcher uses.
    val isMentionActive: Boolean get() = isMentioning
    val mentionQuery: String get() = query
    val mentionStart: Int get() = queryStart

    private fun resetQuery() {
        inMention = false
        query = ""
        queryStart = -1
    }

    private fun removeMentions(mentions: List<Mention>) {
        for (mention in mentions) {
            this.mentions.remove(mention)
            // Strips every occurrence of the displayText and clears any pending query.
            text = text.replace(mention.displayText, "")
            resetQuery()
        }
    }

    // Tracks the query typed after a single '@' while the edited text changes.
    fun onTextChanged(start: Int, before: Int, count: Int, rawEditText: String) {
        // Text identical to the stored text counts as no edit.
        if (rawEditText == text) return
        if (!inMention) {
            val inserted = rawEditText.substring(start, start + count)
            val position = inserted.indexOfFirst { it == '@' }
            // Only an insertion with exactly one '@' starts a query; inserting "@al" at 5 sets
            // query "@al" and queryStart 5.
            if (position >= 0 && inserted.count { it == '@' } == 1) {
                inMention = true
                query = inserted.substring(position, minOf(inserted.length, position + 20))
                queryStart = start + position
            }
        } else {
            // Positions replaced by this edit; a pure insertion (before 0) gives just
            // start..start.
            val changedParts = IntRange(start, (start + before - 1).coerceAtLeast(start))
            // Runs from just after the '@' to one past the query's end, so typing right after the
            // query extends it.
            val mentionPart = IntRange(queryStart + 1, queryStart + query.length)
            val charInserted = count - before
            // An edit wholly before the '@' only moves it: with queryStart 10, inserting 3
            // characters at 2 puts '@' at 13, so queryStart becomes 13.
            if (changedParts.last <= queryStart && rawEditText.getOrNull(queryStart + charInserted) == '@') {
                queryStart += charInserted
                return
            }

            if (changedParts.first in mentionPart) {
                // Typing 'e' at 8 after "@al" at 5 (before 0, count 1) gives length 4 and query
                // "@ale"; a backspace at 7 gives length 2, "@a".
                val newMentionEnd = query.length + count - minOf(before, queryStart + query.length)
                query = rawEditText.substring(queryStart, queryStart + newMentionEnd)
            } else if (queryStart in changedParts) {
                //This is maybe multiple new mentions like copy and paste
                val inserted = rawEditText.substring(start, start + count)
                if (inserted.count { it == '@' } == 1){
                    // Offset of the new '@' relative to the old queryStart.
                    val newQueryStart = inserted.indexOfFirst { it == '@' } - (queryStart - start)
                    val newMentionEnd = query.length + count - before - newQueryStart
                    queryStart += newQueryStart
                    query = rawEditText.substring(queryStart, queryStart + newMentionEnd)
                }else{
                    // A replacement holding no '@', or several, abandons the query.
                    resetQuery()
                }
            }
        }
    }

    @Synchronized
    fun addMention(mention: Mention) {
        mentions += mention
        var mentionText: String = mention.displayText
        // Adds spaces around the mention when the text begins with the query.
        if (text.startsWith(query, ignoreCase = true)) {
            mentionText = " $mentionText "
        }
        // Replaces the query at queryStart; if it is not found there, every occurrence.
        text = if (queryStart >= 0 && text.startsWith(query, queryStart)) {
            text.replaceRange(queryStart, queryStart + query.length, mentionText)
        } else {
            text.replace(query, mentionText)
        }
        // Clearing the query lets the next '@' start a new one.
        resetQuery()
    }

    /** The cursor moved to [start]: a mention it lands in is removed; true when one was. */
    fun onCursorMoved(start: Int): Boolean = removeMentionsAt(start)

    fun removeMentionsAt(start: Int) : Boolean {
        val mentionsToRemove = mutableListOf<Mention>()
        var textLength: Int
        this.mentions.forEach {
            textLength = it.displayText.length
            // Only the first case-insensitive occurrence of each mention is checked.
            val indexStart = text.indexOf(it.displayText, ignoreCase = true)
            // Matches when start lies in [indexStart, indexStart + length).
            if (start in indexStart until indexStart + textLength) {
                mentionsToRemove += it
            }
        }
        removeMentions(mentionsToRemove)
        return mentionsToRemove.isNotEmpty()
    }

    companion object {
        private fun parse(text: String?, sectionLinks: List<ValidSectionLink>?): MentionEditor {
            val finalText = text ?: ""
            val editor = MentionEditor(finalText)
            var unchangedPosition = 0
            val processedText = StringBuilder()
            // Only links with a textRange are used, in order of their first value.
            sectionLinks?.filter { it.textRange != null }
                ?.sortedBy { it.textRange?.firstOrNull() ?: -1 }?.forEach {
                    val mention = it.toMention()
                    it.textRange?.let { range ->
                        // The text range holds the mention's start and length
                        val mentionRange = Pair(range.getOrNull(0) ?: 0, range.getOrNull(1) ?: 0)
                        // A range that starts inside text already consumed is skipped and its
                        // mention is not added.
                        if (mentionRange.first >= unchangedPosition) {
                            // For "hi Bob!" with range [3, 3], this appends "hi ", moves past
                            // "Bob" to 6, then appends the displayText.
                            processedText.append(finalText.substring(unchangedPosition, mentionRange.first))
                            unchangedPosition = mentionRange.first + mentionRange.second
                            processedText.append(mention.displayText)
                            editor.mentions.add(mention)
                        }
                    }
                }
            // Replaces the constructor's text; the clamp keeps the tail in bounds when a range
            // runs past the end.
            editor.text = processedText.append(finalText.substring(unchangedPosition.coerceAtMost(finalText.length))).toString()
            return editor
        }

        private fun ValidSectionLink.toMention(): Mention {
            // Missing ids and names become empty strings. The slug is the user name.
            return Mention(slug ?: "", userId ?: "",
                userDisplayName ?: "",
                imageUrlSmall ?: thumbnailImage?.smallUrl, sectionId)
        }

        fun Commentary.toMentionEditor(): MentionEditor {
            // Builds from the commentary's message and its section links.
            return parse(message, sectionLinks)
        }

        fun String.toMentionEditorWith(sectionLinks: List<ValidSectionLink>?): MentionEditor {
            // Builds from this string and the given links; null links keep the text unchanged.
            return parse(this, sectionLinks)
        }
    }
}
