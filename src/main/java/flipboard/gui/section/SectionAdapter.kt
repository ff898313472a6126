package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import kj.ImageLoader
import app.util.ColorHelper
import app.util.getThemeData
import app.util.setTextOrHide

internal class SectionAdapter : RecyclerView.Adapter<SectionAdapter.ItemViewHolder>() {
    /**
     * Rows backing the list; each row's viewType picks its holder in onCreateViewHolder and its
     * position is used for both type lookup and binding.
     */
    var items: List<SectionRowBase> = emptyList()
        set(items) {
            field = items
        }

    /**
     * The value returned here must be 0 for a TitledAction row or 1 for ActionRowItem and
     * SwitcherItem rows, matching the mapping below.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    /**
     * Maps 0 to a header holder and 1 to a content holder; any other viewType reaches the throw,
     * so a row type outside those two fails at creation time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        when (viewType) {
            0 -> return HeaderViewHolder(parent)
            1 -> return ContentViewHolder(parent)
        }
        throw IllegalArgumentException("Unknown view type: $viewType")
    }

    internal abstract class ItemViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView)    {
        abstract fun bindItem(item: SectionRowBase)
    }

    /**
     * Inflates list_header without attaching to parent, since RecyclerView attaches the view
     * itself.
     */
    private class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {
        private val titleView: TextView= itemView.findViewById(R.id.list_header_title)

        private val actionView: TextView= itemView.findViewById(R.id.list_header_action)

        override fun bindItem(item: SectionRowBase) {
            // The cast holds only if every row with viewType 0 is a TitledAction; otherwise
            // binding throws ClassCastException.
            val headerItem = item as TitledAction
            titleView.text = headerItem.title
            setTextOrHide(actionView, headerItem.actionName)
            // The listener is replaced on every bind, so a recycled header view only ever triggers
            // the action of the row it currently shows.
            actionView.setOnClickListener {
                invokeAction(headerItem, it)
            }
        }

        private fun invokeAction(headerItem: TitledAction, it: View) {
            headerItem.doAction()
        }
    }

    private class ContentViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {
        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)

        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)

        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)

        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)

        private val actionIconView: ImageView = itemView.findViewById(R.id.list_item_action)

        /**
         * Only ActionRowItem and SwitcherItem rows set any views; a TitledAction row reaching this
         * holder changes nothing.
         */
        override fun bindItem(item: SectionRowBase) {
            if (item is TitledAction) {
                // Handled by HeaderViewHolder
            } else if (item is ActionRowItem) {
                iconView.setImageResource(item.iconResId)
                // Badge and accessory icon are hidden explicitly because the view may have been
                // bound to a SwitcherItem before being recycled.
                badgeView.visibility = View.GONE
                titleView.text = item.title
                setTextOrHide(descriptionView, item.description)
                actionIconView.visibility = View.GONE
                itemView.setOnClickListener { runPrimaryClick(item, it) }
            } else if (item is SwitcherItem) {
                // The request starts with the row's iconResource as its placeholder before the
                // image source is chosen.
                var requestBuilder = ImageLoader.newRequestBuilder(itemView.context).placeholderRes(item.iconResource)
                // Profile rows add the default border; the result is reassigned since the builder
                // call returns the builder used afterwards.
                if (item.isProfile) requestBuilder = requestBuilder.withDefaultBorder()
                // A non-null validImage is preferred; only when it is null does the plain image
                // field feed the request.
                if (item.validImage != null) {
                    requestBuilder.fromValidImage(item.validImage).into(iconView)
                } else {
                    requestBuilder.fromImage(item.image).into(iconView)
                }
                // Only the exact service string "twitter" shows the TWEET badge; every other
                // value, including null, hides it.
                if (item.service == "twitter") {
                    badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                    badgeView.visibility = View.VISIBLE
                } else {
                    badgeView.visibility = View.GONE
                }
                titleView.text = item.title
                setTextOrHide(descriptionView, item.description)
                itemView.setOnClickListener { runSecondaryClick(item, it) }
                // Zero means no accessory icon; tinting runs only when the drawable resolved and
                // accessoryColorRes is also non-zero.
                if (item.accessoryIconRes != 0) {
                    var drawable = ContextCompat.getDrawable(itemView.context, item.accessoryIconRes)
                    if (drawable != null && item.accessoryColorRes != 0) {
                        drawable = ColorHelper.tint(drawable, getThemeData(itemView.context, item.accessoryColorRes))
                    }
                    actionIconView.setImageDrawable(drawable)
                    actionIconView.visibility = View.VISIBLE
                } else {
                    actionIconView.visibility = View.GONE
                }
                // Set even when the icon is hidden; a null accessoryClickAction makes a tap do
                // nothing.
                actionIconView.setOnClickListener { runActionClick(item, it) }
            }
        }

        /**
         * The cast holds because this is only wired up in the ActionRowItem branch.
         */
        private fun runPrimaryClick(item: SectionRowBase, view: View) {
            (item as ActionRowItem).onClickAction()
        }

        /**
         * Called only from the SwitcherItem branch, so the cast matches the bound row.
         */
        private fun runSecondaryClick(item: SectionRowBase, view: View) {
            (item as SwitcherItem).onClickAction()
        }

        private fun runActionClick(item: SectionRowBase, view: View) {
            (item as SwitcherItem).accessoryClickAction?.invoke()
        }
    }
}
