/*
 * Shows a single-line, centered, bold, uppercase tag for a topic link and opens that topic's
 * section when tapped. Its text color and background come from three states in priority order:
 * selected, then inverted, then default. updateAppearance recomputes both whenever either flag
 * actually changes. XML attributes can replace the three backgrounds, the default text color and
 * the text size. When touchScalingEnabled is set, touches also go to a PressScaleHelper before
 * normal handling.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import app.util.getColor
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.color as ColorRes2
import app.R.drawable as DrawableRes
import app.R.styleable as StyleableRes
import app.feed.PressScaleHelper
import app.feed.prefixWithHashmark

class TopicTagView(context: Context, attrs: AttributeSet) : FLTextView(context, attrs, 0) {
    /**
     * Fallback size in dp, used only when the text-size attribute is absent.
     */
    private val textSize: Float
    private val touchScaler: PressScaleHelper
    var touchScalingEnabled: Boolean = false
    private var selectedBackgroundResId: Int
    private var invertedBackgroundResId: Int
    private var defaultBackgroundResId: Int
    private var defaultTextColorResId: Int

    private var inverted: Boolean = false
    /**
     * isSelected and setSelected use this field instead of the View's own selected state.
     */
    private var selected: Boolean = false

    init {
        textSize = 12F
        touchScaler = PressScaleHelper(this, .95f, 100)
        selectedBackgroundResId = DrawableRes.K1
        defaultBackgroundResId = DrawableRes.I1
        invertedBackgroundResId = DrawableRes.J1
        defaultTextColorResId = ColorRes2.k
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.normalBoldTypeface
        // Runs last so that XML values override the defaults set above.
        applyAttributes(attrs, 0)
    }

    private fun applyAttributes(set: AttributeSet, defStyle: Int) {
        context.theme.obtainStyledAttributes(set, StyleableRes.B0, defStyle, 0).run {
            // -1 means the attribute is absent; otherwise the pixel size is applied as is.
            val textSize = getDimensionPixelSize(StyleableRes.B0_C0, -1)
            if (textSize == -1) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, this@TopicTagView.textSize)
            } else {
                setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            selectedBackgroundResId = getResourceId(StyleableRes.B0_E0, selectedBackgroundResId)
            defaultBackgroundResId = getResourceId(StyleableRes.B0_F0, defaultBackgroundResId)
            invertedBackgroundResId = getResourceId(StyleableRes.B0_D0, invertedBackgroundResId)
            defaultTextColorResId = getResourceId(StyleableRes.B0_G0, defaultTextColorResId)
            // Both flags are still false here, so this applies the default text color and
            // background resolved just above.
            updateAppearance(inverted, selected)
            recycle()
        }
    }

    fun setInverted(inverted: Boolean) {
        // Unchanged values are skipped, so no redundant color or background work is done.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateAppearance(inverted, selected)
        }
    }

    private fun updateAppearance(inverted: Boolean, selected: Boolean) {
        val textColorResId: Int
        val backgroundResId: Int

        // Selected wins over inverted. For example, a tag that is both selected and inverted gets
        // the selected background, and in either case the text color is the same.
        if (selected) {
            textColorResId = ColorRes2.S
            backgroundResId = selectedBackgroundResId
        } else if (inverted) {
            textColorResId = ColorRes2.S
            backgroundResId = invertedBackgroundResId
        } else {
            textColorResId = defaultTextColorResId
            backgroundResId = defaultBackgroundResId
        }
        setTextColor(getColor(context, textColorResId))
        setBackgroundResource(backgroundResId)
    }

    override fun isSelected(): Boolean {
        return selected
    }

    /**
     * Each bind replaces the click listener. The section may be null and is passed on only as the
     * referrer.
     */
    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        val topicName = topicSectionLink.title
        setTopicText(topicName)
        setOnClickListener {
            val launcher = SectionLauncher.forFeedLinkWithReferrer(topicSectionLink, item.flintAd, section)
            launcher.launch(context, "topic_tag")
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            // The scaler sees the event first, then normal handling runs, so clicks still fire.
            touchScaler.handleTouch(event)
        }
        return super.onTouchEvent(event)
    }

    public override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            updateAppearance(inverted, selected)
        }
    }

    fun setTopicText(topicDisplayName: String?) {
        // A null name becomes "", is uppercased using the text's locale, and is then passed
        // through prefixWithHashmark.
        val capitalized = topicDisplayName.orEmpty().uppercase(textLocale)
        text = capitalized.prefixWithHashmark()
    }
}
