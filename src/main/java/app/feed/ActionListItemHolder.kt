/*
 * Inflates one action list row and holds its four child views, found once, so callers can fill
 * them directly.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R.id as IdRes
import app.R.layout as LayoutRes

class ActionListItemHolder(parent: ViewGroup) {

	/**
	 * With attachToRoot false, the parent's layout params apply, but the caller must add the view
	 * itself.
	 */
	val itemView: View = LayoutInflater.from(parent.context).inflate(LayoutRes.action_list_item, parent, false)
	val titleView: TextView = itemView.findViewById<TextView>(IdRes.action_list_item_title)
	val descriptionView: TextView = itemView.findViewById<TextView>(IdRes.action_list_item_description)
	val iconView: ImageView = itemView.findViewById<ImageView>(IdRes.action_list_item_icon)
	val selectedIconView: View = itemView.findViewById<View>(IdRes.action_list_item_selected_icon)
}
