/*
 * Keeps a MentionEditor in step with the field's text and uses it to offer and insert mentions.
 * Every edit goes to the editor through the text watcher. When the editor reports that the user is
 * mid-mention, its query is sent to the comment input handler, whose results fill a popup list
 * anchored to the field. Picking a result, or calling addMention, adds a Mention to the editor and
 * rewrites the field from the editor's text. setupMentions must run before any candidates can
 * appear, since the handler and the popup anchor are set there.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.ListPopupWindow
import app.comments.CommentInputHandler
import app.feed.item.Mention
import app.feed.item.MentionEditor
import com.flipboard.data.models.MentionLink
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * An edit field where typing '@' offers people to mention, drawn from the comment input handler.
 * A picked person is put in the text as a mention; the text without the mention markers and the
 * mentions' ranges are read back for posting.
 */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    /**
     * The editor's text and mention list are the source of truth. The field is rewritten from them
     * after every change to the mentions.
     */
    private val editor = MentionEditor()
    private var inputHandler: CommentInputHandler? = null
    /**
     * Only the latest search is kept. Starting another, or detaching, disposes it so that stale
     * results do not fill the popup.
     */
    private var search: Disposable? = null
    private val popup = ListPopupWindow(context)

    init {
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The exact change range is passed on so the editor can update its mentions before
                // afterTextChanged compares the texts.
                editor.onTextChanged(start, before, count, s.toString())
            }

            override fun afterTextChanged(s: Editable) {
                // The texts differ after user typing, but match after a rewrite from the editor's
                // own text.
                if (editor.text != s.toString()) {
                    // An edit inside a mention removes the whole mention.
                    if (editor.removeMentionsAt(selectionStart.coerceAtLeast(0))) {
                        setTextKeepingEditor(editor.text)
                        // The setText inside setTextKeepingEditor runs this watcher again with
                        // matching texts, and that nested pass does the popup check, so this pass
                        // stops here.
                        return
                    }
                    // For a plain edit that touches no mention, the editor adopts the field's new
                    // text.
                    editor.text = s.toString()
                }
                if (editor.isMentioning) showCandidates(editor.query) else popup.dismiss()
            }
        })
    }

    /** Sets where mention candidates come from: [handler] searches the people of the thread. */
    fun setupMentions(@Suppress("UNUSED_PARAMETER") activity: Activity, @Suppress("UNUSED_PARAMETER") service: String?, handler: CommentInputHandler?) {
        inputHandler = handler
        // Anchoring the popup to this field places the candidate list against it.
        popup.anchorView = this
    }

    fun initialize(activity: Activity, service: String?, handler: CommentInputHandler?) = setupMentions(activity, service, handler)

    fun getMentions(): List<MentionLink> = editor.mentionLinks

    /** The text with each mention as the person's display name. */
    fun getStrippedText(): String = editor.plainText

    fun clearMentions() {
        // Only the mention list is emptied; the text in the field stays as it is.
        editor.mentions.clear()
    }

    /** Empties the field: its text and its mentions. */
    fun reset() {
        editor.mentions.clear()
        // The editor is emptied first, so the watcher run by the following setText finds the texts
        // equal.
        editor.text = ""
        setTextKeepingEditor("")
    }

    /** Starts a reply that mentions [displayName]: the mention is put in the text, ready to type after. */
    fun addMention(userId: String?, displayName: String?) {
        // A null name returns without any change. A null user id is stored as an empty string.
        val name = displayName ?: return
        val mention = Mention(name, userId ?: "", name)
        editor.mentions += mention
        // A trailing space is added, so further typing starts outside the mention.
        editor.text = editor.text + mention.displayText + " "
        setTextKeepingEditor(editor.text)
    }

    private fun showCandidates(query: String) {
        val handler = inputHandler ?: return
        search?.dispose()
        // toList gathers every candidate before anything is shown. Results are moved to the main
        // thread because they touch the popup, and any error just closes the popup.
        search = handler.searchMentionCandidates(context, query).toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ candidates -> showPopup(candidates) }, { popup.dismiss() })
    }

    private fun showPopup(candidates: List<SearchResultItem>) {
        // An empty result closes the popup rather than showing an empty list.
        if (candidates.isEmpty()) {
            popup.dismiss()
            return
        }
        // Candidates with no title appear as empty rows, and picking one inserts an empty name.
        popup.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, candidates.map { it.title ?: "" }))
        popup.setOnItemClickListener { _, _, position, _ ->
            val picked = candidates[position]
            val name = picked.title ?: ""
            editor.addMention(Mention(name, picked.userid ?: "", name))
            setTextKeepingEditor(editor.text)
            popup.dismiss()
        }
        popup.show()
    }

    private fun setTextKeepingEditor(text: String) {
        setText(text)
        // The caret is put at the end of the new text, so typing continues after it.
        setSelection(text.length)
    }

    override fun onDetachedFromWindow() {
        // The search is disposed and the popup closed before detaching, so no result arrives for a
        // view that is off screen.
        search?.dispose()
        popup.dismiss()
        super.onDetachedFromWindow()
    }
}
