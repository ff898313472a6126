/*
 * Shows a growing list of commentary authors as rows, each with a name, a description, an avatar
 * and a follow button. The owner adds each fetched page through appendContributors. When the last
 * row is bound, the optional end-reached callback runs so the owner can fetch more. The tab string
 * picks the avatar placeholder color, and the parent section's remote id is attached to each
 * follow button.
 */
package app.groupjoin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.getColor
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.service.Section

class ContributorsAdapter(private val activity: FlipboardActivity, private val tabString: String, private val parentSection: Section) : RecyclerView.Adapter<ContributorsAdapter.ContributorViewHolder>() {

  /**
   * Runs every time the last row is bound, including rebinds while scrolling, so the owner must
   * tolerate repeated calls.
   */
  private var onEndReached: (() -> Unit)? = null
  /**
   * Replaced on each append instead of being mutated. It stays empty, with a count of 0, until the
   * first append.
   */
  private var contributors: List<Commentary> = emptyList()

  override fun getItemCount(): Int {
    return contributors.size
  }

  fun appendContributors(contributorList: List<Commentary>) {
    // Concatenation keeps earlier rows in order and does not drop duplicates: appending [a, b] to
    // [a] gives [a, a, b].
    this.contributors = this.contributors + contributorList
    // A full refresh, so every visible row is rebound, including the last one.
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
    return ContributorViewHolder(parent, parentSection)
  }

  override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
    // Only the exact string "experts" picks the expert placeholder color; any other tab string
    // gets the member color.
    val res = if (tabString == "experts") R.color.expert_placeholder else R.color.member_placeholder
    holder.bind(contributors[position], getColor(activity, res))

    // With 3 contributors, binding position 2 fires the callback. An empty list binds nothing, so
    // the callback never fires from here.
    if (position == contributors.size - 1) {
      onEndReached?.invoke()
    }
  }

  fun setOnEndReached(onEndReached: (() -> Unit)?) {
    this.onEndReached = onEndReached
  }

  class ContributorViewHolder(parent: ViewGroup, private val parentSection: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_expert_list_item, parent, false)) {
    private val titleTextView: TextView by bindView(R.id.contributor_title)
    private val subtitleTextView: TextView by bindView(R.id.contributor_subtitle)
    private val avatarImageView: FLMediaView by bindView(R.id.avatar)
    private val followButton: FollowButton by bindView(R.id.contributor_follow_button)
    private val imageWidth by bindDimen(R.dimen.contributor_image_width)
    private val imageHeight by bindDimen(R.dimen.contributor_image_height)

    fun bind(commentary: Commentary, placeholderColor: Int) {
      titleTextView.text = commentary.authorDisplayName
      subtitleTextView.text = commentary.authorDescription

      val avatarImage = commentary.authorImage
      // A missing author image leaves the URL null, and that null is still passed to loadImage
      // along with the placeholder color.
      val avatarUrl = avatarImage?.getBestFitUrl(imageWidth, imageWidth)
      FeedItemUtils.loadImage(itemView.context, null, avatarUrl, avatarImageView, imageWidth, imageHeight, placeholderColor)

      val sectionLink = commentary.findAuthorSectionLink()
      // Without an author section link, the follow button is hidden and the row click listener is
      // cleared, since holders are recycled.
      if (sectionLink != null) {
        followButton.visibility = View.VISIBLE
        followButton.from = "group_member_list"
        // One Section built from the link is shared by the follow button and the row click.
        val section = Section(sectionLink)
        followButton.section = section
        // The follow is tagged with the group section's remote id.
        followButton.feedId = parentSection.remoteId
        itemView.setOnClickListener { onMemberClicked(section, it) }
      } else {
        followButton.visibility = View.GONE
        itemView.setOnClickListener(null)
        itemView.isClickable = false
      }
    }

    private fun onMemberClicked(section: Section, view: View) {
      SectionLauncher.fromSection(section).launch(itemView.context, "group_member_list")
    }
  }
}
