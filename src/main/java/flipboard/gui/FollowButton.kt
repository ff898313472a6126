/*
 * A follow/unfollow toggle for a Section, built from two child controls in a ViewFlipper where
 * child 0 offers follow and child 1 shows the followed state. Each tap goes through setFollowing,
 * which either hands the request to an externally supplied callback or runs the built-in flow of
 * login prompts, dialogs and calls on the current user. When no callback is set, the flipper
 * mirrors section.isFollowed when the section is assigned, on attach, and on FollowingChanged
 * events from UserManager.bus while attached. setRequireAccount and setInverted only change the
 * follow control's look and the branch taken on taps.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.ColorHelper.getColorFilterForResource
import app.util.getDrawableCompat
import app.util.observeOnMainThread
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ProfileFollowLoginReason
import flipboard.activities.SectionFollowLoginReason
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardSnackBarHelper
import flipboard.io.SectionPermissions
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import app.R.anim as AnimRes
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.feed.SignInFlow
import app.feed.activity
import app.util.bindTo
import app.feed.FlipboardLauncher.openSection
import helpers.showSnackbar
import helpers.showSnackbarText

class FollowButton : FrameLayout {
    private val followButton: TextView by bindView(IdRes.follow_button_with_counts_follow_button)
    private val followingButton: FLChameleonImageView by bindView(IdRes.follow_button_with_counts_following_button)
    private val followingButtonFlipper: ViewFlipper by bindView(IdRes.follow_button_with_counts_button_flipper)

    private var onClickListener: OnClickListener? = null
    /**
     * The setter syncs the flipper only when no external callback owns the state; with a callback
     * set, the displayed side changes only from taps.
     */
    var section: Section? = null
        set(value) {
            field = value
            if (value != null && onFollowButtonClicked == null) followingButtonFlipper.following(value.isFollowed)
        }
    /**
     * When set, this callback replaces the whole built-in flow in setFollowing, and the button
     * flips on every tap without waiting for any confirmation or server change.
     */
    private var onFollowButtonClicked: ((Section, isFollow: Boolean) -> Unit)? = null
    var onShowPersonalizeSheet: (() -> Unit)? = null
    /** Ad passed along when following or unfollowing the section from this FollowButton */
    var ad: Ad? = null
    /** Optional feed id passed along when following the section */
    @set:JvmName("assignFeedId")
    var feedId: String? = null

    /**
     * Navigation source passed to follow, unfollow, login and openSection calls; the profile login
     * prompt and the personalize sheet use the fixed "follow_button" instead.
     */
    var from: String = "follow_button"

    /**
     * Both constructors inflate the same layout into this frame and wire the children: a tap on
     * the follow control requests following, a tap on the following control requests unfollowing.
     * Flip animations are loaded with FlipboardManager's context rather than the view's own
     * context.
     */
    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutRes.follow_button_with_counts, this, true)

        followButton.setOnClickListener { onFollowClicked(it) }
        followingButton.setOnClickListener { onUnfollowClicked(it) }

        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, AnimRes.flip_right_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, AnimRes.flip_right_out)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutRes.follow_button_with_counts, this, true)

        followButton.setOnClickListener { onFollowClicked(it) }
        followingButton.setOnClickListener { onUnfollowClicked(it) }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, AnimRes.flip_right_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, AnimRes.flip_right_out)
    }

    private fun onFollowClicked(view: View) {
        setFollowing(true)
        // The outer listener is notified after setFollowing even when that call returned early or
        // only opened a dialog or login screen.
        onClickListener?.onClick(this)
    }

    private fun onUnfollowClicked(view: View) {
        setFollowing(false)
        onClickListener?.onClick(this)
    }

    /**
     * Overriding this keeps the frame itself without a click listener; the stored listener fires
     * only from the two child controls' taps.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        onClickListener = listener
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, isFollow: Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    /**
     * Takes the first matching branch in order: external callback; opening the section for
     * onboarding users without an account when requireAccount is set; login when a sign-in is
     * pending; a login dialog for profiles when the account is missing; a message instead of
     * unfollowing when the user has at most two sections; otherwise the real follow or unfollow.
     * Without a section nothing happens.
     */
    private fun setFollowing(isFollowing: Boolean) {
        val section = this.section ?: return

        val onFollowButtonClicked = this.onFollowButtonClicked
        if (onFollowButtonClicked != null) {
            onFollowButtonClicked(section, isFollowing)
            followingButtonFlipper.following(isFollowing)
        } else if (isFollowing && requireAccount && FlipboardManager.instance.currentUser.isOnboardingWithoutAccount()) {
            // follow a briefing
            openSection(activity, section.toValidSectionLink(), false, from, campaign = "briefing_plus_follow")
        } else if (isFollowing && SignInFlow.hasPendingSignIn() && requireAccount) {
            // A completed login re-runs setFollowing with the same request, so the branch is
            // chosen again against the new account state; an abandoned login changes nothing.
            AccountLoginActivity.startActivityForLogin(activity, from, SectionFollowLoginReason(section.displayTitle)) { result ->
                if (result.isSignUpOrLoginCompleted) {
                    setFollowing(isFollowing)
                }
            }
        } else if (section.isProfile && FlipboardManager.instance.currentUser.isFlipboardAccountMissing) {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(StringRes.follow_without_login_title)
            dialog.setMessageRes(StringRes.follow_without_login_message)
            dialog.setPositiveButtonRes(StringRes.log_in_button_text)
            dialog.setNegativeButtonRes(StringRes.cancel_button)
            dialog.setCallbacks(object : DialogCallbacks() {
                override fun onDialogConfirmed(dialog: DialogFragment) {
                    // Only confirming the dialog starts login, and a completed login retries the
                    // same follow request.
                    AccountLoginActivity.startActivityForLogin(activity, "follow_button", ProfileFollowLoginReason(section.displayTitle)) { result ->
                        if (result.isSignUpOrLoginCompleted) {
                            setFollowing(isFollowing)
                        }
                    }
                }
            })
            dialog.show(activity.supportFragmentManager, "login")
        } else if (!isFollowing && section.isContentLoaded && FlipboardManager.instance.currentUser.sections.size <= 2) {
            // too few sections left: show a message instead of changing the follow state
            activity.toolbarHelper.showMessage(context.getString(StringRes.followed_sidebar_home_switch_message))
        } else {
            // follow section
            if (isFollowing) {
                // Follows at once and passes tryShowPersonalizeSheet as the callback for the
                // followed section. This branch does not flip the view itself; the flipper follows
                // the section via FollowingChanged events.
                FlipboardManager.instance.currentUser.followSection(section, true, true, from, section.adMetrics?.follow, ad, feedId, this::tryShowPersonalizeSheet)
                showSnackbarText(this, StringFormatter.format(context.getString(StringRes.follow_action_format), section.displayTitle), Snackbar.LENGTH_SHORT)
            } else {
                // Unfollow is not immediate: the dialog asks first, while prepareUnfollow is
                // called on the user right away, before the answer.
                showUnfollowConfirmation(this, section, from, ad)
                FlipboardManager.instance.currentUser.prepareUnfollow(section)
            }
        }
    }

    /**
     * Shows the personalize sheet for a followed topic when the user has a Flipboard account
     * and is below the maximum number of favorites.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        // Example: a topic followed by a user with an account, favoritesCount 4 and
        // maxFavoritesCount 5, shows the sheet; at 5 it is skipped. onShowPersonalizeSheet fires
        // before the sheet opens, and the snackbar reports whether the board was personalized.
        if (section.isTopic &&
            !FlipboardManager.instance.currentUser.isFlipboardAccountMissing &&
            SectionPermissions.favoritesCount() < FlipboardSettings.config.maxFavoritesCount
        ) {
            onShowPersonalizeSheet?.invoke()
            BoardCustomizePresenter.show(
                activity, section, UsageEvent.MethodEventData.personalize, "follow_button",
                StringRes.personalize_sheet_title,
                StringRes.personalize_sheet_message
            ) { hasBeenPersonalized ->
                BoardSnackBarHelper.showSnackBar(activity, section, "follow_button", hasBeenPersonalized)
            }
        }
    }

    fun setFollowingButtonCentered(centered: Boolean) {
        val follow = followingButton.layoutParams as LayoutParams
        // Centered places the following control in the middle of the frame; otherwise it sits at
        // the end edge, vertically centered.
        follow.gravity = if (centered) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = follow
    }

    /**
     * Index 1 is the following side and 0 the follow side; displayedChild is set only when it
     * differs, so calls with the current state leave the flipper untouched.
     */
    fun ViewFlipper.following(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            displayedChild = 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resyncs from the section on every attach, so a change made while detached is shown
        // again.
        section?.let {
            if (onFollowButtonClicked == null) {
                followingButtonFlipper.following(it.isFollowed)
            }
        }

        // Skipped in layout-editor preview (isInEditMode); otherwise listens for FollowingChanged
        // events and handles them on the main thread.
        if (!isInEditMode) {
            UserManager.bus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .bindTo(this)
                .observeOnMainThread()
                .doOnNext { onFollowingChanged(it) }
                .subscribe()
        }
    }

    private fun onFollowingChanged(followingChanged: FollowingChanged) {
        val section = followingChanged.section
        // Matches by remote id rather than object identity, so an event carrying a different
        // Section object for the same feed still updates this button, using the event section's
        // state.
        if (onFollowButtonClicked == null && this.section?.matchesRemoteId(section.remoteId) == true) {
            followingButtonFlipper.following(section.isFollowed)
        }
    }

    /**
     * Carries its own JVM name so it does not clash with the section property's generated setter,
     * which has the same JVM signature.
     */
    @JvmName("setSectionAndState")
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            followingButtonFlipper.following(section.isFollowed)
        }
    }

    fun setInverted(inverted: Boolean) {
        // Inverted uses the low background with white text and a blue icon; otherwise the towel
        // drawables and their colors.
        if (inverted) {
            followButton.setBackgroundResource(DrawableRes.follow_button_low_bg)
            followButton.setTextColor(context.getColorCompat(ColorRes.flipboard_white))
            followingButton.setBackgroundResource(DrawableRes.on_button_bg)
            followingButton.setDefaultColorResource(ColorRes.blue)
        } else {
            followButton.setBackgroundResource(DrawableRes.follow_button_towel_bg)
            followButton.setTextColor(context.getColorCompat(ColorRes.follow_button_text_color))
            followingButton.setBackgroundResource(DrawableRes.follow_button_following_towel_bg)
            followingButton.setDefaultColorResource(ColorRes.follow_following_icon_on_towel)
        }
    }

    /**
     * Read only by setFollowing's onboarding and pending sign-in branches and by the label choice
     * in setRequireAccount.
     */
    private var requireAccount: Boolean = false
    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        // A user without an account gets the fixed sign-up width so the longer label fits;
        // otherwise the control wraps its content.
        followButton.layoutParams.width = if (FlipboardManager.instance.currentUser.isFlipboardAccountMissing)
            resources.getDimensionPixelOffset(DimenRes.flipboard_sign_up_button_width)
        else
            ViewGroup.LayoutParams.WRAP_CONTENT
        // Example: a 40px icon gets 26x26 bounds (40 * 0.65 = 26), tinted red and shown left of
        // the login-and-subscribe label; any other case clears the icon and uses the plain follow
        // label.
        if (FlipboardManager.instance.currentUser.isFlipboardAccountMissing && requireAccount) {
            val flipboardIcon = activity.getDrawableCompat(DrawableRes.briefing_flipboard_icon)
            flipboardIcon.colorFilter = getColorFilterForResource(context, ColorRes.red)
            flipboardIcon.setBounds(0, 0, (flipboardIcon.intrinsicWidth * 0.65).toInt(), (flipboardIcon.intrinsicHeight * 0.65).toInt())
            followButton.setCompoundDrawables(flipboardIcon, null, null, null)
            followButton.setText(StringRes.login_and_subscribe_button)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(StringRes.follow_button)
        }
    }

    companion object {
        /**
         * Asks for confirmation before unfollowing the section.
         */
        fun showUnfollowConfirmation(followButton: View, section: Section, navFrom: String, ad: Ad? = null) {
            // Kept in the companion so other views can reuse it; the activity is taken from the
            // passed view.
            val activity = followButton.activity
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(StringRes.dialog_unfollow_title)
            dialog.setMessage(activity.getString(StringRes.dialog_unfollow_message, section.displayTitle))
            dialog.setPositiveButtonRes(StringRes.unfollow)
            dialog.setNegativeButtonRes(StringRes.cancel_button)
            dialog.setCallbacks(object : DialogCallbacks() {
                override fun onDialogConfirmed(dialog: DialogFragment) {
                    // The unfollow runs only on confirmation, with the section's unfollow ad
                    // metrics and the given ad; cancelling leaves the follow state as it was.
                    FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom, section.adMetrics?.unfollow, ad)
                    showSnackbar(followButton, activity, StringRes.turn_off_customize_board_snack_text, Snackbar.LENGTH_SHORT)
                }
            })
            dialog.show(activity, "unfollow_confirmation")
        }
    }
}
