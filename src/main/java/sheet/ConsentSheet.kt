/*
 * Lets callers show a dialog fragment by passing their activity; it uses the activity's support
 * fragment manager with the given tag.
 */
package sheet

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's dialog fragments: a DialogFragment that an activity shows by tag.
 */
open class ConsentSheet : DialogFragment() {

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }
}
