/*
 * Adapts a follow-discovery list view into a section feed item. bind stores the section, casts the
 * item to its page form and passes it to the list view to show topics. When the item becomes
 * active, onPressedChanged logs a pagebox display and records the time in the section meta. bind
 * must run first, because section is lateinit and getItem stays null until then.
 */
package app.groupjoin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import feed.FeedItemView
import app.feed.item.FeedItemPage as FranchiseItem
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

class FollowDiscoveryItem(context: Context, parent: ViewGroup?) : SectionItemView, FeedItemView {

  private var validItem: FranchiseItem<FeedItem>? = null
  /**
   * onPressedChanged reads this only when getItem is non-null, and bind sets that after assigning
   * this field.
   */
  private lateinit var section: Section
  var callback: SectionViewUsageTracker? = null
  private val listView: FollowDiscoveryListView

  override fun getView(): View? {
    return listView
  }

  override fun getItem(): FeedItem? {
    return validItem?.item
  }

  /**
   * Position is ignored and always reported as not handled.
   */
  override fun setPosition(position: Int): Boolean {
    return false
  }

  override fun onPressedChanged(active: Boolean): Boolean {
    val item = getItem()
    if (item != null && active) {
      callback?.trackPageboxDisplayed(section, item, "pageboxList", "recommended_topics", item.itemInsertIndex)
      section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
    }
    // Passes the active state back unchanged.
    return active
  }

  override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
    this.section = section
    // The cast throws if toValidItem returns null or a value of another type.
    validItem = item.toValidItem() as FranchiseItem<FeedItem>
    validItem?.let { listView.showTopics(section, it) }
  }

  override fun isSticky(): Boolean {
    return false
  }

  init {
    // The parent only supplies layout params. The layout's root must be a FollowDiscoveryListView,
    // or the cast below throws.
    val view = LayoutInflater.from(context).inflate(R.layout.follow_discovery_list_item, parent, false)
    listView = view as FollowDiscoveryListView
  }
}

/** The wrapped feed item of a page, as this item reads it. */
private val <T> FranchiseItem<T>.item: T get() = legacyItem
