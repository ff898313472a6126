/*
 * Builds a vertical RecyclerView of places an item can be flipped into, for the caller to place
 * through contentView. The constructor fills one mutable list with a header, a create-magazine row
 * and the user's magazines; when no magazines remain after filtering, it adds three suggested
 * magazines to create. The constructor then asks for the user's communities on the io scheduler
 * and, back on the main thread, appends them to that same list. Each entry's type number (0 to 3)
 * picks the view holder class. Tapping a magazine or community row calls flipInTo, and tapping a
 * create row opens the magazine creation screen.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.board.GalleNexNavigator
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import rx.ResultSubscriber
import app.R
import app.util.ColorHelper
import app.util.getColorCompat
import app.util.observeOnMainThread
import kj.ImageLoader
import app.util.bindTo
import app.feed.getActivity
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Presents the list of magazines and communities an item can be flipped into, along with entries for
 * creating a new magazine.
 */
class FlipUIPresenter(
    private val activity: FlipboardActivity,
    sectionId: String?,
    private val flipInTo: (Magazine) -> Unit
) {

    /**
     * An inner class, so it always reads the presenter's current items and flipInTo.
     */
    private val adapter: FlipUIAdapter = FlipUIAdapter()
    val contentView: RecyclerView = RecyclerView(activity)
    /**
     * Empty until the constructor assigns the list it builds; the adapter reads this field for
     * every count, type and bind.
     */
    private var items: List<FlipUIItemView> = emptyList()

    init {
        // Vertical and not reversed, so rows appear in the order they were added to items.
        contentView.layoutManager =
            LinearLayoutManager(contentView.getActivity(), LinearLayoutManager.VERTICAL, false)
        contentView.adapter = adapter

        // This local shadows the field. The same object is stored in this.items below and later
        // handed to onCommunitiesLoaded, so appending to it changes what the adapter reads.
        val items = mutableListOf<FlipUIItemView>()
        items.add(FlipUIItemView.FlipUIHeader(activity.resources.getString(R.string.magazines)))
        items.add(FlipUIItemView.FlipUIGalleNex(sectionId))

        // Drops any magazine whose remoteid equals sectionId, so the section the item comes from
        // is not offered as its own target.
        val myMagazines = FlipboardManager.instance.currentUser.allMagazines().filterNot { it.remoteid == sectionId }
        items.addAll(myMagazines.map { FlipUIItemView.FlipUIItem(it) })

        // Checked after filtering. For example, a user whose only magazine is the current section
        // gets an empty list here and sees the suggestions.
        if (myMagazines.isEmpty()) {
            items.add(FlipUIItemView.FlipUIHeader(activity.getString(R.string.suggested_magazines_to_make)))

            // All three suggestions are public and carry the same section id; they differ only in
            // title and tile color.
            val wordPressSuggestion = FlipUIItemView.FlipUICreateSuggestedMagazine(
                R.string.magazine_wordpress,
                R.color.magazine_wordpress_blue,
                MagazineVisibility.publicMagazine,
                sectionId
            )
            val tumblrSuggestion = FlipUIItemView.FlipUICreateSuggestedMagazine(
                R.string.magazine_tumblr,
                R.color.magazine_tumblr_purple,
                MagazineVisibility.publicMagazine,
                sectionId
            )
            val flipboardSuggestion = FlipUIItemView.FlipUICreateSuggestedMagazine(
                R.string.magazine_flipboard,
                R.color.magazine_flipboard_red,
                MagazineVisibility.publicMagazine,
                sectionId
            )
            items.add(wordPressSuggestion)
            items.add(tumblrSuggestion)
            items.add(flipboardSuggestion)
        }

        this.items = items
        // A full refresh, because the whole list was just replaced.
        adapter.notifyDataSetChanged()

        // The request runs on the io scheduler. Results are observed on the main thread before
        // doOnNext touches the list and the adapter.
        FlipboardManager.instance.flapClient.client
            .getMemberCommunities(FlipboardManager.instance.currentUser.uid)
            .subscribeOn(Schedulers.io())
            .bindTo(contentView)
            .observeOnMainThread()
            .doOnNext { result -> onCommunitiesLoaded(items, sectionId, result) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Runs after the first list is already shown, so communities always come after the magazines
     * and any suggestions.
     */
    private fun onCommunitiesLoaded(
        items: MutableList<FlipUIItemView>,
        sectionId: String?,
        communityListResult: CommunityListResult
    ) {
        // Uses the same remoteid filter as the magazines. If communities is null, or the filter
        // removes all of them, nothing is appended and no refresh happens.
        val communities = communityListResult.communities?.filterNot { it.remoteid == sectionId }
        if (!communities.isNullOrEmpty()) {
            val name =
                activity.resources.getString(R.string.profile_metric_groups_plural).uppercase()
            items.add(FlipUIItemView.FlipUIHeader(name))
            items.addAll(communities.map { FlipUIItemView.FlipUIItem(it) })

            // items is already the list held in this field, so this assignment keeps the reference
            // unchanged; the refresh is what shows the appended rows.
            this.items = items
            adapter.notifyDataSetChanged()
        }
    }

    private inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].type

        /**
         * onCreateViewHolder picks the holder class from the entry's type, and each FlipUIItemView
         * subclass fixes its own type, so the cast in the matching branch agrees with the entry at
         * that position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bindHeader(items[position] as FlipUIItemView.FlipUIHeader)
            } else if (holder is GalleNexViewHolder) {
                holder.bindItem(items[position] as FlipUIItemView.FlipUIGalleNex)
            } else if (holder is SuggestedMagazineViewHolder) {
                holder.bindItem(items[position] as FlipUIItemView.FlipUICreateSuggestedMagazine)
            } else if (holder is MagazineViewHolder) {
                holder.bindItem(items[position] as FlipUIItemView.FlipUIItem)
            }
        }

        /**
         * 0 gives a header, 1 the create-magazine row, 2 a suggested magazine; every other type,
         * in practice 3, gives a magazine row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            0 -> HeaderViewHolder(parent)
            1 -> GalleNexViewHolder(parent)
            2 -> SuggestedMagazineViewHolder(parent)
            else -> MagazineViewHolder(parent, flipInTo)
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_flip_ui_header, parent, false)) {

        private val headerTextView: TextView by bindView(R.id.flip_ui_header_text)

        fun bindHeader(header: FlipUIItemView.FlipUIHeader) {
            headerTextView.text = header.title
        }
    }

    /**
     * Its icon, texts and click listener are set once at creation; bindItem only updates the
     * section id that the listener reads.
     */
    private class GalleNexViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_flip_ui, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val imageView: ImageView by bindView(R.id.flip_ui_item_image_view)
        /**
         * Read when the row is tapped, so a recycled holder passes the section id from its latest
         * bind.
         */
        private var currentSectionId: String? = null

        init {
            // initial setup
            val activity = itemView.getActivity()

            // A plus icon tinted white on an oval background.
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_plus))
            imageView.setColorFilter(ColorHelper.getColorFilterForResource(activity, R.color.white))
            imageView.setBackgroundResource(R.drawable.oval_transparent)
            titleTextView.text = activity.getString(R.string.create_magazine)
            descriptionTextView.text = activity.getString(R.string.create_your_own_magazine)

            // The listener is attached once, so it uses the activity captured at creation and the
            // section id bound most recently.
            itemView.setOnClickListener {
                GalleNexNavigator.showGalleNexScreen(
                    activity,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    sectionId = currentSectionId
                )
            }
        }

        fun bindItem(magazineCreateItem: FlipUIItemView.FlipUIGalleNex) {
            currentSectionId = magazineCreateItem.currentSectionId
        }
    }

    /**
     * Reuses the item_flip_ui layout but hides the description. Fields cached by bindItem feed the
     * click listener, which is set only once.
     */
    private class SuggestedMagazineViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_flip_ui, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val imageView: ImageView by bindView(R.id.flip_ui_item_image_view)
        private var title: String? = null
        private var magazineVisibility: MagazineVisibility? = null
        private var currentSectionId: String? = null

        init {
            descriptionTextView.visibility = View.GONE

            itemView.setOnClickListener {
                GalleNexNavigator.showGalleNexScreen(
                    itemView.getActivity(),
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    sectionTitle = title,
                    visibility = magazineVisibility,
                    sectionId = currentSectionId
                )
            }
        }

        fun bindItem(suggestedMagazineCreateItem: FlipUIItemView.FlipUICreateSuggestedMagazine) {
            // The suggestion's color resource becomes the tile background.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.tileColorResId)

            // The resolved string is shown as the row title and also passed as the new magazine's
            // title when the row is tapped.
            title = itemView.context.getString(suggestedMagazineCreateItem.titleStringResId)
            titleTextView.text = title
            magazineVisibility = suggestedMagazineCreateItem.magazineVisibility
            currentSectionId = suggestedMagazineCreateItem.currentSectionId
        }
    }

    /**
     * Unlike the other holders, it replaces its click listener on every bind, so the listener
     * captures the magazine bound most recently.
     */
    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_flip_ui, parent, false)) {

        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val backgroundImageView: ImageView by bindView(R.id.flip_ui_item_image_view)

        fun bindItem(flipUIItem: FlipUIItemView.FlipUIItem) {
            val activity = itemView.getActivity()
            val magazine = flipUIItem.magazine
            titleTextView.text = magazine.title
            // Shows the visibility value's toString as the subtitle.
            descriptionTextView.text = magazine.magazineVisibility.toString()

            // The brand red color sits under the image that ImageLoader loads into the same view.
            backgroundImageView.setBackgroundColor(activity.getColorCompat(R.color.brand_red))
            ImageLoader.newRequestBuilder(activity).load(magazine.image).into(backgroundImageView)

            itemView.setOnClickListener {
                // Only community targets are gated. A private profile gets the make-profile-public
                // prompt and stops here. Otherwise, a flipboard account with an unconfirmed email
                // gets the confirm-email dialog and stops. With no flipboard account, userService
                // is null and the flip goes ahead.
                if (magazine.feedType == "community") {
                    val user = FlipboardManager.instance.currentUser
                    val flipboardAccount = user.findAccountByService("flipboard")
                    val userService = flipboardAccount?.userService
                    if (user.privateProfile) {
                        AppPromptManager.showMakeProfilePublicDialog(activity, "flip")
                        return@setOnClickListener
                    } else if (userService != null && !userService.confirmedEmail) {
                        AppPromptManager.showConfirmEmailDialog(
                            activity,
                            magazine.remoteid, magazine.title,
                            userService.email, "flip", "flip_ui"
                        )
                        return@setOnClickListener
                    }
                }

                // Reached for every non-community target, and for communities that pass both
                // checks.
                flipInTo(magazine)
            }
        }
    }

    /**
     * Each subclass fixes its type number (0 to 3), which getItemViewType returns and
     * onCreateViewHolder maps to a holder class. A new subclass needs a matching branch in both
     * adapter methods.
     */
    private sealed class FlipUIItemView(val type: Int) {

        class FlipUIHeader(val title: String) : FlipUIItemView(0)
        class FlipUIGalleNex(val currentSectionId: String?) : FlipUIItemView(1)
        class FlipUICreateSuggestedMagazine(
            val titleStringResId: Int,
            val tileColorResId: Int,
            val magazineVisibility: MagazineVisibility,
            val currentSectionId: String?
        ) : FlipUIItemView(2)

        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(3)
    }
}
