/*
 * Shows a section as a square tile with its title, premium and type icons, a loading spinner and
 * either a service sign-in prompt or an image with a placeholder. Assigning `section` binds the
 * tile at once. Attaching to a window subscribes to that section's item events, which toggle the
 * spinner and rebind the tile. On pointer hover, a lazily inflated overlay fades in with up to
 * three item titles, but only while no subtitle is shown. The tile's height is always forced to
 * equal its width.
 */
package app.drawer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import kj.ImageLoader
import app.feed.bindToView
import app.feed.isPremiumSection
import app.feed.prefixWithHashmark
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.ViewBindings
import flipboard.gui.section.FeedItemUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AppPreferences
import flipboard.service.UserManager
import rx.ResultSubscriber
import reactive.SingleResultSubscriber
import reactive.StreamOperator
import app.R
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.observeOnMainThread

class GridTileView(context: Context) : ConstraintLayout(context) {
    /** A view holder to display hover states when the user hovers the pointer over a section. */
    private class HoverViewHolder(private val hoverView: View) {
        /**
         * The number of title views, three, also caps how many item titles the hover query
         * collects.
         */
        val hoverTitleViews = arrayOf<FLStaticTextView>(
                hoverView.findViewById(R.id.hover_text_1),
                hoverView.findViewById(R.id.hover_text_2),
                hoverView.findViewById(R.id.hover_text_3))

        /**
         * Fades the overlay out but leaves it VISIBLE at alpha 0; only hideImmediately sets GONE.
         */
        fun hide() {
            hoverView.animate().alpha(0f)
                    .setDuration(200)
                    .withLayer()
                    .start()
        }

        /**
         * Shows one view per title and sets the rest to GONE, so two titles show views 1 and 2 and
         * hide view 3. The overlay is made VISIBLE before the fade so the alpha animation can be
         * seen.
         */
        fun show(titles: List<String>, color: Int) {
            val count = titles.size
            for (i in hoverTitleViews.indices) {
                val titleView = hoverTitleViews[i]
                if (i < count) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = titles[i]
                } else {
                    titleView.visibility = View.GONE
                }
            }
            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate().alpha(1f)
                    .setDuration(200)
                    .withLayer()
                    .start()
        }

        /**
         * Resets alpha to 0 as well, so the next show fades in from transparent rather than
         * appearing at once.
         */
        fun hideImmediately() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }

    /**
     * A null value is stored but nothing is rebound, so the previous content stays on screen. Item
     * events are only subscribed in onAttachedToWindow, so a section set after attach gets no
     * event subscription until the next attach.
     */
    var section: Section? = null
        set(value) {
            field = value
            if (value != null) {
                bindSection(value)
                setLoading(value.isInProgress)
            }
        }
    /**
     * Read by bindSection when the placeholder is drawn, so set it before assigning `section`,
     * because the setter binds at once.
     */
    var placeholderResId = 0

    /**
     * Runs before the delegated view properties below are read, so the children they look up
     * already exist.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.grid_tile, this)
    }

    private val titleTextView: TextView by ViewBindings.bindView(this, R.id.title)
    val imageView: FLMediaView by ViewBindings.bindView(this, R.id.image)
    private val subtitleTextView: TextView by ViewBindings.bindView(this, R.id.subtitle)
    private val gradientOverlayView: View by ViewBindings.bindView(this, R.id.gradient)
    private val iconView: ImageView by ViewBindings.bindView(this, R.id.icon)
    private val spinnerView: ProgressBar by ViewBindings.bindView(this, R.id.loading_spinner)
    private val typeIconView: ImageView by ViewBindings.bindView(this, R.id.type_icon)
    private val hoverViewsStub: ViewStub by ViewBindings.bindView(this, R.id.hover_views_stub)
    /**
     * Stays null until the first hover that qualifies for the overlay, which inflates the stub.
     */
    private var hoverViewHolder: HoverViewHolder? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loading shows the spinner. MiddleMarker and LoadError hide it and rebind, so the tile
        // picks up new content or its fallback. All other events are ignored.
        section?.let { section ->
            section.itemEventBus.events()
                .observeOnMainThread()
                .doOnNext {
                    when (it) {
                        is Section.SectionItemEvent.Loading -> setLoading(true)
                        is Section.SectionItemEvent.MiddleMarker,
                        is Section.SectionItemEvent.LoadError -> {
                            setLoading(false)
                            bindSection(section)
                        }
                        else -> {}
                    }
                }
                .bindToView(this)
                .subscribe(ResultSubscriber())
            // Clears the spinner and rebinds on every attach, even when the setter showed it
            // because the section was in progress.
            setLoading(false)
            bindSection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides the overlay at once so a tile that is attached again does not show a stale or
        // half-faded overlay.
        hoverViewHolder?.hideImmediately()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            val section = section
            // A visible subtitle means a sign-in tile or a tile without an image, and these never
            // get the overlay. A ViewStub can be inflated only once, so the holder is cached.
            if (section != null && subtitleTextView.visibility != View.VISIBLE) {
                var hoverViewHolder = hoverViewHolder
                if (hoverViewHolder == null) {
                    val hoverView = hoverViewsStub.inflate()
                    hoverViewHolder = HoverViewHolder(hoverView)
                    this.hoverViewHolder = hoverViewHolder
                }
                val viewHolder = hoverViewHolder
                // Flattens the section's items, takes each item's first title, drops blank titles,
                // keeps at most three and collects them into a list.
                section.itemsObservable()
                        .flatMap(StreamOperator())
                        .map { it.firstItemText() }
                        .filter { it.isNotBlank() }
                        .take(viewHolder.hoverTitleViews.size.toLong())
                        .toList()
                        .doOnSuccess { titles ->
                            if (subtitleTextView.isVisible) {
                                // The result arrives asynchronously, so the state is checked
                                // again: a subtitle may have appeared, the hover may have ended,
                                // or the tile may now hold another section.
                                viewHolder.hideImmediately()
                            } else if (isHovered && section == this.section) {
                                val tocItem = section.tocItem
                                // The first dominant colour, with each channel capped at 128 and
                                // alpha 150, keeps white text readable. For example, (200,100,60)
                                // becomes argb(150,128,100,60). With no toc item, image or
                                // colours, dark_gray is used.
                                val color = tocItem?.availableImage?.dominantColors?.getOrNull(0)?.let {
                                    Color.argb(
                                            150,
                                            it.red.coerceAtMost(128),
                                            it.green.coerceAtMost(128),
                                            it.blue.coerceAtMost(128))
                                } ?: context.getColorCompat(R.color.dark_gray)
                                viewHolder.show(titles, color)
                            }
                        }
                        .subscribe(SingleResultSubscriber())
            }
        } else {
            hoverViewHolder?.hide()
        }
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Setting isHovered makes the platform call onHoverChanged when the state changes, so
            // enter and exit drive the overlay. These two actions are consumed, and all other
            // actions go to the default handling.
            MotionEvent.ACTION_HOVER_ENTER -> isHovered = true
            MotionEvent.ACTION_HOVER_EXIT -> isHovered = false
            else -> return super.onHoverEvent(event)
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passes the measured width as an exact height, so a width of 300px gives a 300px-tall
        // square tile.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }

    /**
     * Hiding the spinner does not bring back the type icon; only bindSection decides that icon's
     * visibility.
     */
    private fun setLoading(loading: Boolean) {
        spinnerView.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            typeIconView.visibility = View.GONE
        }
    }

    private fun bindSection(section: Section) {
        // Clears the old image first so a reused tile never shows the previous section's picture.
        // Topic titles get a hashmark prefix.
        imageView.clear()
        val remoteId = section.remoteId
        var titleString: CharSequence? = section.displayTitle
        if (section.isTopic) {
            titleString = titleString?.prefixWithHashmark()
        }
        titleTextView.text = titleString
        if (section.isPremiumSection) {
            iconView.isVisible = true
            iconView.setImageDrawable(context.getDrawableCompat(R.drawable.ic_premium_t2))
        } else {
            iconView.isVisible = false
            iconView.setImageDrawable(null)
        }

        // A video icon wins over the topic icon. The video icon is untinted, the topic icon is
        // tinted medium gray, and with neither the icon is hidden.
        val typeIconDrawableResId = when {
            section.meta.videoIcon -> {
                typeIconView.imageTintList = null
                R.drawable.ic_videos_t2
            }
            section.isTopic -> {
                typeIconView.imageTintList = ColorStateList.valueOf(typeIconView.context.getColorCompat(R.color.medium_gray))
                R.drawable.ic_topic_s4
            }
            else -> null
        }
        if (typeIconDrawableResId != null) {
            typeIconView.setImageResource(typeIconDrawableResId)
        }
        typeIconView.isVisible = typeIconDrawableResId != null
        val manager = FlipboardManager
        // A known config service the user has no account for becomes a sign-in tile: gradient,
        // background from the service's hex tile colour (prefixed with '#' here, else cool_gray)
        // and the service's sign-in text or a default label. Color.parseColor throws
        // IllegalArgumentException on a malformed colour.
        if (manager.instance.hasConfigService(remoteId) && !manager.instance.currentUser.hasAccountForService(remoteId)) {
            gradientOverlayView.visibility = View.VISIBLE

            manager.instance.getConfigService(section.remoteId).also {
                val colorInt = if (it.tocServiceTileColor != null) Color.parseColor("#${it.tocServiceTileColor}") else context.getColorCompat(R.color.cool_gray)
                setBackgroundColor(colorInt)
                val configServiceLabel = it.tocSignInText()
                subtitleTextView.text = configServiceLabel ?: context.getString(R.string.service_grid_sign_in_default)
            }
            subtitleTextView.visibility = View.VISIBLE

        } else {
            // Undoes everything the sign-in branch may have set on a reused tile. The gradient
            // stays invisible until an image load emits.
            gradientOverlayView.isInvisible = true
            background = null
            subtitleTextView.text = null
            subtitleTextView.isVisible = false
            val placeholder = context.getDrawableCompat(placeholderResId)
            val tocItem = section.tocItem
            imageView.setDrawable(placeholder)

            val flipboardManager = manager.instance
            val briefingSectionImageUrl = section.meta.briefingSectionImageUrl
            // When the preference is on, a briefing image URL takes priority over the toc item's
            // image. With neither, the toc item's title is shown as a subtitle, which also
            // disables the hover overlay. With no toc item, only the placeholder remains.
            if (flipboardManager.currentUser.usesBriefingImages() && briefingSectionImageUrl != null) {
                ImageLoader
                        .newRequestBuilder(context)
                        .loadUrl(briefingSectionImageUrl)
                        .placeholder(placeholder)
                        .asView(imageView)
                        .bindToView(this)
                        .doOnNext {
                            // The gradient overlay is made visible only when the loader emits, not
                            // while the placeholder is shown.
                            gradientOverlayView.visibility = View.VISIBLE
                        }
                        .subscribe(ResultSubscriber())
            } else if (tocItem != null) {
                val availableImage = tocItem.availableImage
                if (availableImage != null) {
                    ImageLoader
                            .newRequestBuilder(context)
                            .loadImage(availableImage)
                            .placeholder(placeholder)
                            .asView(imageView)
                            .bindToView(this)
                            .doOnNext {
                                gradientOverlayView.visibility = View.VISIBLE
                            }
                            .subscribe(ResultSubscriber())
                } else {
                    subtitleTextView.setText(FeedItemUtils.getItemTitle(tocItem))
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        /**
         * A group yields its first child's title. A group with null or empty items falls back to
         * itself. A null title becomes "", which the hover filter drops.
         */
        private fun FeedItem.firstItemText(): String {
            val firstItem = if (isGroup) {
                items?.let {
                    it.getOrNull(0)
                }
            } else {
                null
            } ?: this
            return FeedItemUtils.getItemTitle(firstItem).orEmpty()
        }
    }
}

/**
 * Whether the user opted in (preference "use_briefing_images") to the briefing image of a
 * section on its contents tile.
 */
private fun UserManager.usesBriefingImages(): Boolean =
    AppPreferences.sharedPreferences.getBoolean("use_briefing_images", false)
