/*
 * Keeps mention chips and the red mention-query highlight in step with an EditText as the user
 * types. beforeTextChanged collects existing image spans that the edit touches. onTextChanged
 * passes the edit to the MentionInput from getCurrentMentionString and records whether a query is
 * active. afterTextChanged then removes every tracked chip and builds a new chip span for each
 * occurrence of each mention token. It also sets or clears the highlight and reports the text
 * through onValueChange. The callbacks share chipSpans, currentMentionSpan and mentionActive, so
 * they rely on the before, on, after order.
 */
package mentions

import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.widget.EditText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.material.chip.ChipDrawable
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope
import app.feed.item.MentionEditor as MentionInput

class MentionEditWatcher(
    private val editText: EditText,
    private val imageLoader: ImageLoader,
    private val ctxScope: CoroutineScope,
    private val onMentionUpdated: (Boolean) -> Unit,
    private val getCurrentMentionString: () -> MentionInput,
    private val onValueChange: (String) -> Unit
) : TextWatcher {

    /**
     * The one highlight span over the current mention query, or null when none is shown.
     */
    private var currentMentionSpan: MentionHighlightSpan? = null
    /**
     * Holds chips made by the last afterTextChanged plus spans gathered in beforeTextChanged; all
     * are removed and the list cleared on the next afterTextChanged.
     */
    private val chipSpans = mutableListOf<ImageSpan>()

    /**
     * Set in onTextChanged from the input's cursor check and read in the next afterTextChanged.
     */
    private var mentionActive by mutableStateOf(false)

    private fun applyMentionSpan(editable: Editable, mention: String, start: Int) {
        // A negative start means there is no query position, so the highlight is dropped. For
        // example, start 5 and query "jo" replace the old highlight with one over 5 to 7. Typing
        // at 5 grows it; typing at 7 does not.
        if (start >= 0) {
            currentMentionSpan?.let { editable.removeSpan(it) }
            val span = MentionHighlightSpan()
            editable.setSpan(span, start, start + mention.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            currentMentionSpan = span
        } else {
            editable.removeSpan(currentMentionSpan)
            currentMentionSpan = null
        }
    }

    override fun afterTextChanged(editable: Editable?) {
        // When a query was active, the whole text is replaced with the input's own text. The flag
        // is cleared first because replace runs this watcher's callbacks again.
        if (mentionActive) {
            mentionActive = false
            editable?.replace(0, editable.length, getCurrentMentionString().text)
        }
        val updatedMention = getCurrentMentionString()
        updatedMention.text = editable.toString()
        // Remove old chip spans
        chipSpans.forEach { editable?.removeSpan(it) }
        chipSpans.clear()

        // Find and style mentions
        updatedMention.mentions.forEach { mention ->
            val text = editable ?: return@forEach
            // Each case-insensitive match gets its own chip: token "@ann" in "hi @ann and @ANN"
            // yields spans 3 to 7 and 12 to 16, each with a new chip and avatar load.
            var startIndex = text.indexOf(mention.token, ignoreCase = true)
            while (startIndex >= 0) {
                val chip: ChipDrawable = MentionChipUtil.createMentionChip(editText.context, mention,
                    ctxScope, imageLoader)

                val span = MentionChipSpan(chip)
                editable.setSpan(
                    span,
                    startIndex,
                    startIndex + mention.token.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                chipSpans.add(span)
                // Searching from one past the last match moves forward, so the loop stops when
                // indexOf returns -1.
                startIndex = text.indexOf(mention.token, startIndex + 1, ignoreCase = true)
            }
        }
        // Apply or remove mention query span
        if (updatedMention.isMentionActive) {
            editable?.let {
                applyMentionSpan(
                    editable = it,
                    mention = updatedMention.mentionQuery,
                    start = updatedMention.mentionStart
                )
            }
        } else {
            editable?.removeSpan(currentMentionSpan)
            currentMentionSpan = null
        }
        onValueChange(editable.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Collect chip spans touched by the upcoming edit so they can be removed afterwards
        if (count>0) {
            val end = start + count
            val text: Editable? = editText.editableText
            text?.getSpans(start, end, ImageSpan::class.java)?.forEach { span ->
                val spanStart = text.getSpanStart(span)
                val spanEnd = text.getSpanEnd(span)

                // Keeps spans that overlap the removed or replaced range. For a 2-character
                // deletion at 4, a span from 5 to 9 qualifies because 5 < 6 and 9 > 4.
                if (spanStart < end && spanEnd > start) {
                    chipSpans.add(span)
                }
            }
        } else {
            val text: Editable? = editText.editableText
            text?.getSpans(start, text.length, ImageSpan::class.java)?.forEach { span ->
                val spanStart = text.getSpanStart(span)
                if (spanStart >= start) {
                    chipSpans.add(span)
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val editable = editText.editableText ?: return
        val updatedMention = getCurrentMentionString()
        val oldEnd = start + before
        val newEnd = start + count
        updatedMention.onTextChanged(start, before, count, editable.toString())
        // The onCursorMoved result decides both the next afterTextChanged branch and what
        // onMentionUpdated reports.
        mentionActive =updatedMention.onCursorMoved(start)
        onMentionUpdated(mentionActive)
    }


}
