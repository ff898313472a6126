/*
 * Shows the current user's sections as a tappable list of BagSource rows and reports the selected
 * ones through sourcesUpdated. The sources list is shared state: the adapter reads its size and
 * entries, holders toggle each entry's selected flag, and addSource replaces the whole list with a
 * new, preselected entry in front. The search button only passes this instance to showSearch,
 * leaving the caller to add picks through addSource.
 */
package bag

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import kj.ImageLoader
import app.feed.activity
import app.util.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section

class BagBoardSources(
    private val activity: FlipboardActivity,
    val sourcesUpdated: (selectedSources: List<BagSource>) -> Unit,
    private val shouldHide: (Section) -> Boolean = { section -> false },
    private val showSearch: (BagBoardSources) -> Unit
) {
    val view: View
    // Replaced rather than mutated; the adapter reads it live, so any replacement must be followed
    // by a notify call.
    private var sources: List<BagSource>
    private val adapter: SourceAdapter

    init {
        view = View.inflate(activity, R.layout.bag_board_sources, null)
        // Cover stories and sections matching shouldHide are left out. The image falls back from
        // the table-of-contents image to the topic image to one built from imageUrl; only
        // non-magazine sections are drawn rounded.
        sources = FlipboardManager.instance.currentUser.sections
            .filter { section -> !section.isCoverStoriesFeed && !shouldHide(section) }
            .map { section ->
                BagSource(
                    section.remoteId,
                    section.displayTitle ?: "Unknown",
                    section.authorName,
                    section.getTocItem()?.getAvailableImage()
                        ?: section.getTopicImage2()
                        ?: section.imageUrl?.let { Image(originalURL = it) },
                    !section.isMagazine,
                )
            }

        // Setup RecyclerView for sections list
        val grid = view.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)
        adapter = SourceAdapter(activity)
        grid.adapter = adapter
        grid.layoutManager = LinearLayoutManager(grid.activity)

        // Setup search
        view.findViewById<View>(R.id.search_button).setOnClickListener(::onSearchClick)
    }

    private fun onSearchClick(v: View?) {
        showSearch(this)
    }

    // Prepends the section already selected, without checking whether it is listed, then rebinds
    // all rows and reports the new selection.
    fun addSource(section: Section) {
        sources = listOf(
            BagSource(
                section.remoteId,
                section.displayTitle ?: "Unknown",
                section.authorName,
                section.getTocItem()?.getAvailableImage()
                    ?: section.getTopicImage2()
                    ?: section.imageUrl?.let { Image(originalURL = it) },
                !section.isMagazine,
                true
            )
        ) + sources
        adapter.notifyDataSetChanged()
        sourcesUpdated(sources.filter { it.selected })
    }

    inner class SourceViewHolder(private val activity: FlipboardActivity, parent: ViewGroup) :
        RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_source_item, parent, false)) {
        val imageView: FLMediaView by bindView(R.id.image)
        val titleView: FLTextView by bindView(R.id.title)
        private val subtitleView: FLTextView by bindView(R.id.subtitle)
        private val checkMarkView: View by bindView(R.id.check_mark)

        private var source: BagSource? = null

        init {
            itemView.setOnClickListener { onItemClick(it) }
        }

        /**
         * Flips the flag on the shared BagSource and updates the check mark directly, without the
         * adapter, then reports every selected entry across the list.
         */
        private fun onItemClick(v: View?) {
            source?.apply {
                selected = !selected
                checkMarkView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                sourcesUpdated(sources.filter { it.selected })
            }
        }

        fun bind(source: BagSource?) {
            this.source = source
            // A null source is stored but leaves the row's views unchanged.
            if (source == null) return

            ImageLoader.newRequestBuilder(activity)
                .fromImage(source.image).run {
                    // A source without an image loads the configured default magazine image over a
                    // gray placeholder.
                    when {
                        source.image != null ->
                            fromImage(source.image)
                        else ->
                            withItemImageUrl(FlipboardSettings.config.defaultMagazineImageURLString)
                                .placeholderRes(R.color.bg_gray5)
                    }
                }.apply {
                    // Rounded sources, the non-magazines, get the default border.
                    if (source.rounded) {
                        withDefaultBorder()
                    }
                }
                .into(imageView)
            titleView.text = source.title

            subtitleView.setTextOrHide(source.subtitle)

            checkMarkView.visibility = if (source.selected) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class SourceAdapter(private val activity: FlipboardActivity)
        : RecyclerView.Adapter<SourceViewHolder>() {
        /**
         * Counts the current list each time, so it reflects addSource once notified.
         */
        override fun getItemCount(): Int = sources.size

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            holder.bind(sources[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            = SourceViewHolder(activity, parent)
    }
}
