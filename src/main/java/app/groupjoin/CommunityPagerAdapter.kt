/*
 * Serves a two-page pager of contributor lists for a section: page 0 shows the "members" list and
 * page 1 the "experts" list. Each page is a vertical RecyclerView built once with its own
 * ContributorsAdapter. The pager adds and removes those same two views as pages come and go. The
 * set and bottom-reached methods pass data and callbacks straight to the matching adapter, so
 * callers can feed either list whether or not its page is showing.
 */
package app.groupjoin

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.feed.getActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section
import app.R.string as StringRes

class CommunityPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {
    private val membersAdapter = ContributorsAdapter(activity, "members", section)
    private val expertsAdapter = ContributorsAdapter(activity, "experts", section)

    /**
     * Built once and reused: instantiateItem hands back this same instance every time, so the list
     * keeps its adapter and contents when its page is removed and added again.
     */
    private val membersList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        adapter = membersAdapter
    }

    private val expertsList = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        adapter = expertsAdapter
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount() = 2

    /**
     * Pages are keyed by the view itself, because instantiateItem returns the page's view as its
     * key object.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun getPageTitle(position: Int) = when (position) {
        0 -> activity.resources.getString(StringRes.community_group_all_members)
        else -> activity.resources.getString(StringRes.community_group_experts)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Any position other than 0 maps to the experts list; with getCount fixed at 2, that is
        // only position 1.
        val views = when (position) {
            0 -> membersList
            else -> expertsList
        }
        container.addView(views)
        return views
    }

    fun setExperts(experts: List<Commentary>) = expertsAdapter.appendContributors(experts)
    fun setMembers(members: List<Commentary>) = membersAdapter.appendContributors(members)
    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) = expertsAdapter.setOnEndReached(onExpertsBottomReached)
    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) = membersAdapter.setOnEndReached(onMembersBottomReached)

    companion object
}
