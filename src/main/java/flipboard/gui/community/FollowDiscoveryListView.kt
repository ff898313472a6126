/*
 * Shows a header above up to ten topic rows suggested for following, and keeps a reserve of
 * further topics to swap in. showTopics filters the topics and binds them to rows that
 * onFinishInflate created, and puts every topic into a reserve map. onMeasure hides rows that do
 * not fit the height and drops the fitted topics from that reserve. When a row reports a follow,
 * animateReplacement takes the next reserve topic and fades the row out, and
 * ReplaceAnimationListener rebinds the row and fades it back in. onFinishInflate must run before
 * showTopics, since the rows exist only after it.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.feed.Logger
import app.groupjoin.FollowDiscoveryTopics
import app.groupjoin.SectionLinkView
import app.util.nullIfEmpty
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.item.FeedItemPage
import app.feed.item.SectionFeedItem
import app.R.dimen as DimenRes
import app.R.id as IdRes

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {

    /**
     * Finishes a replacement once the fade-out ends. It logs the swap when the debug topic is
     * enabled, rebinds the row to the reserve topic with the view's current section, and then
     * fades the row back in.
     */
    class ReplaceAnimationListener(
            private val sectionLink: SectionLinkView,
            private val replacement: SectionFeedItem<FeedItem>,
            private val view: FollowDiscoveryListView
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            with (FollowDiscoveryTopics.followDiscoveryTopic) {
                if (isEnabled) {
                    // Topics other than Logger.main get their name appended to the base tag.
                    Log.d(if (this === Logger.main) Logger.baseTag else "${Logger.baseTag}: $name",
                            "Replacing topic: [${sectionLink.item?.title}] -> [${replacement.title}]\n" +
                                    "Remaining reserve topics (${view.remainingTopicsToShow.size}): ${view.remainingTopicsToShow.values.map { "[${it.title}]" }}"
                    )
                }
            }
            sectionLink.bind(replacement, view.section)

            // setListener(null) removes this listener from the row's animator, so the end of the
            // fade-in does not run another rebind. The new topic starts appearing 500 ms after the
            // fade-out ends and takes 300 ms.
            sectionLink.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .setStartDelay(500)
                    .start()
        }
    }

    /**
     * Set by showTopics and read by ReplaceAnimationListener when rebinding; it is null until the
     * first showTopics call.
     */
    private var section: Section? = null

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * When set, onMeasure uses this value as the view's height in place of the height from the
     * parent's spec.
     */
    var maxHeight: Int? = null

    /**
     * Holds topics not yet shown, keyed by id. mutableMapOf keeps insertion order, so replacements
     * follow the order of the list passed to showTopics.
     */
    private val remainingTopicsToShow = mutableMapOf<String, SectionFeedItem<FeedItem>>()

    private val headerContainer: View by ViewBindings.bindView(this, IdRes.header_container)
    /**
     * Filled once by onFinishInflate with exactly ten rows, which every showTopics call reuses.
     */
    private val childViews = mutableListOf<SectionLinkView>()

    private val childViewMargin: Int by ViewBindings.bindDimen(this, DimenRes.child_view_margin)
    private val space: Int by ViewBindings.bindDimen(this, DimenRes.item_space)

    // Fades the followed topic out and swaps in the next reserve topic
    private fun animateReplacement(view: SectionLinkView) {
        // The topic is removed before the animation starts, so a second follow during the fade
        // takes the next topic. With an empty reserve, the row stays as it is.
        remainingTopicsToShow.keys.firstOrNull()?.let { key ->
            remainingTopicsToShow.remove(key)?.let {
                view.animate()
                        .alpha(0f)
                        .setStartDelay(500)
                        .setDuration(300)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .setListener(ReplaceAnimationListener(view, it, this)).start()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Creates ten rows, all hidden at first. The first row gets childViewMargin as its top
        // margin, and the rest get item_space as the gap between rows. The cast relies on addView
        // having given each row MarginLayoutParams.
        for (i in 1..10) {
            with(SectionLinkView(context)) {
                childViews.add(this)
                this@FollowDiscoveryListView.addView(this)
                (if (i == 1) childViewMargin else space).also {
                    val params = layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(params.leftMargin, it, params.rightMargin, params.bottomMargin)
                    layoutParams = params
                }
                visibility = View.GONE
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var startingTop = paddingTop
        val startingLeft = paddingLeft
        val measuredRight = r - l - paddingRight
        // Each layoutTop call returns the vertical space it used, so the header and then each row
        // are stacked top to bottom from paddingTop.
        startingTop += MarginViewGroup.layoutTop(headerContainer, startingTop, startingLeft, measuredRight, Gravity.CENTER)
        childViews.forEach { child ->
            startingTop += MarginViewGroup.layoutTop(child, startingTop, startingLeft, measuredRight, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Wrapping maxHeight in an AT_MOST spec and reading its size gives maxHeight itself, so a
        // maxHeight of 600 yields 600 whatever the parent offers.
        val height = maxHeight?.let {
            MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST))
        } ?: MeasureSpec.getSize(heightMeasureSpec)
        var availableHeight = height - paddingTop - paddingBottom
        measureChildSimple(headerContainer, widthMeasureSpec, heightMeasureSpec)
        // The header's space is subtracted first, so the rows only get what is left below it.
        availableHeight -= MarginViewGroup.getMeasuredHeightWithMargins(headerContainer)

        childViews.forEach { child ->
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)

            MarginViewGroup.getMeasuredHeightWithMargins(child).let {
                // Each row is checked on its own. With 400 px left and 120 px rows, three rows fit
                // (360 px); the fourth needs 120 but only 40 remain, so it is hidden, though a
                // shorter later row could still fit. A row hidden here stays GONE until showTopics
                // makes it visible again.
                if (child.visibility == View.VISIBLE && availableHeight >= it) {
                    availableHeight -= it
                    child.item?.let {
                        // A topic in a fitting row leaves the reserve, so it is never used as a
                        // replacement. Topics of rows hidden here stay available.
                        if (remainingTopicsToShow.remove(it.id) != null) {
                            with(FollowDiscoveryTopics.followDiscoveryTopic) {
                                if (isEnabled) {
                                    Log.d(if (this === Logger.main) Logger.baseTag else "${Logger.baseTag}: $name",
                                            "Showing [${it.title}] in initial list")
                                }
                            }
                        }
                    }
                } else {
                    child.visibility = View.GONE
                }
            }
        }
        // The view reports the full width and height it was given, not the total height of its
        // rows.
        setMeasuredDimension(width, height)
    }

    fun showTopics(section: Section, item: FeedItemPage<FeedItem>) {
        this.section = section
        // Only SectionFeedItem entries of the page are treated as topics; other item types are
        // dropped.
        val originalSectionFeedItems = item.items.filterIsInstance<SectionFeedItem<FeedItem>>()
        // Prefer topics the user does not follow yet, fall back to the full list
        val anonymousItems = originalSectionFeedItems.filter {
            (
                    FlipboardManager.instance.currentUser.findSection(it.legacyItem.remoteId)?.isFollowed
                        ?: false
                    ).not()
        }

        // A topic whose remoteId matches no section of the current user counts as unfollowed and
        // stays in the preferred list.
        val sectionFeedItems = anonymousItems.nullIfEmpty() ?: originalSectionFeedItems

        if (sectionFeedItems.isNotEmpty()) {
            with(FollowDiscoveryTopics.followDiscoveryTopic) {
                if (isEnabled) {
                    Log.d(if (this === Logger.main) Logger.baseTag else "${Logger.baseTag}: $name",
                            "${sectionFeedItems.size} topics to show: ${sectionFeedItems.map { "[${it.title}]" }}\n" +
                            "Original list (${originalSectionFeedItems.size}): ${originalSectionFeedItems.map { "[${it.title}]" }}"
                    )
                }
            }
        } else {
            with(FollowDiscoveryTopics.followDiscoveryTopic) {
                if (isEnabled) {
                    Log.d(if (this === Logger.main) Logger.baseTag else "${Logger.baseTag}: $name",
                            "No topics to show\nOriginal list (${originalSectionFeedItems.size}): ${originalSectionFeedItems.map { "[${it.title}]" }}"
                    )
                }
            }
        }

        remainingTopicsToShow.clear()
        // Topics sharing an id collapse into one entry holding the last such topic, kept at the
        // position where that id was first inserted.
        sectionFeedItems.forEach {
            // Every topic first goes into the reserve, and onMeasure removes the ones that fit.
            // Entries from earlier calls are cleared first.
            remainingTopicsToShow[it.id] = it
        }

        // zip stops at the shorter list, so at most 10 topics are bound. Views beyond the list
        // are hidden.
        childViews.zip(sectionFeedItems).forEach { (sectionLink, replacement) ->
            sectionLink.visibility = View.VISIBLE
            sectionLink.bind(replacement, section)
            // Assigning here replaces any callback set by an earlier call, so a row triggers one
            // replacement per follow.
            sectionLink.onFollow = { animateReplacement(it) }
        }
        childViews.drop(sectionFeedItems.size).forEach { it.visibility = View.GONE }
    }

}
