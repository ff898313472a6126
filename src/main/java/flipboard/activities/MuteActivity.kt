/*
 * Lists the muted source domains and muted authors from the user's state, lets each be switched
 * between muted and unmuted, and unmutes the unchecked ones when the activity finishes. onCreate
 * stores the state before building the adapter, because the adapter's init block reads that field
 * to create its items. Domains come first in the list and authors after them. The adapter also
 * keeps a separate list for each kind, and onPause reads those lists on finishing to call the
 * matching unmute method. A callback from the adapter toggles the empty view. finish() sets
 * RESULT_OK only once the adapter exists.
 */
package flipboard.activities

import android.app.Activity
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
import flipboard.gui.PopoverWindow
import flipboard.model.UserState
import app.feed.replaceCharWithDrawable
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class MuteActivity : BaseActivity() {

    /**
     * Read by the adapter's init block, so it must be assigned before MuteAdapter is constructed.
     * The lateinit throws if it is read earlier.
     */
    private lateinit var state: UserState.State

    /**
     * checked means the entry stays muted. name is the row label and also its identity for
     * diffing.
     */
    private abstract inner class MuteItem(
        val name: String,
        var checked: Boolean = true
    )

    private inner class MutedDomainItem(name: String) : MuteItem(name)
    /**
     * Uses the display name, then the username, then an empty string when both are null.
     */
    private inner class MutedAuthorItem(val author: UserState.MutedAuthor) :
        MuteItem(author.authorDisplayName ?: author.authorUsername ?: "")

    private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(IdRes.mute_list_item_name)
        val muteButton: Button = root.findViewById(IdRes.mute_list_item_mute)

        /**
         * A checked row shows the "muted" text unselected, and an unchecked row shows the "mute"
         * text selected.
         */
        fun updateMuteState(checked: Boolean) {
            muteButton.isSelected = !checked
            if (checked) {
                muteButton.setText(StringRes.muted_button_text)
            } else {
                muteButton.setText(StringRes.mute_button_text)
            }
        }
    }

    private inner class MuteAdapter(
        private val onListUpdated: (Boolean) -> Unit
    ) : ListAdapter<MuteItem, MuteViewHolder>(object : DiffUtil.ItemCallback<MuteItem>() {
        /**
         * Identity is the name only, whatever the subclass of the item.
         */
        override fun areItemsTheSame(
            oldItem: MuteItem,
            newItem: MuteItem
        ) = oldItem.name == newItem.name

        override fun areContentsTheSame(
            oldItem: MuteItem,
            newItem: MuteItem
        ) = oldItem.checked == newItem.checked

    }) {

        // These hold the same objects as the submitted list, so the toggles made in rows are
        // visible here when the changes are saved.
        val authorItems: MutableList<MutedAuthorItem> = mutableListOf()
        val domainItems: MutableList<MutedDomainItem> = mutableListOf()

        // A null data object or a null list leaves that kind empty. For example, 2 domains and 1
        // author give a list of 3 with both domains first.
        init {
            state.data?.mutedSourceDomains?.let { list ->
                domainItems.addAll(list.map { MutedDomainItem(it) })

            }
            state.data?.mutedAuthors?.let { list ->
                authorItems.addAll(list.map { MutedAuthorItem(it) })

            }

            // The list is submitted during construction, before the adapter is set on the
            // RecyclerView.
            submitList(domainItems + authorItems)
        }

        override fun onCurrentListChanged(
            previousList: MutableList<MuteItem>,
            currentList: MutableList<MuteItem>
        ) {
            super.onCurrentListChanged(previousList, currentList)
            // Reports whether the committed list is empty, so the activity can show or hide its
            // empty view.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MuteViewHolder =
            MuteViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(LayoutRes.mute_list_row, parent, false)
            )

        override fun onBindViewHolder(
            holder: MuteViewHolder,
            position: Int
        ) {
            // Each branch's listener captures its own item, and rebinding replaces it. A MuteItem
            // of any other subtype gets no text or listener.
            when (val item = getItem(position)) {
                is MutedAuthorItem -> {
                    holder.nameView.text = item.name
                    holder.updateMuteState(item.checked)
                    holder.muteButton.setOnClickListener {
                        item.checked = !item.checked
                        holder.updateMuteState(item.checked)
                    }
                }
                is MutedDomainItem -> {
                    holder.nameView.text = item.name
                    holder.updateMuteState(item.checked)
                    holder.muteButton.setOnClickListener {
                        item.checked = !item.checked
                        holder.updateMuteState(item.checked)
                    }
                }
            }
        }

    }

    private lateinit var muteAdapter: MuteAdapter

    override fun getScreenName(): String = "mute"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing after super.onCreate, setup is skipped and
        // muteAdapter stays uninitialized. finish() checks for that case.
        if (isFinishing) {
            return
        }

        // Must be set before MuteAdapter is created below.
        state = mgr.user.stateCopy.state
        setContentView(LayoutRes.activity_mute)
        toolbar.title = getText(StringRes.muted_items_title)

        // Needs the content view that was just set, and stays hidden until the adapter reports an
        // empty list.
        val emptyView = createEmptyView()
        emptyView.visibility = View.GONE

        val rv = findViewById<RecyclerView>(IdRes.mute_list)
        muteAdapter = MuteAdapter(onListUpdated = {
            emptyView.visibility = if (it) View.VISIBLE else View.GONE
        })
        rv.adapter = muteAdapter
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            saveMuteChanges()
        }
    }

    override fun finish() {
        // The result has to be in place before finish() hands it to the caller.
        if (::muteAdapter.isInitialized) {
            // Only set once onCreate got past setup and built the adapter.
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }

    // Authors and domains left unchecked are unmuted when the screen closes.
    private fun saveMuteChanges() {
        // For example, two muted authors with one tapped to unmute send that single author.
        // Domains are sent by name rather than by object.
        val authorsToUnmute = muteAdapter.authorItems
            .filterNot { it.checked }
            .map { it.author }
        if (authorsToUnmute.isNotEmpty()) {
            mgr.user
                .unmuteAuthors(authorsToUnmute)
        }
        val domainsToUnmute = muteAdapter.domainItems
            .filterNot { it.checked }
            .map { it.name }

        if (domainsToUnmute.isNotEmpty()) {
            mgr.user
                .unmuteDomains(domainsToUnmute)
        }
        // The result is OK whether or not anything was unmuted.
        setResult(Activity.RESULT_OK)
    }


    /**
     * Fills in the empty state's title, tinted menu-dots icon and help popover, then returns its
     * root view for onCreate to show or hide.
     */
    private fun createEmptyView(): View {
        findViewById<TextView>(IdRes.mute_list_empty_title).setText(StringRes.mute_list_empty_title)
        val menuDots = ColorHelper.tint(
            getDrawable(this, DrawableRes.menu_dots)!!,
            getThemeData(this, ColorRes.icon_tint)
        )
        replaceCharWithDrawable(
            findViewById(IdRes.mute_list_empty_message),
            this.getString(StringRes.mute_list_empty_message),
            menuDots,
            '⋮'
        )

        findViewById<View>(IdRes.mute_list_empty_help).setOnClickListener { anchor ->
            val popover =
                PopoverWindow(
                    context = this,
                    anchor = anchor,
                    orientation = PopoverWindow.Orientation.VERTICAL,
                    textId = StringRes.mute_list_empty_popover,
                    showArrow = false
                ).also {
                    it.setDismissOnTouch(true)
                }
            popover.show()
        }

        return findViewById(IdRes.mute_list_empty_root)
    }
}
