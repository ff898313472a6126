/*
 * Builds a single-choice list in code, asks TvLocalSectionStore for the local sections, and fills
 * the list when they arrive on the main thread. The subscription is bound to the activity, and a
 * failure only logs a warning, leaving the list empty. Tapping a row saves its position, launches
 * that section and closes this screen.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.feed.Logger
import app.feed.TvLocalSectionStore
import app.util.bindTo
import app.util.observeOnMainThread
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SectionLauncher
import rx.ResultSubscriber

/**
 * The local channel of the TV tab: lists the local sections the server offers, with the saved
 * (or the nearest) one checked; a tap saves the choice in [TvLocalSectionStore] and opens it.
 */
class FlipboardLocalTvActivity : FlipboardLocalTvHiltActivity() {
    private lateinit var listView: ListView

    override fun getScreenName(): String = "flipboard_tv_local"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        setContentView(listView)
        TvLocalSectionStore.fetchSections()
            .observeOnMainThread()
            .bindTo(this)
            .subscribe(object : ResultSubscriber<List<ValidSectionLink>>() {
                override fun onResult(result: List<ValidSectionLink>) {
                    showSections(result)
                }

                override fun onError(e: Throwable) {
                    Logger.main.warn("local TV sections failed: %s", e)
                }
            })
    }

    private fun showSections(sections: List<ValidSectionLink>) {
        // Row positions equal indexes into sections, which the click listener relies on; a section
        // with no title shows as an empty row.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, sections.map { it.title ?: "" })
        // The saved location wins; without one, the section the server ranks nearest.
        val checked = TvLocalSectionStore.selectedVisibleIndex.takeIf { it >= 0 } ?: TvLocalSectionStore.selectedIndex
        // Example: a visible index of -1 and a nearest index of 3 check row 3; when both are
        // negative, no row is checked.
        if (checked >= 0) {
            listView.setItemChecked(checked, true)
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            TvLocalSectionStore.saveLocalLocation(position)
            // finish() after the launch keeps this picker out of the back stack.
            SectionLauncher.factory.fromValidLink(sections[position]).launch(this, "flipboard_tv_local")
            finish()
        }
    }

    companion object launcher {
        fun start(activity: FlipboardActivity) {
            activity.startActivity(android.content.Intent(activity, FlipboardLocalTvActivity::class.java))
        }
    }
}
