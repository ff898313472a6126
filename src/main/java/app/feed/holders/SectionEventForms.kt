/*
 * Thin extensions that let the holders reach the section event bus, its stream, a section metric,
 * the ad manager's last placed index and the native ad view's session callbacks. Each one forwards
 * to a single existing member.
 */
package app.feed.holders

import app.rx.ValueSubject
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable

// The forms MagazineViewHolder reaches the bus of section events under.

/** The bus of section events (contributors changed, ...). */
internal fun Section.Companion.eventBus(): ValueSubject<Section.SectionEvent> = sectionEventsBus

/**
 * This forwards to events(), giving the subject's values as an RxJava Observable that callers
 * subscribe to.
 */
internal fun <T : Any> ValueSubject<T>.observable(): Observable<T> = events()

/** The section's metric of type [metricName], under the argument name the topic header passes. */
internal fun Section.getMetricObservable(metricName: String) = getMetricObservable(type = metricName)

/** The feed index of the last ad placed, or -1. */
internal val flipboard.service.AdManager.lastPlacedIndex: Int get() = getLastPlacedIndex()

internal fun flipboard.gui.section.item.NativeAdItemView.setOnSessionBegun(listener: () -> Unit) {
    // Assigning a listener replaces any earlier one; only the last listener set is called.
    onSessionBegun = listener
}

internal fun flipboard.gui.section.item.NativeAdItemView.setOnSessionEnded(listener: () -> Unit) {
    // As with onSessionBegun, only the last listener set is kept.
    onSessionEnded = listener
}
