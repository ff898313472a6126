package metrics

import flipboard.model.Metric

/** The label shown for [metric]: the server's display name, else its type. */
fun getMetricDisplayName(metric: Metric): String = metric.displayName ?: metric.type ?: ""

/**
 * The label for a metric known only by type, before the server has sent its display name: the
 * type itself, whatever the count.
 */
fun getMetricTypeDisplayName(metricType: String, @Suppress("UNUSED_PARAMETER") value: Int): String = metricType
