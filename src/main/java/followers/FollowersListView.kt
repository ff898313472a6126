/*
 * Builds the followers list screen for one user. It inflates the layout, connects a
 * FollowersAdapter to the RecyclerView, and switches between the list and an empty state panel.
 * Construction starts the follower count request and adds the loading footer. When the adapter
 * binds that footer it calls loadFollowers, which fetches one page on an IO thread and handles the
 * result on the main thread. pageKey carries the paging position between those calls. Each result
 * or error ends in applyEmptyState, which picks the panel from what the adapter holds, and the
 * empty state button sends a share intent through SocialHelper.
 */
package followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.SocialHelper
import rx.ResultSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionLauncher
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager

class FollowersListView(
        private val context: Context,
        private val userId: String,
        userFullName: String?
) {
    private var pageKey: String? = null // null fetches from the start
    /**
     * Inflated without a parent, so the host must attach it; the lookups below find children
     * inside it.
     */
    val contentView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer = contentView.findViewById<View>(R.id.followers_list_empty_state_container)
    private val emptyStateIcon = contentView.findViewById<ImageView>(R.id.followers_list_empty_state_icon)
    private val emptyStateTitle = contentView.findViewById<TextView>(R.id.followers_list_empty_state_title)
    private val emptyStateDescription = contentView.findViewById<TextView>(R.id.followers_list_empty_state_description)
    private val emptyStateButton = contentView.findViewById<TextView>(R.id.followers_list_empty_state_button)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.followers_list_recyclerview)
    /**
     * Share title and subtitle strings, loaded lazily and used only by the empty state button.
     */
    private val title = ViewBindings.lazyString(context, R.string.followers_list_share_title)
    private val subtitle = ViewBindings.lazyString(context, R.string.followers_list_share_subtitle)
    private val adapter = FollowersAdapter()
    /**
     * Set once at construction by comparing the signed-in user's uid with userId. It selects the
     * self wording in the adapter and the invite empty state.
     */
    private val isCurrentUser: Boolean

    /**
     * The public property already creates a JVM getter named getContentView, so this function gets
     * a different JVM name to avoid a clash.
     */
    @JvmName("contentViewValue")
    fun getContentView() = contentView

    init {
        emptyStateButton.setOnClickListener { onButtonClick(it) }
        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@FollowersListView.context, RecyclerView.VERTICAL, false)
            adapter = this@FollowersListView.adapter
        }
        isCurrentUser = FlipboardManager.instance.currentUser.uid == userId
        adapter.isCurrentUser = isCurrentUser
        adapter.displayName = userFullName
        // Tapping a user opens that user's section and passes followers_list as the referrer.
        adapter.onUserClick = { sectionLink ->
            SectionLauncher.fromFeedLinkWithReferrer(sectionLink)
                    .open(context, "followers_list")
        }
        // The adapter calls this each time it binds the loading footer.
        adapter.loadMoreCallback = this::loadFollowers

        // Built from userId. FollowerCountCallback accepts a result only when its first item has
        // exactly this id.
        var sectionIdentifier = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentary(listOf(sectionIdentifier), FollowerCountCallback(sectionIdentifier, this))

        // Adding only the footer starts the first page load, with pageKey still null, once the
        // RecyclerView binds it.
        adapter.appendItems(emptyList(), true)
    }

    private fun onButtonClick(view: View) {
        SocialHelper.sendShareIntent(context, title.value, subtitle.value, null)
    }

    /**
     * Requests the page after pageKey on an IO scheduler and handles the result on the main
     * thread, where the adapter and views can be changed.
     */
    private fun loadFollowers() {
        FlipboardManager.instance.flapClient.client
                .getFollowers(userId, pageKey)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object: ResultSubscriber<UserListResult>() {
                    override fun onResult(result: UserListResult) {
                        val items = result.items
                        // A missing or empty page changes nothing: the footer stays, and if it is
                        // the only row, applyEmptyState shows the empty panel.
                        if (items != null && !items.isEmpty()) {
                            pageKey = result.pageKey
                            // A page key means more pages follow; after the last page the follower count row is appended
                            if (pageKey != null) {
                                adapter.appendItems(items, true)
                            } else {
                                // A synthetic row whose subhead makes the adapter render it as the
                                // follower count line at the end of the list.
                                val followerCountFeedSectionLink = FeedSectionLink()
                                followerCountFeedSectionLink.subhead = "magazineFollowerCount"
                                adapter.appendItems(items + followerCountFeedSectionLink, false)
                            }
                        }
                        applyEmptyState(false)
                    }

                    override fun onError(e: Throwable) {
                        // On failure the list stays as it is; the error panel appears only when
                        // the adapter holds nothing but the footer.
                        applyEmptyState(true)
                    }
                })
    }

    private fun applyEmptyState(hasError: Boolean) {
        if (adapter.isEmptyState) {
            // show empty state
            if (hasError) {
                emptyStateIcon.setImageResource(R.drawable.social_people)
                emptyStateTitle.setText(
                        if (FlipboardManager.instance.networkManager.isOffline()) {
                            R.string.followers_list_load_error_network
                        } else {
                            R.string.followers_list_load_error_general
                        }
                )
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else if (isCurrentUser) {
                emptyStateIcon.setImageResource(R.drawable.video_camera)
                emptyStateTitle.setText(R.string.followers_list_empty_state_invite_title)
                emptyStateDescription.visibility = View.VISIBLE
                emptyStateButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(R.drawable.video_camera)
                emptyStateTitle.setText(R.string.followers_list_empty_state_no_followers_title)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            }
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    // Follower count: the section's subscribers minus the author's own followers
    private class FollowerCountCallback(private val sectionIdentifier: String, private val listView: FollowersListView) : (CommentaryResult<FeedItem>) -> Unit {
        /**
         * Uses only the first returned item, and only if its id matches the requested identifier.
         * For example, 120 subscribers and 20 author followers give a count of 100.
         */
        override fun invoke(result: CommentaryResult<FeedItem>) {
            val items = result.items
            if (!items.isEmpty()) {
                val feedItem = items[0]
                if (sectionIdentifier == feedItem.id) {
                    // Sets the field only; the count row shows the value when it is bound.
                    listView.adapter.followerCount = feedItem.subscribersCount - feedItem.authorFollowerCount
                }
            }
        }

    }
}
