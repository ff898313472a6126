/*
 * Feeds a RecyclerView with a paged list of follower rows plus two marker rows: a loading footer
 * and a follower count summary. Every row is a FeedSectionLink, and its subhead text picks the
 * view type, so the marker rows sit in the same list as real users. Callers add pages through
 * appendItems, which takes the footer out and puts it back at the end. Binding the footer fires
 * loadMoreCallback so the owner fetches the next page. The count row reads followerCount,
 * displayName and isCurrentUser when it is bound, and user rows report taps through onUserClick.
 */
package followers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import kj.ImageLoader
import app.util.StringFormatter
import app.util.setTextOrHide
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewBindings
import flipboard.model.FeedSectionLink

class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A single footer instance shared by all pages; appendItems finds it by comparing the last row
     * against this object, and isEmptyState checks identity with it.
     */
    private val loadingRow = FeedSectionLink()
    private val items = mutableListOf<FeedSectionLink>()
    var followerCount = 0
    var displayName: String? = "user"
    var isCurrentUser = true
    var onUserClick: ((FeedSectionLink) -> Unit)? = null
    var loadMoreCallback: (() -> Unit)? = null

    init {
        // getItemViewType maps this subhead value to type 0, so this row renders as the loading
        // footer.
        loadingRow.subhead = "loadingRow"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * View types are 0 for the loading footer, 1 for the follower count row (a synthetic link
     * whose subhead the owner sets) and 2 for any other link, shown as a user. onCreateViewHolder
     * and onBindViewHolder rely on these same numbers.
     */
    override fun getItemViewType(position: Int) = when(items[position].subhead) {
        "loadingRow" -> 0
        "magazineFollowerCount" -> 1
        else -> 2
    }

    /**
     * Keeps the footer last. For example, with [A, B, footer], appending [C, D] with
     * showLoadingRow true removes index 2, inserts C and D at 2, then adds the footer at 4. Each
     * change gets its own notify call, so only the touched rows change on screen.
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, showLoadingRow: Boolean) {
        // If we have a loading footer let's remove it
        if (items.isNotEmpty() && items.last() == loadingRow) {
            val position = items.lastIndex
            items.removeAt(position)
            notifyItemRemoved(position)
        }
        // An empty page skips the insert, so no zero-length range is reported.
        if (listToAppend.isNotEmpty()) {
            val insertionPoint = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(insertionPoint, listToAppend.size)
        }
        if (showLoadingRow) {
            items.add(loadingRow)
            notifyItemInserted(items.lastIndex)
        }
    }

    /**
     * True when there are no rows, or when the footer is the only row. That is the case before the
     * first page arrives or after an empty page.
     */
    val isEmptyState: Boolean
        get() = itemCount == 0 || itemCount == 1 && items[0] === loadingRow

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            // The footer is bound when it scrolls into view, and that is what asks the owner for
            // the next page. It fires again each time the footer is bound again.
            0 -> (holder as LoadingViewHolder).triggerLoadMore()
            // Reads the adapter fields at bind time, so a value set later shows only when this row
            // is bound again.
            1 -> (holder as FollowerCountViewHolder).bindFollowerCount(displayName, isCurrentUser, followerCount)
            2 -> (holder as UserViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            0 -> LoadingViewHolder(parent)
            1 -> FollowerCountViewHolder(parent)
            else -> UserViewHolder(parent)
        }
    }

    private inner class LoadingViewHolder constructor(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)) {
        fun triggerLoadMore() {
            loadMoreCallback?.invoke()
        }
    }

    private inner class FollowerCountViewHolder constructor(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_followers_count, parent, false)) {
        private val followersCountTextView: TextView by ViewBindings.bindView(this, R.id.followers_count_text)
        /**
         * Four labels resolved lazily from the item view's resources. The self variants are for a
         * user viewing their own list; the other two include the viewed user's name.
         */
        private val selfSingularLabel = ViewBindings.lazyViewString(itemView, R.string.followers_list_count_self_single)
        private val selfPluralLabel = ViewBindings.lazyViewString(itemView, R.string.followers_list_count_self_plural)
        private val singularLabel = ViewBindings.lazyViewString(itemView, R.string.followers_list_count_single)
        private val pluralLabel = ViewBindings.lazyViewString(itemView, R.string.followers_list_count_plural)

        fun bindFollowerCount(displayName: String?, isCurrentUser: Boolean, numFollowers: Int) {
            // For example, the current user with 1 follower gets the self singular label as is,
            // and with 5 followers gets the self plural label formatted with 5. Another user with
            // a null name and 5 followers gets the plural label formatted with 5 and "user".
            followersCountTextView.text = if(isCurrentUser) {
                if(numFollowers == 1) {
                    selfSingularLabel.value
                } else {
                    StringFormatter.format(selfPluralLabel.value, numFollowers)
                }
            } else {
                var name = displayName ?: "user"
                if(numFollowers == 1) {
                    StringFormatter.format(singularLabel.value, name)
                } else {
                    StringFormatter.format(pluralLabel.value, numFollowers, name)
                }
            }
        }
    }

    private inner class UserViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_followers_user, parent, false)) {

        private val titleTextView: UsernameTextView by ViewBindings.bindView(this, R.id.followers_user_title)
        private val descriptionTextView: TextView by ViewBindings.bindView(this, R.id.followers_user_description)
        private val avatarImageView: ImageView by ViewBindings.bindView(this, R.id.followers_user_avatar)
        /**
         * The link last bound to this holder; holders are reused across positions, so the click
         * handler reads this field instead of an adapter position.
         */
        private var sectionLink: FeedSectionLink? = null

        init {
            itemView.setOnClickListener(this::onItemClick)
        }

        private fun onItemClick(view: View?) {
            // Does nothing before the first bind or when no click handler is set.
            sectionLink?.let { sectionLink -> onUserClick?.invoke(sectionLink) }
        }

        fun bind(sectionLink: FeedSectionLink) {
            this.sectionLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            descriptionTextView.setTextOrHide(sectionLink.description)
            // Shows the placeholder drawable until the avatar image loads.
            ImageLoader.newRequestBuilder(avatarImageView.context).withDefaultBorder().placeholderRes(R.drawable.topic_default).fromImage(sectionLink.image).into(avatarImageView)
        }
    }
}
