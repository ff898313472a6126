/*
 * Shows a horizontal row of tappable metric cells, at most one per metric type, tracked in a map
 * keyed by type. Cells are added with addMetric, addMetricAt or addMetrics, then refreshed in
 * place with updateMetric or updateMetricValue, which ignore types that were never added.
 * Selection passes through the selectableMetric predicate: assigning selectedMetric or tapping a
 * cell takes effect only when the predicate accepts the type, and the selected cell then shows
 * selectedTextColor while every other cell shows unselectedTextColor. The predicate rejects
 * everything by default, so it must be supplied, usually through addMetrics, before any selection
 * sticks.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.util.getThemeData
import flipboard.model.Metric
import metrics.getMetricDisplayName
import metrics.getMetricTypeDisplayName
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Keyed by metric type and kept in insertion order, but a cell added with addAtStart appears
     * first on screen while sitting last in this map.
     */
    private val metricViews = LinkedHashMap<String, MetricItemView>()

    /**
     * Both colors are read from the theme once. A cell picks them up only when its setSelected
     * runs, so changing them later does not restyle cells until their selection changes.
     */
    var selectedTextColor = getThemeData(context, ColorRes.l)
    var unselectedTextColor = getThemeData(context, ColorRes.p)
    var onMetricClickListener: ((String) -> Unit)? = null

    var selectedMetric: String? = null
        set(value) {
            // A rejected value leaves the field and every cell unchanged. With the default
            // predicate, selectedMetric stays null.
            if (selectableMetric.invoke(value)) {
                field = value
                for ((metricName, metricView) in metricViews) {
                    metricView.isSelected = value == metricName
                }
            }
        }

    /**
     * The default also rejects null, so selectedMetric cannot be cleared back to null unless the
     * predicate accepts null.
     */
    var selectableMetric: (String?) -> Boolean = { false }

    init {
        orientation = HORIZONTAL
    }

    fun addMetric(metric: Metric): View? {
        return addMetricAt(metric)
    }

    fun addMetricAt(metric: Metric, addAtStart: Boolean = false): View? {
        // A duplicate type is a no-op that returns null. metric.type must be non-null, because the
        // !! below throws otherwise.
        if (metricViews.containsKey(metric.type)) {
            return null
        }
        val metricItemView = MetricItemView(context)
        // setup runs before the cell is shown, so a type that is already selected appears selected
        // as soon as it is added.
        metricItemView.setup(metric.type!!)
        metricItemView.setValues(getMetricDisplayName(metric), metric.value)
        if (addAtStart) {
            addView(metricItemView, 0)
        } else {
            addView(metricItemView)
        }
        metricViews[metric.type!!] = metricItemView
        return metricItemView
    }

    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        // Click handlers read this property when they fire, so the new predicate also governs
        // cells that were added earlier.
        selectableMetric = isSelectableMetric
        for (metric in metrics) {
            addMetricAt(metric)
        }
    }

    fun updateMetric(metric: Metric, hideIfEmpty: Boolean = false) {
        val v = metricViews[metric.type]
        if (v != null) {
            v.setValues(getMetricDisplayName(metric), metric.value)
            // For example, raw 0 with hideIfEmpty true hides the cell; raw 0 with hideIfEmpty
            // false keeps it visible.
            v.visibility = if (metric.raw > 0 || !hideIfEmpty) View.VISIBLE else View.GONE
        }
    }

    fun updateMetricValue(metricType: String, value: Int, hideIfEmpty: Boolean = false) {
        val v = metricViews[metricType]
        if (v != null) {
            // The label comes from the type and the count, and the value text is the plain decimal
            // count; a value of 0 with hideIfEmpty set hides the cell.
            v.setValues(getMetricTypeDisplayName(metricType, value), value.toString() + "")
            v.visibility = if (value > 0 || !hideIfEmpty) View.VISIBLE else View.GONE
        }
    }

    /**
     * Declared inner so each cell reads the bar's predicate, selection, colors and click listener.
     */
    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(IdRes.L9)
        private val valueTextView: TextView by bindView(IdRes.M9)

        init {
            LayoutInflater.from(context).inflate(LayoutRes.W2, this)
            orientation = VERTICAL
            setBackgroundResource(DrawableRes.q1)
        }

        fun setValues(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        fun setup(metricType: String) {
            setOnClickListener {
                // A selectable tap goes through the selectedMetric setter, which deselects every
                // other cell. The listener below is notified on every tap, even when the type is
                // not selectable.
                if (selectableMetric.invoke(metricType)) {
                    selectedMetric = metricType
                    isSelected = true
                }
                onMetricClickListener?.invoke(metricType)
            }
            isSelected = metricType == selectedMetric
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            // Every selection change recolors both texts, which keeps the colors in step with the
            // selected state.
            val color = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(color)
            valueTextView.setTextColor(color)
        }
    }
}
