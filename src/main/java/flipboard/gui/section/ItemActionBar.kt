/*
 * Binds a FeedItem and its Section into a vertical LinearLayout inflated from the item action bar
 * layout. bind sets the enablement and visibility of the Compose actions. For social items it also
 * fills in the counts and subscribes a CommentaryObserver, which attach adds and detach removes,
 * so the item refers to the bar only while the bar is in a window. Clicks reach the
 * activity-scoped FeedActionsViewModel through providers created in bind. onMeasure hides the
 * caption in short layouts, and the inverted setter recolours the bar.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import androidx.activity.viewModels
import app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.ShareHelper
import app.feed.getActivity
import social.ServiceType
import app.util.getColor
import app.util.getThemeData

/**
 * ItemActionBar - UI component for core item actions (like, comment, flip, share),
 * together with the item's attribution and caption.
 */
class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

	private val coreActionsBar by bindView<CoreActionsBar>(R.id.item_action_bar_core_actions)
	private val moreButton by bindView<FLChameleonImageView>(R.id.item_action_bar_more_button)
	val attribution by bindView<ItemActionBarAttribution>(R.id.item_action_bar_attribution)
	private val captionView by bindView<FLTextView>(R.id.item_action_bar_caption)
	val commentBoxDecorationView by bindView<CommentBoxDecorationView>(R.id.item_action_bar_comment_box_decoration)
	/**
	 * One observer instance is kept per bar and is moved between items as the bar is rebound.
	 */
	private val itemObserver: CommentaryObserver = CommentaryObserver(this)
	/**
	 * getActivity() runs during construction, so the context must already resolve to an activity.
	 * The ViewModel itself is created on first access and shared across that activity.
	 */
	private val feedActionsViewModel: FeedActionsViewModel by getActivity().viewModels()

	var item: FeedItem? = null
	var section: Section? = null
	private var configService: ConfigService? = null
	private var socialEnabled = false

	fun setCaption(item: FeedItem?, caption: String?) {
		captionView.setText(caption)
		showCommentBoxDecoration = caption != null
		// The local copy lets the click lambda capture a non-null section that a later bind cannot
		// change.
		val section = section
		if (item != null && section != null && caption != null) {
			captionView.setOnClickListener { v: View? -> onCaptionClick(this, section, item, v) }
		} else {
			// With no item, section or caption, the previous item's click listener is cleared.
			captionView.setOnClickListener(null as OnClickListener?)
		}
	}

	fun bind(section: Section, item: FeedItem, itemView: View) {
		// These are the same conditions under which the previous item's observer was added, so
		// only an observer that was registered gets removed.
		if (isAttachedToWindow && socialEnabled) {
			this.item?.removeObserver(itemObserver)
		}
		this.item = item
		this.section = section

		// Items with no social service name use the "flipboard" config service.
		val serviceName = item.socialServiceName() ?: "flipboard"
		configService = FlipboardManager.instance.getConfigService(serviceName)

		// Configure core actions
		val actionStates = coreActionsBar.coreActionStates
		val likeAction = actionStates.like
		// Like is enabled only when the item is likeable and the current user is logged in.
		likeAction.enabled = item.isLikeable && FlipboardManager.instance.currentUser.isLoggedIn
		// Like and share are shown only in personalized sections. Comment and flip stay visible.
		likeAction.visible = section.isPersonalized
		actionStates.comment.enabled = true
		val shareAction = actionStates.share
		shareAction.enabled = item.canShareLink
		shareAction.visible = section.isPersonalized
		actionStates.flip.enabled = item.canShareUrl()
		// Re-applies the current inverted state to the rebound bar and the more button.
		updateBarAppearance()
		// Recomputed for each item. For example, an item with a null socialActivityId from another
		// service gets no count refresh and no observer.
		socialEnabled = item.socialActivityId != null || item.service == ServiceType.flipboard.name
		if (socialEnabled) {
			updateActionStates(item)
			if (isAttachedToWindow) {
				item.addObserver(itemObserver)
			}
		}

		// Configure attribution and caption
		if (item.hasItemActionBarAttribution()) {
			attribution.visibility = View.VISIBLE
			attribution.bindFlipAttribution(section, item)
		} else if (item.isStatus) {
			attribution.visibility = View.VISIBLE
			attribution.bindItem(section, item)
		} else {
			// INVISIBLE rather than GONE, so the attribution's space stays reserved.
			attribution.visibility = View.INVISIBLE
		}
		setCaption(item, item.getCaptionText())

		// Set up ViewModel click handler with specific info providers
		coreActionsBar.onCoreActionClick = feedActionsViewModel.createCoreActionClickHandler(
			{ SectionNavigation(getActivity(), section, "layout") },
			{ ItemViewHolder.FeedItemViewHolder(item, itemView) },
			{ SectionInputRequest.ItemRequest(item) },
			{ FeedActionsListenerAlt.FeedItemTarget(item, itemView, item.topicName) },
			{ SheetConfig.ItemSheetConfig(item) }
		)
		
		moreButton.setOnClickListener { v: View -> onMoreClick(this, section, item, v) }
	}

	/**
	 * Changes made while detached were not observed, so the counts are refreshed when the observer
	 * is re-added.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		if (socialEnabled && item != null) {
			item!!.addObserver(itemObserver)
			updateActionStates(item!!)
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// This mirrors the attach check. A rebind while attached moves the observer to the new
		// item, so the removal targets the item that is observed.
		if (socialEnabled && item != null) {
			item!!.removeObserver(itemObserver)
		}
	}

	private fun updateActionStates(item: FeedItem) {
		val actionStates = coreActionsBar.coreActionStates

		val commentary = item.commentary

		val likeAction = actionStates.like
		// Like and share counts depend on whether the section is personalized, so this uses the
		// current section field, not a parameter.
		likeAction.count = commentary.likeCount(section?.isPersonalized == true)
		likeAction.active = item.isLiked
		actionStates.comment.count = commentary.commentCount()
		val shareAction = actionStates.share
		shareAction.count = commentary.shareCount(section?.isPersonalized == true)

	}

	var inverted = false
		set(inverted) {
			// Assigning the same value is a no-op, which avoids needless recolouring.
			if (inverted != field) {
				field = inverted
				updateBarAppearance()
				val textColor: Int
				if (inverted) {
					textColor = getColor(context, R.color.caption_text_inverted)
				} else {
					// The normal colour comes from the theme attribute, and the inverted colour is
					// a fixed resource.
					textColor = getThemeData(getContext(), R.attr.captionTextColor)
				}
				attribution.inverted = this.inverted
				captionView.setTextColor(textColor)
				captionView.updateSpanColors(inverted)
				commentBoxDecorationView.setInverted(inverted)
			}
		}

	private fun updateBarAppearance() {
		coreActionsBar.backgroundAlwaysDark = inverted
		ShareHelper.bindChameleonState(moreButton, inverted, false)
	}

	var showCommentBoxDecoration: Boolean = false
		set(show) {
			field = show
			commentBoxDecorationView.setVisibility(
				if (show) View.VISIBLE else View.GONE
			)
		}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Show the caption only when the available height exceeds 300dp and there is caption text.
		val compact = MeasureSpec.getSize(heightMeasureSpec) <= TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics
		)
		// For example, at density 2, 300dp is 600px. A height of 600px is compact and hides the
		// caption, while 601px shows it if there is text. An unspecified spec usually reports size
		// 0, which counts as compact.
		val showCaption = !compact && captionView.getText().length > 0
		captionView.setVisibility(if (showCaption) View.VISIBLE else View.GONE)
		// Overrides the decoration state that setCaption set, so the decoration follows the
		// caption's final visibility.
		showCommentBoxDecoration = showCaption
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
	}

	init {
		// Inflates the layout's children directly into this view, which the bindView lookups rely
		// on.
		LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar, this)
		orientation = VERTICAL
		setBackgroundResource(R.drawable.item_action_bar_background)
	}

	companion object {

		/**
		 * Updates the core action counts and states of the bar for an item
		 */
		fun bindCoreActions(bar: ItemActionBar, item: FeedItem) {
			// Refreshes only the counts and the liked state. Enablement and visibility are left as
			// bind set them.
			bar.updateActionStates(item)
		}

		private fun onCaptionClick(bar: ItemActionBar, section: Section, item: FeedItem, view: View?) {
			// Uses the Activity-scoped ViewModel
			val sectionContext = SectionNavigation(bar.getActivity(), section, "layout_item")
			bar.feedActionsViewModel.handleCommentAction(sectionContext, SectionInputRequest.ItemRequest(item))
		}

		private fun onMoreClick(bar: ItemActionBar, section: Section, item: FeedItem, view: View) {
			// Uses the Activity-scoped ViewModel
			val sectionContext = SectionNavigation(bar.getActivity(), section, "layout")
			// The tapped more button becomes the menu anchor.
			val flipConfig = FlipUiConfig.ItemFlipUiConfig(item, view)
			bar.feedActionsViewModel.handleOpenItemAction(sectionContext, flipConfig)
		}
	}
}
