/*
 * Builds a bottom-sheet dialog of tappable action rows, headers, dividers, custom views and an
 * optional busy indicator, then shows it. Each add method appends a view to the end of one
 * container inside a content view that is inflated up front, and returns the same sheet so calls
 * chain. Only show() attaches that content view to the dialog, so adds are expected before it,
 * apart from the loading case described on setLoading. A running count of rows, custom views and
 * the busy view gates show(): with zero, nothing is displayed and an exception is recorded
 * instead.
 */
package app.feed

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.lazyDimen
import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.getColorCompat
import app.util.getThemeData
import app.util.setImageDrawableOrHide
import app.util.setTextOrHide

/**
 * Utility class for creating a list of actions.
 *
 * Actions can be either [.addActionFromResource] or [.addCustomView].
 */
class ActionSheet(private val context: Context) {

    /**
     * Dimensions are resolved lazily through lazyDimen and read only when a divider is built; the
     * pixel getters below truncate the float, so 1.75 becomes 1.
     */
    private val dividerHeight = context.lazyDimen(DimenRes.K)
    private val dividerMargin = context.lazyDimen(DimenRes.P)
    /**
     * Fallback colors read from the theme once, at construction; a zero resource id passed to the
     * add methods selects these.
     */
    private val dividerColor = context.getThemeData(ColorRes.e)
    private val actionTextColor = context.getThemeData(ColorRes.l)
    private val actionIconTint = context.getThemeData(ColorRes.l)

    /**
     * The dialog and its content view are created eagerly but joined only in show().
     */
    private val dialog = BottomSheetDialog(context)
    private val bottomSheetContentView = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_content, null) as ViewGroup
    private val actionView = bottomSheetContentView.findViewById<ViewGroup>(IdRes.action_sheet_content_container)
    private val doneButton = bottomSheetContentView.findViewById<View>(IdRes.done_button)
    private var loadingView: BusyIndicatorView? = null
    /**
     * Counts action rows, custom views and the busy view, but not dividers or headers; show()
     * refuses to display when it is zero, so a sheet holding only headers is never shown.
     */
    private var actionCount = 0

    private val dividerHeightPixels get() = dividerHeight.value.toInt()
    private val dividerMarginPixels get() = dividerMargin.value.toInt()

    fun addActionFromResource(
        titleResId: Int,
        subtitleRes: Int = 0,
        colorRes: Int = 0,
        subtitleColorRes: Int = 0,
        iconResId: Int = 0,
        iconResTint: Int = 0,
        checked: Boolean = false,
        textIconRight: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet {
        // A zero title id adds nothing and still returns this, so optional entries can be chained
        // without a check. Every other zero id means unset: no subtitle, no icon, or the theme
        // color for text, subtitle and icon tint.
        if (titleResId != 0) {
            val text = context.resources.getString(titleResId)
            addActionItem(
                title = text,
                subtitle = if (subtitleRes != 0) context.resources.getString(subtitleRes) else null,
                textColor = if (colorRes != 0) context.getColorCompat(colorRes) else actionTextColor,
                subTextColor = if (subtitleColorRes != 0) context.getColorCompat(subtitleColorRes) else actionTextColor,
                icon = if (iconResId != 0) ContextCompat.getDrawable(context, iconResId) else null,
                iconTint = if (iconResTint != 0) context.getColorCompat(iconResTint) else actionIconTint,
                checked = checked,
                textIconRight = textIconRight,
                dismissOnClick = dismissOnClick,
                onActionClickListener = onActionClickListener
            )
        }
        return this
    }

    fun addActionItem(
        title: CharSequence,
        subtitle: CharSequence? = null,
        textColor: Int = actionTextColor,
        subTextColor: Int = actionTextColor,
        icon: Drawable? = null,
        iconTint: Int = actionIconTint,
        checked: Boolean = false,
        textIconRight: Drawable? = null,
        dismissOnClick: Boolean = true,
        onActionClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet {
        // Blank titles, such as "" or "   ", are skipped silently and do not count toward the
        // action total.
        if (title.isNotBlank()) {
            val actionListItemHolder = ActionListItemHolder(actionView)
            // The caller's callback runs before the optional dismiss, so it can still read the
            // holder's views; with dismissOnClick false the sheet stays open after the tap.
            actionListItemHolder.itemView.setOnClickListener {
                onActionClickListener(actionListItemHolder)
                if (dismissOnClick) {
                    dialog.dismiss()
                }
            }
            actionListItemHolder.titleView.text = title
            actionListItemHolder.titleView.setTextColor(textColor)
            // setTextOrHide hides the subtitle view for a null subtitle; its color is set
            // regardless.
            setTextOrHide(actionListItemHolder.descriptionView, subtitle)
            actionListItemHolder.descriptionView.setTextColor(subTextColor)
            if (textIconRight != null) {
                // setCompoundDrawables uses the drawable's existing bounds, so textIconRight needs
                // bounds set by the caller to appear at the end of the title.
                actionListItemHolder.titleView.setCompoundDrawables(null, null, textIconRight, null)
                actionListItemHolder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.Q)
            }
            // The tint is applied even when a null icon leaves the view hidden.
            actionListItemHolder.iconView.setImageDrawableOrHide(icon)
            actionListItemHolder.iconView.setColorFilter(iconTint)
            // Unchecked rows use GONE rather than INVISIBLE, so the check mark takes no space.
            actionListItemHolder.selectedIconView.visibility = if (checked) View.VISIBLE else View.GONE
            actionView.addView(actionListItemHolder.itemView)
            actionCount++
        }
        return this
    }

    /**
     * Adds an arbitrary view to the action sheet, for example to implement a list of checkboxes.
     */
    fun addCustomView(view: View): ActionSheet {
        // The view is appended as given and counted as an action, so a sheet made only of custom
        // views can still be shown.
        actionView.addView(view)
        actionCount++
        return this
    }

    /**
     * Dividers are not counted as actions. Height and side margins come from the lazily read
     * dimensions; a nonzero resource id overrides the theme divider color.
     */
    fun addDivider(dividerColorResId: Int = 0): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(if (dividerColorResId != 0) context.getColorCompat(dividerColorResId) else dividerColor)
        val dividerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeightPixels)
        dividerParams.leftMargin = dividerMarginPixels
        dividerParams.rightMargin = dividerMarginPixels
        actionView.addView(divider, dividerParams)
        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflated against the container for its layout params without attaching, then appended;
        // headers are not counted as actions.
        val header = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_divider, actionView, false) as TextView
        header.text = headerText
        actionView.addView(header)
        return this
    }

    fun addHeaderResource(stringResId: Int): ActionSheet {
        // Resolves the string through the container's context, then delegates to addHeaderText.
        val text = actionView.context.resources.getString(stringResId)
        return addHeaderText(text)
    }

    fun addHeaderText(headerText: CharSequence): ActionSheet {
        val header = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_header, actionView, false) as TextView
        header.text = headerText
        actionView.addView(header)
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The view gets the container's layout params but is not attached; the caller adds it, for
     * example through addCustomView so it is counted.
     */
    fun createView(layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, actionView, false)
    }

    /**
     * Adds or removes the busy view that tells the user the items are still being loaded.
     * After calling show(), you must call this again to remove the busy view before adding any other views because it always adds the new view to the bottom.
     * You should add the busy view last and remove it first.
     * Eventually we should  add a proper API to replace the contents of the sheet.
     */
    fun setLoading(showLoading: Boolean): ActionSheet {
        // Works in both directions without repeats: asking to show twice adds one indicator, and
        // hiding when none exists does nothing. The indicator counts like an action, so a sheet
        // holding only it can be shown, and removing it lowers the count again.
        if (showLoading && loadingView == null) {
            val view = BusyIndicatorView(context)
            actionView.addView(view)
            actionCount++
            loadingView = view
        } else if (!showLoading && loadingView != null) {
            actionView.removeView(loadingView)
            actionCount--
            loadingView = null
        }
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    fun show() {
        // Content is attached only here; with a count of zero the dialog is not shown and an
        // IllegalStateException is handed to recordException.
        if (actionCount >= 1) {
            dialog.setContentView(bottomSheetContentView)
            dialog.show()
        } else {
            recordException(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
        }
    }

    fun setOnConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        // Reveals the done button and installs a show listener that fully expands the sheet; this
        // replaces any earlier show listener, and must be set before show() for the expansion to
        // happen.
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    // The callers' other names for the builders above.
    fun addItem(nameResId: Int, iconResId: Int = 0, iconTintResId: Int = 0, onClick: (ActionListItemHolder) -> Unit) =
        addActionFromResource(nameResId, iconResId = iconResId, iconResTint = iconTintResId, onActionClickListener = onClick)

    fun addTextItem(itemTitle: CharSequence, startIcon: Drawable? = null, dismissOnClick: Boolean = true, onClick: (ActionListItemHolder) -> Unit) =
        addActionItem(itemTitle, icon = startIcon, dismissOnClick = dismissOnClick, onActionClickListener = onClick)

    fun setHeaderText(headerText: CharSequence) = addHeaderText(headerText)

    fun setTitle(stringResId: Int) = addHeaderResource(stringResId)

    fun setOnDoneClickListener(onDoneClickListener: View.OnClickListener) = setOnConfirmClickListener(onDoneClickListener)

    fun inflate(layoutResId: Int) = createView(layoutResId)

    fun addActionFromResource(titleResId: Int, isSelected: Boolean, onActionClickListener: (ActionListItemHolder) -> Unit) =
        addActionFromResource(titleResId, checked = isSelected, onActionClickListener = onActionClickListener)

    companion object {
        /** The callers' name for this factory: `ActionSheet.FACTORY.create(context)`. */
        val FACTORY: Companion get() = this

        // Each call builds a new sheet with its own dialog and content view.
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}
