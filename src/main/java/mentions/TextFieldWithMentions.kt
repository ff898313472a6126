/*
 * Wraps a platform AppCompatEditText in Compose so mention text can be typed into it with a
 * MentionEditWatcher attached. The factory builds the view once: it applies the style, attaches
 * the watcher, hands the view to onEditTextCreated, then loads the current text from
 * getCurrentMentionString with the caret at the end. On every recomposition the update block
 * resets the hint and replaces the view's text only when forced or when it differs from
 * getCurrentMentionString().text. If that replacement empties a focused field, the keyboard is
 * hidden and focus is dropped.
 */
package mentions

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.typography.TypographyStyles
import coil.ImageLoader
import app.feed.item.Mention
import app.feed.item.MentionEditor

@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    imageLoader: ImageLoader,
    forceUpdate: Boolean = false,
    hint: String? = null,
    maxLines: Int = 1,
    removeBackground: Boolean = true,
    textStyle: TextStyle = TypographyStyles.LabelStyles.instance.captionRegular,
    mentions: List<Mention> = emptyList(),
    getCurrentMentionString: () -> MentionEditor,
    onValueChange: (String) -> Unit,
    onMentionUpdated: (Boolean) -> Unit,
    onEditTextCreated: ((AppCompatEditText) -> Unit)? = null
) {
    // This scope is tied to the composition and handed to the watcher, so coroutines it starts are
    // cancelled when the field leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    AndroidView(
        modifier = modifier,
        factory = { context ->
            AppCompatEditText(context).apply {
                this.maxLines = maxLines
                TypographyStyles.instance.applyTextStyle(
                    this,
                    textStyle
                )
                if (removeBackground) {
                    background = null
                }
                // The watcher is added before setText below, so the initial text also passes
                // through it.
                addTextChangedListener(
                    MentionEditWatcher(
                        editText = this,
                        ctxScope = coroutineScope,
                        imageLoader = imageLoader,
                        onMentionUpdated = onMentionUpdated,
                        getCurrentMentionString = getCurrentMentionString,
                        onValueChange = onValueChange
                    )
                )
                // The callback receives the view before its initial text is set.
                onEditTextCreated?.invoke(this)
                setText(getCurrentMentionString().text)
                setSelection(length())
            }
        },
        update = { editText ->
            editText.hint = hint
            val currentText = editText.text.toString()
            if (forceUpdate || (currentText != getCurrentMentionString().text)) {
                // This drops the keyboard's pending composing span so it does not stay attached to
                // text that is being replaced.
                editText.clearComposingText()
                // The view's text is only reset when the source disagrees with it. For example, if
                // the user types "hi" and onValueChange stores "hi", both sides match and the
                // caret stays where it is.
                val newText = getCurrentMentionString().text
                editText.setText(newText)
                editText.setSelection(editText.length())
                if (newText.isEmpty() && editText.isFocused) {
                    // Hide the keyboard and drop focus once the text has been cleared
                    val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    // The safe cast can yield null, and in that case only the focus is cleared.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editText.windowToken, 0)
                    }
                    editText.clearFocus()
                }
            }
        }
    )
}
