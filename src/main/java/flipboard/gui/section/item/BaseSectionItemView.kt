/*
 * Holds the section and feed item given to bind and then calls the subclass's bindContent to fill
 * in the views. Subclasses only implement bindContent. They inherit fixed answers: setPosition
 * reports false, setActive returns its flag, the item is never sticky, and the view is this layout
 * itself.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A base view that's just a ConstraintLayout and implements some of the ItemView methods that rarely
 * need different implementation.
 */
abstract class BaseSectionItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), SectionItemView {

    protected var section: Section? = null
    /**
     * Set only in bind, so calling getItem or reading this field before the first bind throws.
     */
    protected lateinit var feedItem: FeedItem
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    abstract fun bindContent()

    override fun setPosition(position: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        return active
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // Runs after both fields are assigned, so bindContent can read section and feedItem.
        bindContent()
    }

    override fun isSticky(): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this
}
