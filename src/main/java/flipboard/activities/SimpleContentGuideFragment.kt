/*
 * Hosts one ProfileView as a page fragment. The view is created in onCreateView, and the fragment
 * keeps a reference to it until onDestroyView clears it. Each change of resumed visibility resets
 * the view's title and button.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.board.ProfileView

internal class SimpleContentGuideFragment : PageFragmentBase() {
    private var contentView: ProfileView? = null

    override fun setResumedVisible(isResumedVisible: Boolean) {
        super.setResumedVisible(isResumedVisible)
        contentView?.apply {
            // Falls back to "simple_content_guide" when there are no arguments or no
            // "flipboard_nav_from" entry.
            val usageFrom = arguments?.getString("flipboard_nav_from") ?: "simple_content_guide"
            setTitleAndButton(null, usageFrom)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileView {
        return ProfileView(inflater.context).also {
            contentView = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentView = null
    }
}
