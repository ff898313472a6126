/*
 * Shows the server's list of blocked users and lets each row be switched between blocked and
 * unblocked, then unblocks the unchecked users when the activity finishes. onCreate builds the
 * adapter first and then requests the blocked list off the main thread. The reply is turned into
 * items that all start checked and is handed to the adapter on the main thread. Each row's button
 * flips its item's flag in place, so the adapter's current list holds every choice. On finishing,
 * onPause reads that list and sends one unblock request for all unchecked users. A callback from
 * the adapter shows the empty view whenever the list is empty.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.util.ColorHelper
import app.util.getDrawable
import app.util.getThemeData
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.DialogHelper as LoginUi
import flipboard.gui.PopoverWindow
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import rx.ResultSubscriber
import rx.ViewDetachTransformer
import app.feed.replaceCharWithDrawable
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class ManageBlockedUsersActivity : BaseActivity() {

    /**
     * Pairs a blocked user link with its on-screen choice: checked means the user stays blocked.
     * The row button flips the flag on this same object, and no new list is submitted.
     */
    private inner class BlockedUserItem(
        val user: FeedSectionLink,
        var checked: Boolean = true
    )

    private inner class BlockedUserViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(IdRes.mute_list_item_name)
        val muteButton: Button = root.findViewById(IdRes.mute_list_item_mute)

        /**
         * The button's selected state is the inverse of the flag: a checked row shows the
         * "blocked" text unselected, and an unchecked row shows the "block" text selected.
         */
        fun updateMuteState(checked: Boolean) {
            muteButton.isSelected = !checked
            if (checked) {
                muteButton.setText(StringRes.blocked_button_text)
            } else {
                muteButton.setText(StringRes.block_button_text)
            }
        }
    }

    private inner class BlockedUserAdapter(
        private val onListUpdated: (Boolean) -> Unit
    ) : ListAdapter<BlockedUserItem, BlockedUserViewHolder>(object :
        DiffUtil.ItemCallback<BlockedUserItem>() {
        /**
         * Rows match by user link equality, and their contents match by the checked flag alone, so
         * a title change by itself does not count as changed content.
         */
        override fun areItemsTheSame(
            oldItem: BlockedUserItem,
            newItem: BlockedUserItem
        ) = oldItem.user == newItem.user

        override fun areContentsTheSame(
            oldItem: BlockedUserItem,
            newItem: BlockedUserItem
        ) = oldItem.checked == newItem.checked
    }) {
        // Runs after each submitted list is committed and reports whether it is empty, which lets
        // the activity switch its empty view.
        override fun onCurrentListChanged(
            previousList: MutableList<BlockedUserItem>,
            currentList: MutableList<BlockedUserItem>
        ) {
            super.onCurrentListChanged(previousList, currentList)
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BlockedUserViewHolder =
            BlockedUserViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(LayoutRes.mute_list_row, parent, false)
            )

        override fun onBindViewHolder(
            holder: BlockedUserViewHolder,
            position: Int
        ) {
            val item = getItem(position)
            holder.nameView.text = item.user.title
            holder.updateMuteState(item.checked)
            // The listener captures this exact item, and each bind replaces it, so a recycled
            // holder never toggles the item it showed before.
            holder.muteButton.setOnClickListener {
                item.checked = !item.checked
                holder.updateMuteState(item.checked)
            }
        }

    }

    /**
     * Assigned in onCreate before the request starts, and read again by saveBlockedUserChanges
     * when the activity finishes.
     */
    private lateinit var blockAdapter: BlockedUserAdapter

    override fun getScreenName(): String = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_manage_blocked_users)
        toolbar.title = getText(StringRes.blocked_users_title)

        // Must come after setContentView because it looks up views. It stays hidden until a result
        // or an error decides it.
        val emptyView = createEmptyView()
        emptyView.visibility = View.GONE

        // The progress dialog stays up until the reply or the error handler dismisses it.
        createProgressBuilder().show()

        blockAdapter = BlockedUserAdapter(onListUpdated = {
            emptyView.visibility = if (it) View.VISIBLE else View.GONE
        })
        findViewById<RecyclerView>(IdRes.blocked_users_list).adapter = blockAdapter
        // The request is tied to this view's lifetime and runs on the IO scheduler, and its
        // results reach the adapter and views on the main thread.
        FlipboardManager.instance.flapClient
            .client
            .blockedUsers("flipboard")
            .compose(ViewDetachTransformer.from(this))
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext {
                // Every returned user starts checked, since each one is currently blocked.
                val blockedAuthors = it.items.map { blockedAuthor ->
                    BlockedUserItem(blockedAuthor)
                }
                blockAdapter.submitList(blockedAuthors)
                dismissProgressDialog()
            }
            .doOnError {
                dismissProgressDialog()
                // A failed load shows the same empty view as an empty list.
                emptyView.visibility = View.VISIBLE
            }
            .subscribe(ResultSubscriber())
    }

    override fun onPause() {
        super.onPause()
        // Saving only when finishing keeps a pause for another screen from sending unblock
        // requests.
        if (isFinishing) {
            saveBlockedUserChanges()
        }
    }

    // Users left unchecked are unblocked when the screen closes.
    private fun saveBlockedUserChanges() {
        // Holds the same objects the rows toggled. For example, with three users and one tapped
        // once, one id is sent.
        val items = blockAdapter.currentList
        val userIdsToUnblock = items
            .filterNot { it.checked }
            .map {
                it.user.userID
            }
        // When nothing was unchecked, no request is made.
        if (userIdsToUnblock.isNotEmpty()) {
            FlipboardManager.instance.flapClient
                .client
                .unblockUsers(userIdsToUnblock, "flipboard")
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnError {
                    LoginUi.showError(this, getString(StringRes.unblock_users_error))
                }
                .subscribe(ResultSubscriber())
        }
    }

    /**
     * Fills in the empty state's title, message and help action, then returns the root view that
     * onCreate shows and hides.
     */
    private fun createEmptyView(): View {
        findViewById<TextView>(IdRes.mute_list_empty_title).setText(StringRes.block_list_empty_title)
        val menuDots = ColorHelper.tint(
            getDrawable(this, DrawableRes.menu_dots)!!,
            getThemeData(this, ColorRes.icon_tint)
        )
        // The '⋮' character in the message is replaced by the menu-dots drawable, tinted with the
        // theme's icon colour.
        replaceCharWithDrawable(
            findViewById(IdRes.mute_list_empty_message),
            this.getString(StringRes.block_list_empty_message),
            menuDots,
            '⋮'
        )

        // Tapping help opens a vertical popover without an arrow, anchored to the tapped view,
        // which closes on any touch.
        findViewById<View>(IdRes.mute_list_empty_help).setOnClickListener { anchor ->
            val popover =
                PopoverWindow(
                    context = this,
                    anchor = anchor,
                    orientation = PopoverWindow.Orientation.VERTICAL,
                    textId = StringRes.block_list_empty_popover,
                    showArrow = false
                ).also {
                    it.setDismissOnTouch(true)
                }
            popover.show()
        }

        return findViewById(IdRes.mute_list_empty_root)
    }

}
