/*
 * Keeps a list of TextMatcher checks and passes helper text and its colour up to the nearest
 * TextInputLayout. One text watcher, added together with the first matcher, calls validate() after
 * every edit; validate() can also be called directly. The helper setters look the layout up again
 * on every call, so they have no effect while the field sits outside one.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import text.TextMatcher

/**
 * The app's edit field. Matchers added to it check the text on each change; the first one that
 * rejects the text puts its message up as the field's error. A helper text goes to the enclosing
 * TextInputLayout when there is one.
 */
open class FLEditText(context: Context?, attrs: AttributeSet?) : EditText(context, attrs) {

    private val matchers = mutableListOf<TextMatcher>()

    var helperText: CharSequence? = null
        set(value) {
            field = value
            inputLayout()?.helperText = value
        }

    var helperTextColor: Int = 0
        set(value) {
            field = value
            inputLayout()?.setHelperTextColor(android.content.res.ColorStateList.valueOf(value))
        }

    fun addMatcher(matcher: TextMatcher) {
        // The watcher is installed only once; later matchers join the list that it already checks.
        if (matchers.isEmpty()) {
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: android.text.Editable) {
                    validate()
                }
            })
        }
        matchers.add(matcher)
    }

    /** Checks the text with the matchers; returns whether all of them accept it. */
    open fun validate(): Boolean {
        val text = text ?: ""
        // Matchers run in the order they were added and stop at the first one that fails. The
        // second argument tells the matcher whether the text is empty. With no matchers, nothing
        // fails, the error is cleared and the result is true.
        val failed = matchers.firstOrNull { !it.matches(text, text.isEmpty()) }
        error = failed?.errorText
        return failed == null
    }

    private fun inputLayout(): TextInputLayout? {
        // Walks every ancestor rather than just the parent, because a TextInputLayout puts the
        // field inside an inner frame.
        var p = parent
        while (p != null) {
            if (p is TextInputLayout) return p
            p = p.parent
        }
        return null
    }
}
