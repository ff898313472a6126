/*
 * A Toolbar that passes its single menu click callback on to a list of listeners and tints every
 * menu icon with one theme colour. It also draws an optional one-dp divider along its bottom in
 * onDraw. The navigation, subtitle and title state is written by separate calls that overwrite one
 * another: setupNavigation and the personalized header both set the subtitle, and
 * setCustomTitleView clears the plain title. The follow and personalize buttons are created on
 * first use and kept, so later calls only rebind them to the given section and show them again.
 * bindMenu rebuilds the detail items and then tints them.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import app.util.getThemeData
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.Section
import app.R.attr as AttrRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.string as StringRes

/**
 * The app's toolbar. Several listeners can follow its menu; menu icons are tinted with the theme's
 * text colour; it can show a custom title view, a follow button and a personalize button for a
 * section, a divider line along its bottom, and the item actions (flip, share, close) of the
 * detail views.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {

    /**
     * Listeners are asked in the order they were added.
     */
    private val menuListeners = mutableListOf<OnMenuItemClickListener>()
    private val dividerPaint = Paint().apply { color = 0x1F000000 }
    private var dividerEnabled = false
    private var navigationEnabled = false
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null

    /** The custom title view set by [setCustomTitleView], if any. */
    var titleView: View? = null
        private set

    /** Whether this toolbar was inflated in the inverted style (from toolbar_inverted). */
    var inverted = false

    fun isInverted() = inverted

    /**
     * A ViewGroup skips onDraw by default, so without setWillNotDraw(false) the divider would
     * never be drawn.
     */
    init {
        setWillNotDraw(false)
        // any() stops at the first listener that returns true, so later listeners never see a
        // click that an earlier one consumed. The result is false when no listener is registered.
        super.setOnMenuItemClickListener { item -> menuListeners.any { it.onMenuItemClick(item) } }
    }

    fun addMenuItemListener(listener: OnMenuItemClickListener) {
        menuListeners.add(listener)
    }

    /**
     * Same as addMenuItemListener, kept under a second name for callers that use it.
     */
    fun addMenuItemClickListener(listener: OnMenuItemClickListener) = addMenuItemListener(listener)

    /**
     * Sets up the navigation icon: with [popBackStack] the toolbar shows an up arrow that the
     * activity handles, otherwise no navigation. [insetsForBottomSheet] drops the start inset for
     * a toolbar inside a bottom sheet; [referringPartnerId] names the partner app that opened the
     * page, shown as the subtitle.
     */
    fun configure(popBackStack: Boolean, insetsForBottomSheet: Boolean, referringPartnerId: String?) {
        // isFirstPage is passed as false, so the up arrow shows exactly when popBackStack is true.
        setupNavigation(popBackStack, false, referringPartnerId)
        // Only the start inset becomes 0; the end inset keeps its current value.
        if (insetsForBottomSheet) setContentInsetsRelative(0, contentInsetEnd)
    }

    fun setupNavigation(enabled: Boolean, isFirstPage: Boolean, referringPartnerId: String?) {
        // Both conditions must hold: for example, enabled true with isFirstPage true gives no
        // icon.
        navigationEnabled = enabled && !isFirstPage
        if (navigationEnabled) {
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        } else {
            navigationIcon = null
        }
        // Overwritten on every call, so a null partner id clears any earlier subtitle, including
        // the personalized header's.
        subtitle = referringPartnerId
    }

    fun isNavigationEnabled() = navigationEnabled

    /** Puts the item actions of a detail view in the menu: flip, share and close. */
    fun bindMenu(section: Section?, item: FeedItem?, inDetail: Boolean, primaryItem: FeedItem?, navFrom: String?, showFlip: Boolean) {
        // The old items are removed first so that repeated binds never duplicate them; removing an
        // id that is not in the menu does nothing.
        menu.removeItem(IdRes.action_flip)
        menu.removeItem(IdRes.action_share)
        menu.removeItem(IdRes.action_close)
        if (showFlip) {
            // The order values 0, 1 and 2 keep flip, share and close in that sequence even when
            // flip is left out.
            menu.add(0, IdRes.action_flip, 0, StringRes.flip_into).setIcon(DrawableRes.icon_flip)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        menu.add(0, IdRes.action_share, 1, StringRes.share).setIcon(DrawableRes.icon_share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Inside a detail view, close moves to the overflow menu; elsewhere it always stays on the
        // bar.
        menu.add(0, IdRes.action_close, 2, android.R.string.cancel).setIcon(DrawableRes.close_icon)
            .setShowAsAction(if (inDetail) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Tinting runs after the items are added, because icons added later are not tinted.
        tintMenuIcons()
    }

    /** Tints the menu icons with the theme's primary text colour. */
    fun tintMenuIcons() {
        // The colour is wrapped as one ColorStateList, so every state of every icon gets the same
        // tint.
        val tint = ColorStateList.valueOf(getThemeData(context, AttrRes.textPrimary))
        for (i in 0 until menu.size()) {
            MenuItemCompat.setIconTintList(menu.getItem(i), tint)
        }
    }

    fun setMenuItemVisible(id: Int, visible: Boolean) {
        // An id that is not in the menu is ignored.
        menu.findItem(id)?.isVisible = visible
    }

    fun setMenuItemTitle(id: Int, title: CharSequence?) {
        menu.findItem(id)?.title = title
    }

    /** Shows or hides a menu item; a shown one goes on the bar when there is room. */
    fun showMenuItem(id: Int, show: Boolean, @Suppress("UNUSED_PARAMETER") order: Int) {
        // A missing item ends the call quietly.
        val item = menu.findItem(id) ?: return
        item.isVisible = show
        if (show) {
            // Showing the item forces IF_ROOM, replacing any ALWAYS or NEVER set earlier, for
            // example by bindMenu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // The title doubles as the content description, so an item shown as an icon still has
            // a spoken label.
            MenuItemCompat.setContentDescription(item, item.title)
        }
    }

    fun setCustomTitleView(layoutRes: Int) {
        // The earlier custom view is removed so that at most one custom title is ever attached.
        titleView?.let { removeView(it) }
        // The plain title is cleared so that it does not show beside the custom view.
        title = null
        // The view is inflated with the toolbar as parent to get fitting layout params, but it is
        // attached separately by addView.
        titleView = LayoutInflater.from(context).inflate(layoutRes, this, false).also { addView(it) }
    }

    /** Shows the section's title in the custom title view, or as the title. */
    fun bindSection(section: Section) {
        // This falls back to the plain title when there is no custom view or the custom view has
        // no header_title.
        val titleText = titleView?.findViewById<TextView>(IdRes.header_title)
        if (titleText != null) titleText.text = section.displayTitle else title = section.displayTitle
    }

    /** Puts a follow button for [section] at the end of the toolbar. */
    fun setupFollowButton(section: Section, navFrom: String?) {
        // The button is created and added only once; later calls reuse it.
        val button = followButton ?: FollowButton(context).also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END))
            followButton = it
        }
        // A null navFrom leaves the button's earlier value in place.
        navFrom?.let { button.from = it }
        button.setSection(section)
        button.visibility = View.VISIBLE
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /** Puts a personalize button at the end of the toolbar; a tap acts as the personalize menu item. */
    fun setupPersonalizeButton(section: Section) {
        val button = personalizeButton ?: ImageView(context).also {
            it.setImageResource(DrawableRes.icon_flip)
            it.contentDescription = context.getString(StringRes.personalize_for_you_title)
            // A tap goes through the same listener chain as a menu click, but only when the menu
            // holds a menu_personalize item; otherwise it does nothing.
            it.setOnClickListener { _ ->
                menu.findItem(IdRes.menu_personalize)?.let { item -> menuListeners.any { l -> l.onMenuItemClick(item) } }
            }
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END))
            personalizeButton = it
        }
        // The tag always holds the section from the latest call.
        button.tag = section
        button.visibility = View.VISIBLE
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    /** Marks the page as personalized: the subtitle says so. */
    fun showPersonalizedHeader(section: Section, navFrom: String?) {
        // This replaces any partner subtitle set by setupNavigation.
        subtitle = context.getString(StringRes.personalize_for_you_title)
    }

    fun hidePersonalizedHeader() {
        subtitle = null
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        // invalidate makes onDraw run again so that the change shows at once.
        invalidate()
    }

    /** Drops the text appearance set on the title, back to the plain toolbar title. */
    fun clearTitleStyle() {
        setTitleTextAppearance(context, androidx.appcompat.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled) {
            // The strip is one density unit tall: with density 3.0 and a height of 168, it spans
            // 165 to 168, which is 3 px or 1 dp.
            canvas.drawRect(0f, height - resources.displayMetrics.density, width.toFloat(), height.toFloat(), dividerPaint)
        }
    }
}
