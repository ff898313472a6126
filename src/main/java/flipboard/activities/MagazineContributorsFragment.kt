/*
 * Builds a RecyclerView in code with a contributors adapter for the section, then requests the
 * contributors on an IO thread and appends them to the adapter on the main thread. The request is
 * bound to the list view, and a default ResultSubscriber consumes its result. The section id comes
 * only from the arguments that newInstance sets.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.bindToView
import app.groupjoin.ContributorsAdapter
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.ResultSubscriber

/**
 * The contributors of one magazine (GenericFragmentActivity type 16), as the server lists them
 * (v1/curator/magazineContributors), each row with its follow button.
 */
class MagazineContributorsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a host activity or a section id, no view is created.
        val activity = hostActivity ?: return null
        val sectionId = arguments?.getString(EXTRA_SECTION_ID) ?: return null
        val user = FlipboardManager.instance.currentUser
        // A section the user doesn't hold is built from the id alone, for the adapter.
        val section = user.findSection(sectionId) ?: Section(sectionId, null, null, "flipboard", null, false)
        val adapter = ContributorsAdapter(activity, "contributors", section)
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        FlipboardManager.instance.flapClient.client.getMagazineContributors(sectionId)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response -> adapter.appendContributors(response.contributors) }
            .bindToView(list)
            .subscribe(ResultSubscriber())
        return list
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"

        @JvmStatic
        fun newInstance(sectionId: String?): MagazineContributorsFragment = MagazineContributorsFragment().apply {
            // A null id is stored as it is, and onCreateView then returns no view.
            arguments = Bundle().apply { putString(EXTRA_SECTION_ID, sectionId) }
        }
    }
}
