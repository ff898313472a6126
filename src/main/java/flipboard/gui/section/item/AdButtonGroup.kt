/*
 * Builds one equal-width button per entry of an ad's button info, and rebuilds them from scratch
 * on each bind. The ad itself arrives separately through setVideoInfo, and each click reads it
 * only when the click happens. A click before setVideoInfo therefore passes a null ad to both the
 * logging and the handling calls.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * The row of buttons an ad brings ([Ad.ButtonInfo]): a tap logs the click with the ad's click
 * tracking URLs and opens the button's URL.
 */
class AdButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var ad: Ad? = null

    init {
        orientation = HORIZONTAL
    }

    fun bind(section: Section?, buttonInfo: Ad.ButtonInfo, clickTrackingUrls: List<String>?) {
        // Clearing first keeps a rebound view from stacking the buttons of earlier ads next to the
        // new ones.
        removeAllViews()
        buttonInfo.buttons.orEmpty().forEach { info ->
            addView(Button(context).apply {
                text = info.text
                setOnClickListener {
                    // The click is logged even when the host is not a FlipboardActivity or the
                    // button has no URL; only opening the URL needs both.
                    AdManager2.logAdClick(info.click_value, clickTrackingUrls, ad, false)
                    (context as? FlipboardActivity)?.let { activity ->
                        info.click_url?.let { url -> AdManager2.handleAdClick(activity, section, ad, url) }
                    }
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** The ad whose clicks the buttons report. */
    fun setVideoInfo(ad: Ad) {
        this.ad = ad
    }
}
