/*
 * Draws a horizontal row of up to 20 bordered avatars in which each one overlaps the one before
 * it. Setting facePileList grows a reused pool of FLMediaView children, loads each user's image
 * into them and hides the unused ones. onMeasure then hides any avatar beyond what the width
 * allows, and onLayout places the shown ones left to right, stepping by avatar size minus overlap.
 * The border colour must be set before facePileList is assigned, because the images are loaded
 * inside its setter.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.R.dimen as DimenRes
import app.util.LazyValue
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.FeedItemUtils

class OverlappingFacePileView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {
    /**
     * Pixel size of each avatar, used both for the child layout params and for the image request
     * in the setter.
     */
    var avatarSize: Int by LazyValue(AvatarSizeProvider(this))
    private var avatarOverlap: Int by LazyValue(OverlapSizeProvider(this))
    private val borderThicknessPx: Int by ViewBindings.bindDimen(this, DimenRes.avatar_border_thickness)

    private var facePileBorderColor: Int = Color.WHITE

    class FacePileItem(val displayName: String, val displayUrl: String?)

    var facePileList: List<FacePileItem> = emptyList()
        set(list) {
            field = list
            /**
             * At most 20 avatars are ever shown; users past the 20th are ignored here and in
             * onMeasure.
             */
            val usersToDisplay = facePileList.size.coerceAtMost(20)
            /**
             * The pool only grows. If it already holds enough views, this is zero or negative and
             * the loop does nothing; for example, going from 8 users to 3 creates no views and
             * hides 5.
             */
            val extraViewsNeeded = usersToDisplay - avatarViewList.size
            for (i2 in 0 until extraViewsNeeded) {
                FLMediaView(context).let {
                    it.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
                    avatarViewList.add(it)
                    addView(it)
                }
            }
            avatarViewList.forEachIndexed { i, flMediaView ->
                if (i < usersToDisplay) {
                    flMediaView.visibility = View.VISIBLE
                    facePileList[i].let { item ->
                        FeedItemUtils.loadImage(context, item.displayName, item.displayUrl, flMediaView, avatarSize, borderThicknessPx, facePileBorderColor)
                    }
                } else {
                    flMediaView.visibility = View.GONE
                }
            }
            /**
             * The number of children or their visibility may have changed, so measure and layout
             * must run again.
             */
            requestLayout()
        }

    /**
     * Horizontal step between the left edges of neighbouring avatars. With size 40 and overlap 10,
     * each avatar starts 30 px after the previous one.
     */
    private val avatarSpacing: Int
        get() = avatarSize - avatarOverlap

    private val avatarViewList = ArrayList<FLMediaView>()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var nextAvatarLeft = paddingLeft
        val startingTop = paddingTop
        val availableHeight = bottom - top - paddingBottom
        // Only non-GONE views advance the position, so avatars hidden by onMeasure leave no gap.
        // Later children draw over earlier ones, so each avatar covers the right edge of its left
        // neighbour.
        avatarViewList.forEach { avatarView ->
            if (avatarView.visibility != View.GONE) {
                MarginViewGroup.layoutLeft(avatarView, nextAvatarLeft, startingTop, availableHeight, Gravity.CENTER)
                nextAvatarLeft += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Avatars overlap, so every avatar after the first one only takes up avatarSpacing
        val maxItems: Int = (maxWidth.coerceAtLeast(0) - avatarOverlap).div(avatarSpacing)
        avatarViewList.forEachIndexed { i, flMediaView ->
            if (i >= maxItems) {
                // Avatars that do not fit are hidden for this pass. They are shown again when a
                // later measure has enough width.
                flMediaView.visibility = View.GONE
            } else if (i < facePileList.size.coerceAtMost(20)) {
                // Restores avatars that fit again, but only those within the current list, so
                // views the setter hid for lacking a user stay GONE.
                flMediaView.visibility = View.VISIBLE
            }
            if (flMediaView.visibility != View.GONE) {
                measureChildSimple(flMediaView, widthMeasureSpec, heightMeasureSpec)
            }
        }
        // Width covers the first avatar plus one step per further shown avatar; for example, 3
        // users give 40 + 2 × 30 = 100 px plus padding. Height is one avatar plus padding,
        // whatever the height spec says.
        setMeasuredDimension(
                avatarSize + avatarSpacing * (facePileList.size.coerceAtMost(20).coerceAtMost(maxItems) - 1) + paddingLeft + paddingRight,
                avatarSize + paddingTop + paddingBottom
        )
    }

    /**
     * Only stored here. It applies to images loaded by the next facePileList assignment, not to
     * images already shown.
     */
    fun setFacePileBorderColor(color: Int) {
        facePileBorderColor = color
    }

    companion object
}
