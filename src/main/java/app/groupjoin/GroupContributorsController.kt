/*
 * Builds the group contributors screen. It inflates the view and shows the title, and it turns
 * sidebar group metrics into a member-count description. It also pages two lists 50 at a time into
 * a tabbed pager: members through getCommunityMembers and experts through getExpertMembers. Each
 * list has its own page key and its own AtomicBoolean, so at most one request per list runs at a
 * time. The flag is cleared in doFinally, and a bottom-reached callback fetches again only while
 * the last response returned a key.
 */
package app.groupjoin

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.R
import app.util.bindTo
import rx.ResultSubscriber
import app.util.StringFormatter
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsController(private val activity: FlipboardActivity, private val section: Section) {

  /**
   * Inflated with no parent; the owner attaches contentView.
   */
  val contentView: View = LayoutInflater.from(activity).inflate(R.layout.group_contributors_view, null)

  private val titleView = contentView.findViewById<TextView>(R.id.group_contributors_title)
  private val descriptionView = contentView.findViewById<TextView>(R.id.description)
  private val tabLayout = contentView.findViewById<TabLayout>(R.id.member_tabs)
  private val viewPager = contentView.findViewById<GroupMemberViewPager>(R.id.view_pager)
  private val pagerAdapter = CommunityPagerAdapter(activity, section)
  /**
   * Null before the first response and after a response with no key. A null key requests the first
   * page.
   */
  private var nextPageKey: String? = null
  private var previousPageKey: String? = null
  /**
   * Gates member requests: compareAndSet in loadNextPage rejects a call while one is in flight.
   */
  private val isNextLoading = AtomicBoolean(false)
  private val isPreviousLoading = AtomicBoolean(false)

  init {
    // Start disabling swipe if we are in tablets
    viewPager.disableSwipe = FlipboardManager.instance.isTablet

    titleView.text = section.displayTitle

    // Filtering runs on the computation scheduler, and the description is written on the main
    // thread for every emission.
    val sidebarGroups = section.sidebarGroupsObservable.observeOnComputation().map(::filterSidebarGroups)
    sidebarGroups.observeOnMainThread().doOnNext { showContributorCounts(it) }.subscribe()

    viewPager.adapter = pagerAdapter
    tabLayout.setupWithViewPager(viewPager)

    // Without a join target, no list is loaded and neither bottom-reached callback is set.
    section.meta.joinTarget?.let { joinTarget ->
      loadNextPage(joinTarget, nextPageKey)
      loadPreviousPage(joinTarget, previousPageKey)
      pagerAdapter.setOnMembersBottomReached {
        // A null key, whether the first page has not arrived yet or the last page had no key,
        // makes this a no-op.
        if (nextPageKey != null) {
          loadNextPage(joinTarget, nextPageKey)
        }
      }

      pagerAdapter.setOnExpertsBottomReached {
        if (previousPageKey != null) {
          loadPreviousPage(joinTarget, previousPageKey)
        }
      }
    }
  }

  /**
   * Keeps groups whose usageType is "magazines" that have at least one "sidebar" render hint and
   * non-null items.
   */
  private fun filterSidebarGroups(list: List<SidebarGroup>) = list.filter {
    it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null
  }

  private fun showContributorCounts(sidebarGroups: List<SidebarGroup>) {
    var contributorCount = 0
    // Takes the first group that has metrics, then that group's first "contributors" metric. The
    // count stays 0 if either is missing.
    val group = sidebarGroups.firstOrNull { it.metrics != null }
    val contributorMetric = group?.metrics?.firstOrNull { it.type == "contributors" }
    contributorMetric?.let { metric ->
      contributorCount = metric.raw
    }

    var descriptionText = ""
    // With a count of 12, the text is the formatted member count, then the delimiter, then the
    // author description. With 0, it is the author description alone.
    if (contributorCount > 0) {
      val authorDescription = StringFormatter.format(activity.resources.getString(R.string.description_num_members), contributorCount)
      val delim = activity.resources.getString(R.string.number_group_delim)
      descriptionText += "$authorDescription$delim"
    }
    descriptionText += section.meta.authorDescription
    descriptionView.text = descriptionText
  }

  private fun loadPreviousPage(joinTarget: String, pageKey: String?) {
    if (isPreviousLoading.compareAndSet(false, true)) {
      FlipboardManager.instance.flapClient.client
          .getExpertMembers(joinTarget, 50, pageKey)
          .subscribeOnIo()
          .bindTo(contentView)
          .observeOnMainThread()
          .doOnNext { onPreviousPageLoaded(it) }
          .doFinally { clearPreviousLoading() }
          .subscribe(ResultSubscriber())
    }
  }

  private fun onPreviousPageLoaded(response: ContributorsResponse) {
    val contributors = response.contributors
    // The new key replaces the old one, so the next expert fetch continues from this page.
    pagerAdapter.setExperts(contributors)
    this.previousPageKey = response.pageKey
  }

  private fun clearPreviousLoading() {
    isPreviousLoading.set(false)
  }

  private fun loadNextPage(joinTarget: String, pageKey: String?) {
    if (isNextLoading.compareAndSet(false, true)) {
      FlipboardManager.instance.flapClient.client
          .getCommunityMembers(joinTarget, 50, pageKey)
          .subscribeOnIo()
          .bindTo(contentView)
          .observeOnMainThread()
          .doOnNext { onNextPageLoaded(it) }
          .doFinally { clearNextLoading() }
          .subscribe(ResultSubscriber())
    }
  }

  private fun onNextPageLoaded(response: ContributorsResponse) {
    val contributors = response.contributors
    pagerAdapter.setMembers(contributors)
    // A response without a key stops further member loads.
    this.nextPageKey = response.pageKey
  }

  private fun clearNextLoading() {
    isNextLoading.set(false)
  }
}
