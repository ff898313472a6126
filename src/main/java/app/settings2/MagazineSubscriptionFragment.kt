/*
 * Shows the subscribed magazines passed in the fragment arguments as switches that all start on,
 * and collects the ids of those switched off. When the fragment stops, it returns those ids as a
 * fragment result. If there are any, it also asks MagazineRepository to turn their notifications
 * off on the activity's lifecycle scope. With no magazines, no screen is set and a snackbar says
 * so once the view exists.
 */
package app.settings2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.SwitchPreferenceCompat

import app.R
import app.feed.ShareHelper
import app.magazine.MagazineRepository

import com.flipboard.data.models.Magazine

import kotlinx.coroutines.launch

class MagazineSubscriptionFragment: BasePreferenceFragment() {

    /**
     * Orders magazines by title with compareValues, which uses the titles' natural ordering.
     */
    class MagazineTitleComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            return compareValues(o1.title, o2.title)
        }
    }

    private var noMagazines = false
    /**
     * Must be assigned before onStop if any switch has been turned off; otherwise the launched
     * call fails on an uninitialized lateinit property.
     */
    lateinit var magazineRepository: MagazineRepository
    private val selectedMagazineIds: ArrayList<String> = ArrayList()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // as? yields null for a missing or non-array argument, and null becomes an empty array.
        // The cast does not check the element types.
        val magazines: Array<Magazine> = arguments?.get("extra_data_subscribed_magazines") as? Array<Magazine> ?: arrayOf()

        if (magazines.isEmpty()) {
            noMagazines = true
            // Returns before setPreferenceScreen, so no preferences are shown; onCreateView reads
            // the flag to show the message.
            return
        }

        if (magazines.size > 1) {
            // Sorts the argument array in place.
            magazines.sortWith(MagazineTitleComparator())
        }

        magazines.forEach { magazine ->
            SwitchPreferenceCompat(context).run {
                setTitle(magazine.title)
                setChecked(true)
                setIconSpaceReserved(false)
                // Magazines switched off are collected and unsubscribed in onStop
                setOnPreferenceChangeListener { _, value ->
                    if (value == false) {
                        // Each switch alternates between off and on, so an id is never added
                        // twice. For example, turning A off, then B off, then A back on leaves
                        // [B].
                        selectedMagazineIds.add(magazine.id)
                    }
                    else {
                        selectedMagazineIds.remove(magazine.id)
                    }
                    true
                }
                preferenceScreen.addPreference(this)
            }
        }

        setPreferenceScreen(preferenceScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The fragment's view is made here, so the message is shown on it once it is attached.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (noMagazines) {
            view.post {
                ShareHelper.showSnackbarText(view, getString(R.string.no_subscribed_magazines), 5000)
            }
        }

        return view
    }

    override fun onStop() {
        val result = Bundle().apply {
            // The result is sent on every stop, even when the array is empty, so the
            // "response_key_subscribed_magazines" listener always receives the current list.
            putStringArray("response_data_subscribed_magazines", selectedMagazineIds.toTypedArray())
        }

        setFragmentResult(
                "response_key_subscribed_magazines",
                result
        )

        if (selectedMagazineIds.isNotEmpty()) {
            // Launched on the activity's scope, not this fragment's. If there is no activity,
            // nothing is launched.
            activity?.lifecycleScope?.launch {
                magazineRepository.setMagazineNotificationStatus(false, selectedMagazineIds)
            }
        }

        super.onStop()
    }
}
