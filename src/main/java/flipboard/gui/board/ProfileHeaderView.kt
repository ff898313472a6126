/*
 * A profile header fills an avatar, name, username, follower count and bio, either from the
 * current user's account or from a section's profile link, and stacks them vertically. As the
 * enclosing app bar collapses, it shrinks the avatar and slides it onto a placeholder. onMeasure
 * sets the collapse distance and the target avatar scale, and onLayout sets the avatar's travel to
 * the placeholder. The offset listener, added on attach only when the parent is an AppBarLayout,
 * reads all of these. So measure and layout must have run before offsets arrive to give meaningful
 * values.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kj.ImageLoader
import app.util.lerp
import app.util.setTextOrHide
import com.google.android.material.appbar.AppBarLayout
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemUtils
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R
import kotlin.math.min

class ProfileHeaderView(
        context: Context,
        attrs: AttributeSet
) : MarginViewGroup(context, attrs) {
    /**
     * Set in onMeasure to minimumHeight minus measuredHeight, so it is zero or negative; for
     * example, 200 minus 600 gives -400. It shares the sign of the app bar's non-positive offsets,
     * which keeps their ratio positive.
     */
    private var collapseDistance = 0f
    /**
     * These are the translation, in pixels, that puts the avatar's centre on the placeholder's
     * centre. onLayout recomputes them on every pass.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0

    var onProfileClickListener: (() -> Unit)? = null

    private val avatarImageViewPlaceholder: View by bindView(R.id.profile_header_avatar_placeholder)
    private val avatarImageView: ImageView by bindView(R.id.profile_header_avatar)
    private val cardView: View by bindView(R.id.profile_header_card)
    private val nameTextView: TextView by bindView(R.id.profile_header_name)
    private val usernameAndFollowersCountLayout: View by bindView(R.id.profile_header_username_and_followers_count)
    private val usernameTextView: TextView by bindView(R.id.profile_header_username)

    private val followersCountSeparatorView: View by bindView(R.id.profile_header_followers_count_separator)
    private val followersCountTextView: TextView by bindView(R.id.profile_header_followers_count)
    var onFollowersClickListener: (() -> Unit)? = null

    private val bioTextView: TextView by bindView(R.id.profile_header_bio)
    private val profileAvatarSize: Int by bindDimen(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize: Int by bindDimen(R.dimen.profile_buttons_icon_size)
    private val verifiedIconPadding: Int by bindDimen(R.dimen.verified_icon_padding)

    /**
     * A single instance is kept so that the same object registered in onAttachedToWindow can be
     * removed in onDetachedFromWindow.
     */
    private val offsetChangedListener = AppBarOffsetListener()

    /**
     * This is the scale at which the avatar matches the button icon size. It starts at 1 and
     * changes only when the avatar has a measured width.
     */
    private var buttonsScale = 1f

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_header_view, this)

        // The avatar, name and username all route to onProfileClickListener, and the follower
        // count has its own callback. A null listener makes a click do nothing.
        avatarImageView.setOnClickListener { handleAvatarClick(it) }
        nameTextView.setOnClickListener { handleNameClick(it) }
        usernameTextView.setOnClickListener { handleUsernameClick(it) }
        followersCountTextView.setOnClickListener { handleFollowersClick(it) }
    }

    private fun handleFollowersClick(view: View) {
        onFollowersClickListener?.invoke()
    }

    private fun handleAvatarClick(view: View) {
        onProfileClickListener?.invoke()
    }

    private fun handleNameClick(view: View) {
        onProfileClickListener?.invoke()
    }

    private fun handleUsernameClick(view: View) {
        onProfileClickListener?.invoke()
    }

    fun bindAccount(context: Context) {
        var name: String? = null
        var imageUrl: String? = null
        var username: String? = null
        var description: String? = null
        val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
        if (account != null) {
            imageUrl = account.avatarUrl
            name = account.name
            // The "@" is added only when the account username is present.
            username = account.username?.let { "@$it" }
            description = account.userService.description
        } else {
            name = context.getString(R.string.profile_header_default_name)
        }

        // The generated avatar is used as the loading placeholder for the remote image and as the
        // final image when there is no URL.
        val fallbackIcon = FeedItemUtils.createAvatarDrawable(context, account?.name, profileAvatarSize)
        if (imageUrl != null) {
            ImageLoader.with(context).asDrawable()
                    .withPlaceholder(fallbackIcon)
                    .withItemImageUrl(imageUrl)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(fallbackIcon)
        }

        nameTextView.setTextOrHide(name)
        usernameTextView.setTextOrHide(username)
        bioTextView.setTextOrHide(description)
    }

    /**
     * Reads the author name from the section and everything else from its profile link. If the
     * link is absent, the image, badge, username and bio all resolve to null.
     */
    fun bindSection(section: Section) {
        val name = section.authorName
        val profileSectionLink = section.meta.profileSectionLink

        var description: String?
        var imageUrl: Image?
        var verifiedType: String?
        var userServiceUsername: String?

        if (profileSectionLink != null) {
            imageUrl = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            // The "@" is added only when username is present.
            userServiceUsername = profileSectionLink.username?.let { "@$it" }
            description = profileSectionLink.description
        } else {
            imageUrl = null
            verifiedType = null
            userServiceUsername = null
            description = null
        }

        val fallbackIcon = FeedItemUtils.createAvatarDrawable(context, name, profileAvatarSize)
        if (imageUrl != null) {
            ImageLoader.with(context).asDrawable()
                    .withPlaceholder(fallbackIcon)
                    .fromImage(imageUrl)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(fallbackIcon)
        }

        nameTextView.setTextOrHide(name)
        // Any non-null verifiedType, whatever its value, puts the badge at the end side of the
        // name.
        verifiedType?.let {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verified_badge, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }

        usernameTextView.setTextOrHide(userServiceUsername)

        bioTextView.setTextOrHide(description)
    }

    /**
     * The listener is attached only when the direct parent is an AppBarLayout; otherwise the
     * avatar never animates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetChangedListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetChangedListener)
        super.onDetachedFromWindow()
    }

    /**
     * The card, avatar, name, username row and bio are placed top-aligned in order, and each
     * call's returned height pushes the next one down. The bio is last, so its height is not
     * needed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight
        val helper = MarginViewGroup
        // The card sits behind the content and does not advance the vertical position
        helper.layoutWithGravity(cardView, top, left, right, Gravity.CENTER_HORIZONTAL)
        top += helper.layoutWithGravity(avatarImageView, top, left, right, Gravity.START)
        top += helper.layoutWithGravity(nameTextView, top, left, right, Gravity.START)
        top += helper.layoutWithGravity(usernameAndFollowersCountLayout, top, left, right, Gravity.START)
        helper.layoutWithGravity(bioTextView, top, left, right, Gravity.START)

        // The placeholder goes at the start edge, which is the right bound in RTL. It is centred
        // vertically within 0..minimumHeight, the strip that stays visible once collapsed.
        val isLayoutDirectionRTL = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val placeholderLeft = if (isLayoutDirectionRTL) right else left
        val placeholderStart = 0

        helper.layoutHorizontal(avatarImageViewPlaceholder, placeholderLeft, placeholderStart,
                minimumHeight, Gravity.CENTER_VERTICAL, isLayoutDirectionRTL)

        // Each formula is the placeholder centre minus the avatar centre. For example, in LTR with
        // both lefts at 16, a placeholder width of 40 and an avatar width of 96, the result is 0 +
        // (40-96)/2 = -28. In RTL the same gap is measured from the right edges.
        avatarOffsetX = if (isLayoutDirectionRTL) {
            avatarImageViewPlaceholder.right - avatarImageView.right -
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left +
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    /**
     * The height is the sum of the outer heights of the four stacked children, resolved against
     * the spec. The card and placeholder are excluded because they do not add to the stack.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildSimple(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(bioTextView, widthMeasureSpec, heightMeasureSpec)

        val helper = MarginViewGroup
        val contentHeight = helper.getOuterHeight(avatarImageView) + helper.getOuterHeight(nameTextView) +
                helper.getOuterHeight(usernameAndFollowersCountLayout) + helper.getOuterHeight(bioTextView)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.resolveSize(contentHeight, heightMeasureSpec))
        // This must come after setMeasuredDimension because it reads measuredHeight.
        collapseDistance = (minimumHeight - measuredHeight).toFloat()
        // The guard avoids dividing by zero before the avatar has a size. For example, a 24 px
        // icon and a 96 px avatar give 0.25.
        if (avatarImageView.measuredWidth > 0) {
            buttonsScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    /**
     * Guests never see the count or its separator. Otherwise the separator is shown only for a
     * non-blank count.
     */
    fun setFollowersCount(followersCount: String?) {
        if (FlipboardManager.instance.currentUser.isGuest) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            followersCountSeparatorView.visibility = if (followersCount.isNullOrBlank()) View.GONE else View.VISIBLE
            followersCountTextView.setTextOrHide(followersCount)
        }
    }

    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * The card and avatar are shifted by -offset to cancel the app bar's own scroll, so they
         * stay put while the rest moves.
         */
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            val offsetPx = verticalOffset.toFloat()

            cardView.translationY = -offsetPx

            // Animate avatar
            val progress: Float = min((offsetPx / collapseDistance) / 0.4f, 1f)
            // Scale is lerp applied to progress between 1 and buttonsScale, so with buttonsScale
            // 0.25 and progress 0.5 the avatar is drawn at about 0.625.
            val scale: Float = lerp(progress, 1f, buttonsScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            avatarImageView.translationX = avatarOffsetX * progress
            avatarImageView.translationY = (avatarOffsetY * progress) - offsetPx
        }
    }
}

/**
 * This is a local alias forwarding to layoutTopAligned. onLayout adds its result to the running
 * top.
 */
private fun MarginViewGroup.Companion.layoutWithGravity(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int) =
    layoutTopAligned(child, top, leftBound, rightBound, gravity)

/**
 * This forwards to layoutHorizontalLtr, passing the RTL flag through unchanged.
 */
private fun MarginViewGroup.Companion.layoutHorizontal(child: View?, start: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean) =
    layoutHorizontalLtr(child, start, topBound, bottomBound, gravity, isLayoutRtl)

/** Requests load drawables already; kept for the callers' builder chain. */
private fun ImageLoader.ImageRequestOptions.asDrawable() = this

/**
 * This is an alias for placeholder so both bind methods read as one builder chain.
 */
private fun ImageLoader.ImageRequestOptions.withPlaceholder(drawable: android.graphics.drawable.Drawable) = placeholder(drawable)
