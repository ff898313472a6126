/*
 * Lists layout templates from a SectionTemplateAdapter, which serves as both the adapter and the
 * item-click listener. On tablets, the layout's list view is replaced by a two-column grid. On
 * other devices, the list from the layout is used.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.service.FlipboardManager
import app.R.id as IdRes
import app.R.layout as LayoutRes

class DebugLayoutActivity : BaseActivity() {
    override fun getScreenName(): String {
        return "debug_layout"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_debug_layout)
        // A separate copy of the layout is inflated here, so views can be removed and added before
        // it becomes the content view at the end.
        val root: ViewGroup = View.inflate(this, LayoutRes.activity_debug_layout, null) as ViewGroup
        val sections = SectionTemplateAdapter(this)
        if (FlipboardManager.instance.isTablet) {
            root.removeView(root.findViewById(IdRes.debug_layout_list))
            val grid = GridView(this)
            grid.adapter = sections
            grid.numColumns = 2
            grid.onItemClickListener = sections
            root.addView(grid)
        } else {
            val list = root.findViewById<ListView>(IdRes.debug_layout_list)
            list.adapter = sections
            list.onItemClickListener = sections
        }
        toolbar.setTitle("Layout templates")
        setContentView(root)
    }
}
