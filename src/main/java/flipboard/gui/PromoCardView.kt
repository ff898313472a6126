/*
 * Card view that inflates its own title, description and two-button layout into itself and exposes
 * those child views as properties.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R

/**
 * Displays a card with title, description text and two action buttons
 */
class PromoCardView : ConstraintLayout {
  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  /**
   * All constructors end here; the card style is passed as the default style resource, and the
   * layout is inflated with this view as its parent.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context, attrs, defStyleAttr,
    R.style.NotificationPermissionCard
  ) {
    LayoutInflater.from(getContext()).inflate(R.layout.notification_permission_card, this)
  }

  /**
   * These views come from the layout inflated in the constructor, so only ids inside that layout
   * can be bound.
   */
  val titleTextView: TextView by bind(
    R.id.notification_permission_card_title
  )
  val descriptionTextView: TextView by bind(
    R.id.notification_permission_card_description
  )
  val actionButtonPrimary: IconButton by bind(
    R.id.notification_permission_card_action_button_primary
  )
  val actionButtonSecondary: IconButton by bind(
    R.id.notification_permission_card_action_button_secondary
  )
}
