/*
 * Shows an ad as a section page with its header hidden and the page flagged as an image page, and
 * an empty override turns off debug score drawing.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.model.Ad
import flipboard.service.Section

class AdPage(context: Context, group: Group, section: Section, parentSection: Section?, navFrom: String, val ad: Ad)
    : SectionPageView(context, group, section, parentSection, null, navFrom) {
    init {
        headerView?.visibility = GONE
        setImagePage(true)
    }

    override fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
    }
}
