/*
 * Backs an AdapterView that lists every known layout template. Each row shows the template's name
 * and description and one or two preview views. Templates that do not fit the content area are
 * marked unavailable. The fit is measured in density-independent units and computed lazily on the
 * first rendered row, so the content container should already be measured by then. If it is not,
 * its width and height read as 0. Clicking a row adds a preview fragment over the activity's
 * content view.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import app.util.MathUtils
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.LayoutTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import app.R.color as ColorRes2
import app.R.dimen as DimenRes

class SectionTemplateAdapter(val activity: BaseActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    /**
     * The full list drives count, positions and clicks; pageTemplates only decides whether a row
     * is flagged as unavailable.
     */
    private val templates = LayoutTemplates.allTemplates
    private val itemSpacing: Int = activity.resources.getDimensionPixelSize(DimenRes.template_item_spacing)
    /**
     * Computed once and cached, so later changes to the container's size are not picked up.
     */
    private val pageTemplates by lazy {
        // add only the templates that should be available on this device.
        val w = activity.contentContainer.width
        val h = activity.contentContainer.height
        val scale = activity.resources.displayMetrics.density
        // Converts pixels to dp, e.g. 1080 px wide at density 3.0 gives 360.
        LayoutTemplates.templatesForSize((w / scale).toInt(), (h / scale).toInt())
    }

    override fun getItem(position: Int): SectionPageTemplate = templates[position]

    override fun getCount(): Int = templates.size

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Builds a fresh row on every call; convertView is never reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padding = resources.getDimensionPixelSize(DimenRes.template_item_padding)
            setPadding(padding, padding, padding, padding)
            addView(FLStaticTextView(activity).apply {
                text = "Name: ${template.name}"
            })
            addView(FLStaticTextView(activity).apply {
                text = "Description: ${template.description}"
            })
            if (!pageTemplates.contains(template)) {
                addView(FLStaticTextView(activity).apply {
                    text = "Unavailable for pagination on this device"
                })
            }
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The first preview has weight 10; on tablets a second one with weight 15 follows,
                // so the two split the row width 2:3 after the spacing margin.
                addView(SectionPageTemplateView(activity, template, true, pageTemplates.contains(template)), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10f))
                if (FlipboardManager.instance.isTablet) {
                    addView(SectionPageTemplateView(activity, template, false, pageTemplates.contains(template)), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15f).apply {
                        leftMargin = itemSpacing
                    })
                }
            })
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val template = getItem(i)
        // The fragment is added without a back stack entry.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TemplatePreviewFragment(template)).commit()
    }

    /**
     * The template's name is kept in the arguments, so a fragment recreated by the system finds the
     * same template again.
     */
    @SuppressLint("ValidFragment")
    class TemplatePreviewFragment() : BaseFragment() {
        /**
         * Stores only the template's name; the getter below looks the template up again on each
         * access.
         */
        internal constructor(template: SectionPageTemplate) : this() {
            arguments = Bundle().apply { putString("template", template.name) }
        }

        /**
         * Throws IllegalStateException if arguments were never set, and NoSuchElementException if
         * no template has the stored name.
         */
        private val template: SectionPageTemplate
            get() = LayoutTemplates.allTemplates.first { it.name == requireArguments().getString("template") }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
            return FLStaticTextView(inflater.context).apply {
                setBackgroundResource(ColorRes2.template_preview_background)
                text = MathUtils.describe(template)
            }
        }
    }
}
