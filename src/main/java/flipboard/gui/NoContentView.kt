/*
 * Placeholder row for a section feed that has nothing to show. It acts as a SectionItemView with
 * no item, no binding and no sticky behaviour. setLoading chooses the title, body, spinner and a
 * single action button from four inputs, in priority order: connectivity, loading state, the
 * section's style, then whether all items are muted or the magazine is the user's own. The
 * button's handler opens the user's profile, the mute screen or the magazine. section is lateinit
 * and must be assigned before setLoading(false) or any button tap, and returning from the mute
 * screen triggers a refresh of that section's feed.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.section.GroupMagazineInvites
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.string as StringRes
import app.feed.Navigator
import app.feed.getActivity

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SectionItemView {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. bind does
     * not set it, so callers assign it directly.
     */
    lateinit var section: Section

    /**
     * Every argument is ignored; this view carries no feed item.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {}
    override fun setPosition(offset: Int): Boolean {
        return false
    }

    private fun onFeedButtonClick(view: View) {
        Navigator.openProfile(context, FlipboardManager.instance.currentUser.uid, "flip_feed")
    }

    /**
     * The result comes back through the listener passed here and goes to onMuteResult.
     */
    private fun onMuteButtonClick(view: View) {
        (context as FlipboardActivity).startActivityForResultWithListener(Intent(context, MuteActivity::class.java), 4354) { requestCode: Int, resultCode: Int, data: Intent? -> onMuteResult(requestCode, resultCode, data) }
    }

    private fun onMuteResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Refreshes the feed whatever the result code, since the mute list may have changed.
        FeedUpdater.updateFeed(section, false, false)
    }

    private fun onGalleNexClick(view: View) {
        // Opens the magazine, logs the click, then drops any pending invite prompt for this
        // magazine's remote id.
        MagazineSectionActions.openSectionMagazine(getActivity(this), section)
        MagazineSectionActions.logSectionClick(section)
        GroupMagazineInvites.forgetPromptedMagazine(section.remoteId)
    }

    fun setLoading(loading: Boolean) {
        val title = findViewById<TextView>(IdRes.Y9)
        val body = findViewById<TextView>(IdRes.X9)
        val progress = findViewById<View>(IdRes.V9)
        val forYouButton = findViewById<FLButton>(IdRes.W9)
        // Being offline wins over every other state. Only the title and spinner change, so the
        // body and button keep whatever visibility they had before.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            title.setText(StringRes.b7)
            progress.visibility = GONE
        } else if (loading) {
            title.setText(StringRes.B5)
            body.visibility = GONE
            progress.visibility = VISIBLE
        } else {
            // Styles are checked before muting and ownership; a section with both styles takes the
            // sharedWithYou branch. That branch leaves the body's visibility unchanged.
            if (section.hasStyle("sharedWithYou")) {
                title.setText(StringRes.j7)
                forYouButton.visibility = GONE
            } else if (section.hasStyle("flipsByFriends")) {
                title.setText(StringRes.I3)
                body.visibility = GONE
                forYouButton.visibility = VISIBLE
                forYouButton.setText(StringRes.M2)
                forYouButton.setOnClickListener { view: View -> onFeedButtonClick(view) }
            } else if (section.allItemsMuted()) {
                title.setText(StringRes.Q4)
                // getDimension returns pixels, hence the pixel unit.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenRes.T))
                body.visibility = VISIBLE
                body.setText(StringRes.R4)
                forYouButton.visibility = VISIBLE
                forYouButton.setText(StringRes.C6)
                forYouButton.setOnClickListener { view: View -> onMuteButtonClick(view) }
            } else {
                // True only when the section is a magazine whose remote id matches one of the
                // current user's magazines.
                val isOwnedMagazine = section.isMagazine && FlipboardManager.instance.currentUser.allMagazines().any { magazine -> magazine.remoteid == section.remoteId }
                if (isOwnedMagazine) {
                    title.setText(StringRes.e6)
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenRes.T))
                    body.visibility = VISIBLE
                    body.setText(StringRes.d6)
                    forYouButton.visibility = VISIBLE
                    forYouButton.setText(StringRes.ad)
                    forYouButton.setOnClickListener { view: View -> onGalleNexClick(view) }
                } else {
                    // The section's own empty-state text is used when it has one; otherwise a
                    // generic title is shown.
                    val noItemsTitle = section.noItemsText
                    if (noItemsTitle != null) {
                        title.setText(noItemsTitle)
                        forYouButton.visibility = GONE
                        body.visibility = GONE
                    } else {
                        title.setText(StringRes.ac)
                        forYouButton.visibility = GONE
                        body.visibility = GONE
                    }
                }
            }
            // Every online, non-loading branch ends with the spinner hidden.
            progress.visibility = GONE
        }
    }

    override fun getView(): View {
        return this
    }

    override fun getItem(): Nothing? {
        return null
    }

    override fun isSticky(): Boolean {
        return false
    }
}
