/*
 * Setter-style functions over properties of the metric bar, the profile header and the face pile.
 * Most assign a single property. addMetrics wraps the caller's predicate so that null types are
 * rejected. updateMetrics stores its predicate, then adds or updates each metric in list order.
 */
package app.feed.holders

import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.Metric

// The setter forms the profile header and the section cover call on the metric bar, the profile
// header and the contributors' face pile.

fun MetricBar.setOnMetricClickListener(listener: (String) -> Unit) {
    onMetricClickListener = listener
}

fun MetricBar.setSelectedMetric(metricType: String?) {
    selectedMetric = metricType
}

fun MetricBar.setUnselectedTextColor(color: Int) {
    unselectedTextColor = color
}

/** [MetricBar.addMetrics] with a predicate over known metric types: no type is never selectable. */
fun MetricBar.addMetrics(metrics: List<Metric>, isSelectableMetric: (String) -> Boolean) =
    addMetrics(metrics) { metricType: String? -> metricType != null && isSelectableMetric(metricType) }

/** Updates the metrics already shown and adds the others. */
fun MetricBar.updateMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
    // The predicate is stored before the loop, so the bar already holds it when any metric in this
    // list is added or updated.
    selectableMetric = isSelectableMetric
    for (metric in metrics) {
        // A null result from addMetricAt sends the metric to updateMetric instead. A non-null
        // result means it was added and needs no update.
        if (addMetricAt(metric) == null) {
            updateMetric(metric)
        }
    }
}

fun ProfileHeaderView.setOnFollowersClickListener(listener: () -> Unit) {
    // The listener takes no arguments; the header decides when a followers tap has happened.
    onFollowersClickListener = listener
}

fun OverlappingFacePileView.setAvatarSize(size: Int) {
    avatarSize = size
}
