/*
 * Builds the short localized strings that decorate feed items, taking all wording from string
 * resources through the given Context. The functions keep no state. Multi-part texts are joined
 * with the resource dot separator, and non-YouTube bylines go on to linkifyText so the link's
 * title becomes a colored, clickable span. The brand styling uses the app manager's shared bold
 * typeface, and the greeting reads the device's default time zone and locale at call time.
 */
package app.feed

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import com.flipboard.data.models.ValidSectionLink
import flipboard.service.FlipboardManager as AppManager
import app.R
import text.TextCleaner
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object FeedTextFormatter {

    fun buildByline(
        context: Context,
        link: ValidSectionLink?,
        firstPart: String?,
        secondPart: String?,
        color: Int,
        typeface: Typeface?,
        isYouTube: Boolean,
        youtubeChannel: String?,
        onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence {
        // YouTube bylines ignore link, parts and color. A null channel becomes an empty string,
        // and the result is trimmed of surrounding whitespace.
        return if (isYouTube) {
            val byline = context.getString(
                R.string.byline_channel_on_service,
                youtubeChannel ?: "",
                context.getString(R.string.youtube)
            ).trim()
            byline
        } else {
            // Null parts are dropped, so a single part appears without any separator.
            val byline = listOfNotNull(firstPart, secondPart).joinToString(context.getString(R.string.dot_separator))
            if (link == null) byline
            else byline.linkifyText(listOf(link), color, typeface, onClickLink = onClickLink)
        }
    }

    fun buildAttribution(
        context: Context,
        publisher: String?,
        author: String?
    ): String {
        // This is a set, so a publisher and an author that clean to the same text appear once, not
        // twice.
        val authorSpec = setOfNotNull(
            publisher?.let(TextCleaner::clean),
            author?.let(TextCleaner::clean)
        )
        val separator = context.getString(R.string.dot_separator)
        return TextCleaner.clean(authorSpec.joinToString(separator))
    }

    fun buildReadMoreText(
        context: Context
    ): CharSequence {
        val spannable = SpannableString.valueOf(context.getString(R.string.read_more_on_app))
        val brandName = context.getString(R.string.app_title)
        // The search ignores case. If the translated sentence lacks the brand name, the text comes
        // back with no span.
        val brandNameIndex = spannable.indexOf(brandName, ignoreCase = true)
        if (brandNameIndex != -1) {
            spannable.setSpan(
                TypefaceStyleSpan(AppManager.instance.boldTypeface),
                brandNameIndex,
                brandNameIndex + brandName.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    fun buildGreeting(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hour = calendar.get(Calendar.HOUR_OF_DAY)

        // Hours 4–11 give morning, 12–18 afternoon and all other hours evening; for example, 02:00
        // counts as evening.
        val greetingRes = when {
            hour in 4..11 -> R.string.good_morning
            hour in 12..18 -> R.string.good_afternoon
            else -> R.string.good_evening
        }
        val greeting = context.resources.getString(greetingRes)
        // The second line is always month name, day and year in that order; only the month name
        // follows the locale.
        return greeting + "\n" + calendar.getDisplayName(
            Calendar.MONTH,
            Calendar.LONG,
            Locale.getDefault()
        ) + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR)
    }
}
