/*
 * Lays out one suggested-section row: a title with a bold hash mark, a follower-count subtitle,
 * and a follow button on the right. onMeasure measures the button first and gives the text the
 * width that is left; the height is the taller of the stacked text and the button, plus padding.
 * onLayout stacks title and subtitle at the top left and pins the button to the top right. bind
 * wires the follow button and the row click only when the current user's findSection returns a
 * section for the item's slug.
 */
package app.groupjoin

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.R
import app.feed.prefixWithBoldHashmark
import app.util.StringFormatter
import app.util.setTextOrHide
import app.feed.item.SectionFeedItem
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class SectionLinkView(context: Context) : MarginViewGroup(context) {
  private val titleView: TextView by bindView(R.id.title)
  private val subtitleView: TextView by bindView(R.id.subtitle)
  private val followButton: FollowButton by bindView(R.id.follow_button)

  /**
   * Called with this view when the follow button is clicked.
   */
  var onFollow: ((SectionLinkView) -> Unit)? = null
  /**
   * The last item passed to bind, kept so hosts can read it, for example from onFollow.
   */
  var item: SectionFeedItem<FeedItem>? = null

  init {
    // Attaches the inflated children to this view so the bindView lookups can find them.
    LayoutInflater.from(getContext()).inflate(R.layout.follow_discovery_section_link, this)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val paddingLeft = paddingLeft
    val paddingRight = paddingRight
    val paddingTop = paddingTop
    val paddingBottom = paddingBottom

    val leftMost = paddingLeft
    val rightMost = right - left - paddingRight

    val topMost = paddingTop
    val bottomMost = bottom - top - paddingBottom

    var titleTop = topMost
    // The returned offset moves the subtitle's top below the title.
    titleTop += topAlignWithNoCollapse(titleView, titleTop, leftMost, rightMost, Gravity.LEFT)
    topAlignWithNoCollapse(subtitleView, titleTop, leftMost, rightMost, Gravity.LEFT)

    rightAlignWithNoCollapse(followButton, rightMost, topMost, bottomMost, Gravity.TOP)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Measure the follow button first.  It determines the effective width of the layout.
    measureChildSimple(followButton, widthMeasureSpec, heightMeasureSpec)

    // Account for the follow button when measuring the other views.
    val remainingWidth = MarginViewGroup.helper.getOuterWidth(followButton)

    // The button's outer width is passed as width already used, so the text gets the parent width
    // minus the button.
    measureChildWithMargins(titleView, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0)
    measureChildWithMargins(subtitleView, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0)

    // Wrap this view to the content by height because we know the exact height of children.
    val h = paddingTop + paddingBottom + Math.max(
        MarginViewGroup.helper.getOuterHeight(titleView) + MarginViewGroup.helper.getOuterHeight(subtitleView),
        MarginViewGroup.helper.getOuterHeight(followButton))

    // We expect to match the width of our container and the item is universal, so we will
    // shortcut some width measurement procedures.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
  }

  fun bind(sectionLinkItem: SectionFeedItem<FeedItem>, section: Section?) {
    item = sectionLinkItem

    // A null result skips all follow and click wiring below.
    val suggestedSection = FlipboardManager.instance.currentUser.findSection(sectionLinkItem.sectionSlug)
    titleView.text = sectionLinkItem.title.prefixWithBoldHashmark()

    val followerCount = sectionLinkItem.followers
    val subtitle: String? = when {
      // Null or 0 followers gives no subtitle, 1 gives the singular string, and larger counts are
      // abbreviated into the plural string.
      followerCount == null || followerCount == 0 -> null
      followerCount == 1 -> context.getString(R.string.follower_singular)
      else -> StringFormatter.format(context.getString(R.string.followers, FeedItemUtils.abbreviateNumber(followerCount.toLong())))
    }
    subtitleView.setTextOrHide(subtitle)

    if (suggestedSection != null) {
      followButton.from = "follow_discovery"
      followButton.section = suggestedSection
      if (section != null) {
        // The feed id is set only when a parent section is given and it has a remote id.
        section.remoteId?.let { followButton.feedId = it }
      }
      // Follow clicks are reported to the host through onFollow.
      followButton.setOnClickListener(::onFollowClicked)

      setOnClickListener { onSuggestedSectionClicked(suggestedSection, it) }
    }
  }

  private fun onFollowClicked(view: View) {
    onFollow?.invoke(this)
  }

  private fun onSuggestedSectionClicked(section: Section, view: View) {
    // The launch is tagged with the source "follow_discovery", the same as the follow button.
    SectionLauncher.fromSection(section).launch(context, "follow_discovery")
  }
}
