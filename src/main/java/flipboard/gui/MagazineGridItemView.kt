/*
 * Shows a square grid cell with a magazine or table-of-contents section over a background image,
 * plus a title, an optional subtitle and small status icons. Callers use bindGridItem, which
 * dispatches on the item kind, or bindTocSection directly. Each bind path clears the image, starts
 * a new placeholder-backed load, resets the text and sets the icons' visibility. The current user
 * from FlipboardManager decides some icons and the subtitle. onMeasure sizes everything from the
 * width alone, reserving room so text avoids the icons, and onLayout then places the children
 * inside the padding.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import app.toc.MagazineGridItem
import kj.ImageLoader
import app.util.StringFormatter

class MagazineGridItemView(context: Context) : AbstractAdContainer(context) {

    private val backgroundImageView: FLMediaView by bindView(R.id.item_background_image)
    val titleTextView: TextView by bindView(R.id.title_textview)
    private val subtitleTextView: TextView by bindView(R.id.subtitle_textview)
    private val typeIconView: ImageView by bindView(R.id.type_icon_view)
    private val privateIconView: ImageView by bindView(R.id.private_icon_view)
    /**
     * Invisible filler laid out at the bottom right so the type and private icons sit inset from
     * the edge.
     */
    private val iconsSpacerView: View by bindView(R.id.icons_spacer_view)
    private val optionsIconView: ImageView by bindView(R.id.options_icon_view)

    init {
        // Inflates the cell layout into this container, where the bound child views are found.
        LayoutInflater.from(context).inflate(R.layout.cell_magazine_grid_item, this)
    }

    fun bindGridItem(
        magazineGridItem: MagazineGridItem,
        showDetails: Boolean,
        showOptions: Boolean,
        placeholderResource: Int
    ) {
        // Empty, header and create items change nothing, so the cell keeps whatever it last
        // showed.
        when (magazineGridItem) {
            is MagazineGridItem.Empty -> { /* do nothing */ }
            is MagazineGridItem.MagazineItem -> bindMagazine(
                magazineGridItem.magazine,
                showDetails,
                showOptions,
                placeholderResource
            )
            is MagazineGridItem.SectionItem -> bindTocSectionItem(
                magazineGridItem.tocSection,
                showOptions,
                placeholderResource
            )
            // Headers and the create tile have views of their own.
            is MagazineGridItem.HeaderRow, MagazineGridItem.CreateItem -> {}
        }
    }

    /**
     * Unlike bindTocSectionItem, this loads the section's own image and hides all three icons
     * whatever the options setting.
     */
    fun bindTocSection(tocSection: TocSection, placeholderResource: Int) {
        // Each bind clears the old image before the new request targets the same view.
        backgroundImageView.clear()
        ImageLoader.newRequestBuilder(context)
            .placeholder(placeholderResource)
            .load(tocSection.image)
            .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title

        privateIconView.setGone()
        typeIconView.setGone()
        optionsIconView.setGone()
    }

    private fun bindTocSectionItem(tocSection: TocSection, showOptions: Boolean, placeholderResource: Int) {
        backgroundImageView.clear()
        // The image comes from the user's own copy of the section, matched by remoteid; if the
        // user has no such section, image is null.
        val tocitem = FlipboardManager.accessor.instance.currentUser.findSection(tocSection.remoteid)?.tocItem
        val image = tocitem?.availableImage
        ImageLoader.newRequestBuilder(context)
            .placeholder(placeholderResource)
            .load(image)
            .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title

        privateIconView.setGone()
        // The bars icon appears only for sections that have a root topic.
        typeIconView.setVisibleOrGone(tocSection.rootTopic != null)
        typeIconView.setImageResource(R.drawable.ic_bars_100_r)
        optionsIconView.setVisibleOrGone(showOptions)
    }

    private fun bindMagazine(magazine: Magazine, showDetails: Boolean, showOptions: Boolean, placeholderResource: Int) {
        backgroundImageView.clear()
        ImageLoader.newRequestBuilder(context)
            .placeholder(placeholderResource)
            .load(magazine.image)
            .into(backgroundImageView)

        // Everything is reset first; the details branch below only turns things back on, so state
        // from a recycled cell cannot leak through.
        privateIconView.setGone()
        typeIconView.setGone()
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (showDetails) {
            // The lock icon marks magazines that are not visible.
            privateIconView.setVisibleOrGone(!magazine.isMagazineVisible)

            val currentUser = FlipboardManager.accessor.instance.currentUser
            val magazineAuthor = magazine.author
            // A null author also counts as not the current user's. In that case the group icon
            // shows and the subtitle becomes null.
            if (magazineAuthor?.userid != currentUser.uid) {
                typeIconView.setImageResource(R.drawable.ic_group_100_r)
                typeIconView.setVisible()
                subtitleTextView.text = magazineAuthor?.authorDisplayName?.let {
                    StringFormatter.format(resources.getString(R.string.magazine_by_x), it)
                }
            }
        }

        optionsIconView.setVisibleOrGone(showOptions)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        // r - l converts the parent-relative bounds into this view's own width before the padding
        // is taken off.
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        helper.layoutCentered(backgroundImageView, left, top, right, bottom)
        var insetRight = right
        // The options icon's used width is taken off the title's right bound.
        insetRight -= helper.layoutRightAligned(optionsIconView, insetRight, top, bottom, Gravity.TOP)

        // The result plus top gives the y where the subtitle starts directly under the title.
        val titleBottom = helper.layoutTopAligned(titleTextView, top, left, insetRight, Gravity.START) + top
        // The subtitle may run the full width, under the options icon.
        helper.layoutTopAligned(subtitleTextView, titleBottom, left, right, Gravity.START)

        // The bottom icons are placed right to left, starting again from the right edge.
        insetRight = right - helper.layoutRightAligned(iconsSpacerView, right, top, bottom, Gravity.BOTTOM)
        // The private icon goes left of the type icon, which goes left of the spacer.
        insetRight -= helper.layoutRightAligned(typeIconView, insetRight, top, bottom, Gravity.BOTTOM)
        helper.layoutRightAligned(privateIconView, insetRight, top, bottom, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        // Both axes use the width exactly, so a 300-pixel-wide cell is measured as 300×300.
        val sizePasses = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

        measureChildSimple(backgroundImageView, sizePasses, sizePasses)
        measureChildSimple(optionsIconView, sizePasses, sizePasses)

        val iconRightMargin = helper.getOuterWidth(optionsIconView)
        // The title loses the options icon's outer width so the two never overlap.
        measureChildWithMargins(titleTextView, sizePasses, iconRightMargin, sizePasses, 0)
        measureChildSimple(iconsSpacerView, sizePasses, sizePasses)
        measureChildSimple(typeIconView, sizePasses, sizePasses)
        measureChildSimple(privateIconView, sizePasses, sizePasses)

        // The subtitle loses the title's height plus the taller bottom icon: a 40-pixel title and
        // icons of 24 and 20 reserve 64 pixels.
        val iconBottomMargin = helper.getOuterHeight(titleTextView) + Math.max(
            helper.getOuterHeight(typeIconView),
            helper.getOuterHeight(privateIconView)
        )
        measureChildWithMargins(subtitleTextView, sizePasses, 0, sizePasses, iconBottomMargin)

        // The cell itself becomes square, the width on both sides.
        super.onMeasure(sizePasses, sizePasses)
    }
}
