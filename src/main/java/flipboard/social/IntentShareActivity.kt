/*
 * Shows the share sheet for one feed item over an otherwise empty, transparent screen, or opens
 * the item's source URL in a browser when the item can't be found. createIntent packs the source
 * URL, section id, item id and nav-from tag. onCreate resolves the section and item from those
 * extras, and onResume asks FeedActionsViewModel to show the share action. Dismissing the sheet
 * finishes the activity.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SheetConfig
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.item.UrlItem as FeedItemRef

class IntentShareActivity : FlipboardActivity() {
    override fun getScreenName() = "intent_share"

    private val viewModel: FeedActionsViewModel by viewModels()
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing section id throws here, before any lookup.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        // An id not among the current user's sections still yields a Section built from just that
        // id, so the item lookup can proceed.
        section = FlipboardManager.instance.currentUser.findSection(sectionId) ?: Section(TocSection(sectionId))
        val itemId = intent.getStringExtra("item_id")
        val item = section.findItem(itemId)
        if (item != null) {
            setBottomSheetEnabled(true)
            // The bare View gives the activity content without anything visible, so only the sheet
            // shows.
            setContentView(View(this)) // set an "empty" view
            bottomSheet.apply {
                setBackgroundColor(Color.TRANSPARENT)
                setDefaultViewTransformer(null) // remove dimming view
            }
            this.item = item
            navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        } else {
            // Open the url in the browser
            // Without a URL there is nothing to show: finish, so onResume never reads the unset item
            val url = intent.getStringExtra("source_url") ?: return finish()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Ties the activity's lifetime to the sheet: once the user dismisses it, the screen closes
        // instead of staying empty.
        bottomSheet.addOnSheetDismissedListener { finishOnSheetDismiss(it) }
        viewModel.handleShareAction(SectionNavigation(this, section, navFrom), SheetConfig.ItemSheetConfig(item))
    }

    private fun finishOnSheetDismiss(view: BottomSheetLayout) {
        this@IntentShareActivity.finish()
    }

    companion object {
        fun createIntent(
            context: Context,
            section: Section,
            item: FeedItemRef<FeedItem>,
            navFrom: String
        ): Intent = Intent(context, IntentShareActivity::class.java).apply {
            // Kept as a fallback: onCreate opens this URL when the item id no longer resolves in
            // the section.
            putExtra("source_url", item.sourceUrl)
            putExtra("extra_section_id", section.remoteId)
            putExtra("item_id", item.id)
            putExtra("flipboard_nav_from", navFrom)
        }
    }
}
