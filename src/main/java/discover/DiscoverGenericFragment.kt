/*
 * Builds the page's view in code as a single prompt view and wires its continue button to finish
 * the host activity.
 */
package discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.BaseFragment
import flipboard.gui.DiscoverPromptView

/**
 * The full-screen "discover and share" page (GenericFragmentActivity type 26): the discover prompt,
 * whose continue button closes the page (the activity slides it out).
 */
class DiscoverGenericFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val promptView = DiscoverPromptView(inflater.context)
        // activity is null once the fragment is detached, so a late click does nothing.
        promptView.continueButton.setOnClickListener { activity?.finish() }
        return promptView
    }
}
