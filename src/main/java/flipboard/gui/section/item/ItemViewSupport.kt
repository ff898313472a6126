/*
 * Thin adapters that give item views the names and call shapes they use, each forwarding to an
 * existing member on the image loader, views, models, managers or Rx types. None holds state. A
 * few add logic of their own: measureWithSpecs skips absent or gone children, setActive loops over
 * media children, and logVastProgress picks the percent and adds pause tracking. asFlowable
 * buffers every value for a slow consumer, so memory grows with the backlog, and the bindToView
 * overloads end a stream when its view detaches.
 */
package flipboard.gui.section.item

import android.view.View
import app.feed.getActivity
import app.feed.bindToView
import app.util.isInDarkTheme
import app.util.lerp
import app.util.isNotNullOrEmpty
import flipboard.activities.FlipboardActivity
import kj.ImageLoader

// The request forms the item views use, joined to kj.ImageLoader's builder.

/** Crops the image to a circle (the loader's border transform, with no border). */
internal fun ImageLoader.ImageRequestOptions.circle(): ImageLoader.ImageRequestOptions = withDefaultBorder()

/** GIFs play by default in the loader, so an animated request is the plain one. */
internal fun ImageLoader.ImageRequestOptions.animated(): ImageLoader.ImageRequestOptions = this

/** Measures a child with the given specs as they are (margins not subtracted); gone children are skipped. */
internal fun flipboard.gui.MarginViewGroup.Companion.measureWithSpecs(view: android.view.View?, widthSpec: Int, heightSpec: Int) {
    // A null or GONE child is left unmeasured, so its measured size stays whatever it was before.
    if (view == null || view.visibility == android.view.View.GONE) return
    view.measure(widthSpec, heightSpec)
}

/** The hosting activity of a view (the callers' form of View.getActivity()). */
internal fun getActivity(view: View): FlipboardActivity = view.getActivity()

/** A group item's subtitle, sent in its group render hints. */
internal val flipboard.model.FeedItem.subtitle: String? get() = groupRenderHints?.subtitle

/** Whether the section has an overflow menu of its own (magazine, board, cover stories or topic menus). */
internal fun flipboard.service.Section.canShowMenu(): Boolean = isMagazine || isBoard || isBoardWithoutRoot || isCoverStoriesFeed || isTopic

/** The user may edit a section they own or contribute to. */
internal fun flipboard.service.UserManager.canEditSection(section: flipboard.service.Section): Boolean =
    section.isOwnedBy(this) || section.canContribute(this)

/**
 * The name the item views use for getMagazineByTarget; the target is passed through unchanged.
 */
internal fun flipboard.service.UserManager.getMagazineForTarget(target: String?) = getMagazineByTarget(target)

/**
 * The function form of Context.isInDarkTheme, for callers without the extension in scope.
 */
internal fun isInDarkTheme(context: android.content.Context): Boolean = context.isInDarkTheme()

/** The overlays drawn over an item (from its customizer's render hints). */
internal val flipboard.model.FeedItem.overlayCustomizations: List<flipboard.model.OverlayCustomizations>? get() = getOverlayCustomizations()

// A carousel item's activation locks the rotation (as DiscoveryModuleCarousel does); deactivation restores it.
internal fun FlipboardActivity.onItemActivated(allowed: Boolean, permanent: Boolean) = setRotationState(allowed, permanent)
/**
 * The two activation names are aliases of one call, so a view may use either.
 */
internal fun FlipboardActivity.onItemViewActivated(allowed: Boolean, permanent: Boolean) = setRotationState(allowed, permanent)
internal fun FlipboardActivity.onItemDeactivated() = restoreOrientation()
/**
 * Like the activation pair, both deactivation names restore the same orientation.
 */
internal fun FlipboardActivity.onItemViewDeactivated() = restoreOrientation()

/** Text with its language (the language sets the text's locale and direction). */
internal fun flipboard.gui.FLStaticTextView.setText(text: CharSequence?, language: String?) = setTextWithLanguage(text, language)

/**
 * Binds the topic tag from the item and its topic link under the name the item views call.
 */
internal fun flipboard.gui.TopicTagView.bind(section: flipboard.service.Section?, item: flipboard.model.FeedItem, topicSectionLink: flipboard.model.FeedSectionLink) =
    bindTopic(section, item, topicSectionLink)

/** A text size in whole units of [unit] (e.g. pixels from getDimensionPixelSize). */
internal fun android.widget.TextView.setTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

/** Starts or stops the animated images (GIFs) of the group's media views with the page. */
internal fun flipboard.gui.FLMediaViewGroup.setActive(active: Boolean) {
    // Only direct children are checked; media views nested deeper in the group are neither started
    // nor stopped.
    for (i in 0 until childCount) {
        // Children that are not media views, or whose drawable is not Animatable (a still image or
        // none), are skipped.
        val drawable = (getChildAt(i) as? flipboard.gui.FLMediaView)?.getDrawable() as? android.graphics.drawable.Animatable ?: continue
        if (active) drawable.start() else drawable.stop()
    }
}

/** The request is complete once its image is set; build() hands it on as it is. */
internal fun ImageLoader.ImageRequest.build(): ImageLoader.ImageRequest = this

/** Stops the background's pan (the panning view's cancelAnimation). */
internal fun flipboard.gui.PanningImageView.stopPanning() = cancelAnimation()

/** The subject's values as a Flowable (as app.rx.EventBus offers its events). */
internal fun <T : Any> app.rx.ValueSubject<T>.asFlowable(): io.reactivex.rxjava3.core.Flowable<T> =
    events().toFlowable(io.reactivex.rxjava3.core.BackpressureStrategy.BUFFER)

/** The stream, ended when [view] is detached (the non-extension form of app.feed's bindToView). */
internal fun <T : Any> bindToView(source: io.reactivex.rxjava3.core.Observable<T>, view: View): io.reactivex.rxjava3.core.Observable<T> =
    source.bindToView(view)

/**
 * The Flowable is converted to an Observable first, giving up backpressure, so both overloads
 * return a view-bound Observable.
 */
internal fun <T : Any> bindToView(source: io.reactivex.rxjava3.core.Flowable<T>, view: View): io.reactivex.rxjava3.core.Observable<T> =
    source.toObservable().bindToView(view)

/** Linear interpolation from [startValue] to [endValue] by [value] (the call form of app.util's Float.lerp). */
internal fun lerp(value: Float, startValue: Float, endValue: Float): Float = value.lerp(startValue, endValue)

/** The ad views' named form of MarginViewGroup's layoutBottomAligned. */
internal fun layoutBottomAligned(child: View?, bottom: Int, left: Int, right: Int, horizontalGravity: Int): Int =
    flipboard.gui.MarginViewGroup.layoutBottomAligned(child, bottom, left, right, horizontalGravity)

/** Loads into the image view of a media view. */
internal fun ImageLoader.ImageRequest.intoMediaView(mediaView: flipboard.gui.FLMediaView) = into(mediaView)

/** The item's call-to-action label (sent as cta_text). */
internal val flipboard.model.FeedItem.callToActionText: String? get() = cta_text

/** A Flint ad whose Google Ad Manager creative (its item's native ad) carries video. */
internal val flipboard.model.Ad.isDfpVideoAd: Boolean get() = item?.dfpMediaContent?.hasVideoContent() == true

/**
 * The getter form of autoplayWithoutSound that the video ad views call.
 */
internal fun flipboard.model.CustomizationsRenderHints.getAutoplayWithoutSound(): Boolean = autoplayWithoutSound

/**
 * Reports a VAST video's progress to its quartile metrics and tracking URLs; [duration] is the
 * percent played (as the video view's duration callback gives it) and [overlayFlags] the quartiles
 * already fired. A completed video counts as 100%; a paused one also fires the pause tracking.
 */
internal fun flipboard.gui.board.AdHelper.logVastProgress(
    duration: Int,
    metricValues: flipboard.model.AdMetricValues?,
    vast: flipboard.model.Vast?,
    overlayFlags: BooleanArray,
    isPaused: Boolean,
    isCompleted: Boolean
) {
    // The VAST tracking events are parsed once per call and shared by the progress report and the
    // pause report.
    val tracking = ads.VastParser.getTrackingEvents(vast)
    // A completed video reports 100 whatever duration says. For example, a callback giving 98 at
    // completion is still logged as 100. The same overlayFlags array goes in on every call and
    // holds the quartiles fired so far.
    trackPlaybackPercent(percentComplete = if (isCompleted) 100 else duration, events = metricValues, tracking = tracking,
        firedQuartileMetrics = overlayFlags, isVideoAd = true, immediate = false)
    // Pause tracking is sent in addition to the progress report, not in place of it, on every call
    // where isPaused is set.
    if (isPaused) {
        firePauseTracking(metricValues, null, tracking, true)
    }
}

/** The call form of app.util's Collection.isNotNullOrEmpty. */
internal fun <T> isNotNullOrEmpty(collection: Collection<T>?): Boolean = collection.isNotNullOrEmpty()
