/*
 * Builds the header of a section content guide by inflating its layout once and then measuring and
 * placing the children by hand. The options and follow buttons sit at the trailing edge, while the
 * avatar, title, author row and description stack downward from the top padding. onMeasure sets
 * the follow button's margins from the options button's visibility, and onLayout uses the same
 * check, so the two buttons line up. The setters only change child content and visibility, and the
 * next measure and layout pass picks those changes up.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kj.ImageLoader
import app.util.setTextOrHide
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {

    private val optionsView: View
    private val followButton: FollowButton
    private val avatarView: ImageView
    private val titleView: TextView
    private val authorRow: View
    private val authorAvatarView: ImageView
    private val authorNameView: TextView
    private val descriptionView: TextView

    /**
     * This value is used both as the view's top and bottom padding and as the follow button's
     * margins when the options button is hidden.
     */
    private val padding = resources.getDimensionPixelSize(DimenRes.sectionGuideHeaderPadding)

    private var avatarDisplayType: AvatarDisplayType = AvatarDisplayType.SMALL_INLINE

    init {
        LayoutInflater.from(context).inflate(LayoutRes.sectionContentGuideHeader, this)
        setPadding(0, padding, 0, padding)
        optionsView = findViewById(IdRes.sectionGuideHeaderOptions)
        followButton = findViewById(IdRes.sectionGuideHeaderFollow)
        avatarView = findViewById(IdRes.sectionGuideHeaderAvatar)
        titleView = findViewById(IdRes.sectionGuideHeaderTitle)
        authorRow = findViewById(IdRes.sectionGuideHeaderAuthorRow)
        authorAvatarView = findViewById(IdRes.sectionGuideHeaderAuthorAvatar)
        authorNameView = findViewById(IdRes.sectionGuideHeaderAuthorName)
        descriptionView = findViewById(IdRes.sectionGuideHeaderDescription)

        // The listener reads onOptionsClick when the click happens, so a lambda assigned later
        // takes effect without rebinding.
        optionsView.setOnClickListener { handleOptionsClick(it) }
    }

    private fun handleOptionsClick(v: View) {
        onOptionsClick(v)
    }

    var onOptionsClick: (View) -> Unit = { }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The bounds are local to this view: bottom is the height minus the bottom padding, and
        // end is the width minus the right padding.
        var top = paddingTop
        val bottom = b - t - paddingBottom
        val start = paddingLeft
        val end = r - l - paddingRight

        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // backEdge is the trailing side: the right content edge in LTR and the left one in RTL.
        val backEdge = if (isRtl) start else end

        // The options button is placed at backEdge, and the returned amount is added to give the
        // edge from which the follow button is placed beside it.
        val layoutEnd = backEdge + MarginViewGroup.layoutHorizontalRtl(optionsView, backEdge, top, bottom, Gravity.TOP, isRtl)

        // When the options button is visible, the follow button is centered within its vertical
        // bounds; otherwise it is aligned to the top, matching the margins chosen in onMeasure.
        if (optionsView.visibility == View.VISIBLE) {
            MarginViewGroup.layoutHorizontalRtl(followButton, layoutEnd, optionsView.top, optionsView.bottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            MarginViewGroup.layoutHorizontalRtl(followButton, layoutEnd, top, bottom, Gravity.TOP, isRtl)
        }

        // Each result is added to top so the next child starts below it. The buttons do not move
        // top, so the stack starts at the same height as the buttons.
        top += MarginViewGroup.layoutTopAligned(avatarView, top, start, end, Gravity.START)
        top += MarginViewGroup.layoutTopAligned(titleView, top, start, end, Gravity.START)
        top += MarginViewGroup.layoutTopAligned(authorRow, top, start, end, Gravity.START)
        MarginViewGroup.layoutTopAligned(descriptionView, top, start, end, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var totalHeight = paddingTop + paddingBottom

        // The options button is measured first because its outer width goes into childWidthHint.
        measureChildSimple(optionsView, widthMeasureSpec, heightMeasureSpec)
        // When the options button is visible, align it vertically with the options button,
        // otherwise instead align it from the top.
        val followMargin = if (optionsView.visibility == View.VISIBLE) 0 else padding
        (followButton.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            followMargin,
            followMargin,
            followMargin,
            followMargin
        )
        measureChildSimple(followButton, widthMeasureSpec, heightMeasureSpec)

        // This is the width the two buttons take, passed as width already used, so the avatar,
        // title and author row are kept clear of them. For example, a 48px options button plus a
        // 96px follow button reserves 144px of a 400px width.
        val childWidthHint = MarginViewGroup.getOuterWidth(optionsView) + MarginViewGroup.getOuterWidth(followButton)

        measureChildWithMargins(avatarView, widthMeasureSpec, childWidthHint, heightMeasureSpec, 0)
        totalHeight += MarginViewGroup.getOuterHeight(avatarView)

        measureChildWithMargins(titleView, widthMeasureSpec, childWidthHint, heightMeasureSpec, 0)
        totalHeight += MarginViewGroup.getOuterHeight(titleView)

        measureChildWithMargins(authorRow, widthMeasureSpec, childWidthHint, heightMeasureSpec, 0)
        totalHeight += MarginViewGroup.getOuterHeight(authorRow)

        // The description is measured without the button width, so it may span the full content
        // width.
        measureChildSimple(descriptionView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += MarginViewGroup.getOuterHeight(descriptionView)

        // The width is taken from the spec size in any mode. The height adds up only the stacked
        // children plus the vertical padding.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            totalHeight
        )
    }

    fun setDescription(description: CharSequence?) {
        setTextOrHide(descriptionView, description)
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        // GONE is used rather than INVISIBLE because onMeasure and onLayout switch the follow
        // button's placement on VISIBLE.
        optionsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setAvatar(
        avatarDisplayType: AvatarDisplayType,
        avatarImage: Image? = null,
        authorName: CharSequence? = null
    ) {
        this.avatarDisplayType = avatarDisplayType
        // HIDDEN hides both avatar targets and returns before any image load.
        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            avatarView.visibility = GONE
            authorRow.visibility = GONE
            return
        }

        // SMALL_INLINE shows the author row with its small avatar and the name. Any other type
        // shows the large avatar and hides the author row, so authorName is not used.
        val targetImageView = when (avatarDisplayType) {
            AvatarDisplayType.SMALL_INLINE -> {
                avatarView.visibility = GONE
                authorRow.visibility = VISIBLE
                setTextOrHide(authorNameView, authorName)
                authorAvatarView
            }
            else -> {
                avatarView.visibility = VISIBLE
                authorRow.visibility = GONE
                avatarView
            }
        }

        ImageLoader.newRequestBuilder(context)
            .asBitmapRequest()
            .placeholder(DrawableRes.avatarPlaceholder)
            .load(avatarImage)
            .into(targetImageView)
    }

    fun setAvatarUrl(
        avatarDisplayType: AvatarDisplayType,
        avatarUrl: String?,
        authorName: CharSequence?
    ) {
        // A null URL becomes a null image, which setAvatar passes straight to the loader.
        val image = if (avatarUrl == null) null else Image(url = avatarUrl)
        setAvatar(avatarDisplayType, image, authorName)
    }

    fun setFollowSection(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val flap = FlipboardManager.instance.currentUser
        // The follow button is shown only when the section can be added for the current user and
        // the user is not onboarding without an account.
        val canFollow = section.canAddToFlipboardFor(flap) && !flap.isOnboardingWithoutAccount()
        // The follow button is hidden unless the section can be followed, and it is configured
        // only when it is shown.
        followButton.visibility = if (canFollow) View.VISIBLE else View.GONE
        if (canFollow) {
            // The current user's own section with the same remoteId is preferred, so the button
            // works on the user's instance; the given section is the fallback.
            val currentSection = flap.findSection(section.remoteId) ?: section
            followButton.section = currentSection
            followButton.feedId = currentSection.remoteId
            followButton.from = "fast_section_switcher"
            followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }

    /**
     * HIDDEN shows no avatar, SMALL_INLINE uses the author row, and LARGE_TOP uses the separate
     * avatar view above the title.
     */
    enum class AvatarDisplayType {
        HIDDEN, SMALL_INLINE, LARGE_TOP
    }
}
