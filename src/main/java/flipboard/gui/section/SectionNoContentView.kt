/*
 * Page view shown when a section has no content. It builds a placeholder LOADING group from the
 * first section template and a synthetic item, then hosts an inflated NoContentView bound to the
 * section. Tracking is off, and press, release and debug-score drawing do nothing.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.attr as ColorRes
import app.R.layout as LayoutRes
import app.util.getThemeData

@Suppress("ViewConstructor")
class SectionNoContentView(
    context: Context,
    section: Section,
    parentSection: Section?,
    navFrom: String,
    hideHeader: Boolean = false,
) : SectionPageView(
    context,
    Group(null, FlipboardManager.instance.sectionTemplates[0], FeedItem("synthetic-client-unknown-item-type"), Group.PageType.LOADING)
        .also { it.hideHeader = hideHeader },
    section,
    parentSection,
    null,
    navFrom,
) {

    private var noContentView: NoContentView

    init {
        setBackgroundColor(getThemeData(context, ColorRes.page_background))
        val view = inflate(context, LayoutRes.no_content_view, null)
        // The cast throws if the no_content_view layout root is not a NoContentView; the view is
        // then bound to the section and added to the page.
        noContentView = view as NoContentView
        noContentView.section = section
        addItemViewHolder(view)
    }

    override fun isTrackingEnabled(): Boolean {
        return false
    }

    // do not paint debug scores
    override fun drawDebugScores(canvas: Canvas, textPaint: Paint) {}

    override fun onReleased(duration: Long) {
        // do nothing
    }

    override fun onPressed() {
    }

    // Posts the change to the UI thread, so it can be called from any thread.
    fun clearLoadingState() {
        FlipboardManager.instance.runOnUiThread {
            noContentView.setLoading(false)
        }
    }
}
