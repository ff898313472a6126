/*
 * Turns feed data into display text and styled spans, mostly as extension functions. The central
 * step is linkifyText, which both the author-link builder here and the byline builder in
 * FeedTextFormatter call: it first marks section-link titles and then marks every web URL in the
 * same SpannableString. The prefix and author helpers call StringFormatter, TextCleaner, the app
 * manager's shared typefaces or the remote settings config, so their output follows whatever those
 * hold when they run.
 */
package app.feed

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import app.model.Contributor
import app.util.StringFormatter
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager as AppManager
import flipboard.service.FlipboardSettings
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.R
import text.TextCleaner
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round

/**
 * Splits only on single spaces and uppercases a word's first char when it is lowercase, leaving
 * the rest alone; for example, "hello wORLD" gives "Hello WORLD". Runs of spaces yield empty
 * words, which are kept, so spacing is preserved.
 */
fun CharSequence.cleanWords(): String {
    return this.split(" ").joinToString(" ") { word -> word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } }
}

/**
 * Returns null when there is neither an author link title nor a display name. Otherwise it formats
 * the cleaned name into the "by" template and links the item's convertible section links.
 */
fun FeedItem.buildAuthorSectionLinks(
    context: Context,
    color: Int,
    typeface: Typeface? = null,
    onClickLink: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // Falls back to authorDisplayName only when there is no author section link or that link has
    // no title.
    val authorDisplayName =
        this.authorSectionLink?.title ?: this.authorDisplayName
    return authorDisplayName
        ?.let { TextCleaner.clean(it) }
        ?.let { StringFormatter.format(context.getString(R.string.by_author), it) }
        ?.linkifyText(
            this.sectionLinks?.run {
                // Links that fail conversion are dropped. linkifyText then keeps only the
                // "textLink" and "author" types, since includeAllLinks stays false.
                mapNotNull { it.toValidSectionLink() }
            },
            color = color,
            typeface = typeface,
            onClickLink = onClickLink
        )
}

/**
 * Returns the URL's host. It returns null when the string is not a parseable http or https URL or
 * when the host is on the config's blacklist; a null blacklist blocks nothing.
 */
fun String.attributionDomain(): String? {
    val httpUrl = this.toHttpUrlOrNull() ?: return null
    return httpUrl
        .host
        ?.takeUnless { FlipboardSettings.config.imageAttributionDomainBlacklist.orEmpty().contains(it) }
}

/**
 * The publisher slot takes the author link's title, else the source domain. buildAttribution then
 * collapses it with the author name when both clean to the same text.
 */
fun FeedItem.buildAuthorLine(context: Context): String {
    val authorDomain = this.authorSectionLink
        ?.title ?: this.sourceDomain
    return FeedTextFormatter.buildAttribution(context, authorDomain, this.authorDisplayName)
}

/**
 * Inserts '#' right before the first occurrence of substring; for example, "Follow Cats" with
 * "Cats" gives "Follow #Cats". The result is a plain String, so any spans on the receiver are
 * lost.
 */
fun CharSequence.insertHashMark(substring: String): CharSequence {
    val makeMeBold = StringBuilder(this)
    val insertHashMarkIndex = this.indexOf(substring)
    makeMeBold.insert(insertHashMarkIndex, '#').toString()
    return makeMeBold.toString()
}

/** [replaceCharWithDrawable] called with the text view as an argument. */
@JvmName("replaceCharWithDrawableIn")
fun replaceCharWithDrawable(textView: TextView, stringWithDrawable: CharSequence, drawableToShow: Drawable, stringIndexToReplace: Char) =
    textView.replaceCharWithDrawable(stringWithDrawable, drawableToShow, stringIndexToReplace)

/**
 * Shows the drawable in place of the first occurrence of the given char and sets the result as
 * this view's text.
 */
fun TextView.replaceCharWithDrawable(
    stringWithDrawable: CharSequence,
    drawableToShow: Drawable,
    stringIndexToReplace: Char
) {
    // ImageSpan draws with the drawable's bounds, so the drawable needs a size before it is
    // wrapped.
    drawableToShow.setBounds(
        0,
        0,
        drawableToShow.intrinsicWidth,
        drawableToShow.intrinsicHeight
    )
    val image = ImageSpan(drawableToShow)
    val ssb = SpannableString(stringWithDrawable)
    val indexToReplace = stringWithDrawable.indexOf(stringIndexToReplace)
    // The span is applied only when the char exists. Otherwise the
    // text is set unchanged.
    if (indexToReplace > -1 && indexToReplace < stringWithDrawable.length) ssb.setSpan(
        image,
        indexToReplace,
        indexToReplace + 1,
        0
    )
    this.text = ssb
}

/**
 * Picks a template by contributor count. None gives null, one or two list the names, and three or
 * more name only the first author and count the rest.
 */
fun List<Contributor>.joinAuthorNames(context: Context): CharSequence? {
    val authorNames = this.map { it.name }
    return when (this.size) {
        0 -> null
        1 -> StringFormatter.format(context.getString(R.string.by_author), authorNames[0])
        2 -> StringFormatter.format(
            context.getString(R.string.by_two_authors),
            authorNames[0],
            authorNames[1]
        )
        else -> {
            // Everyone but the first contributor counts as "others"; for example, 4 contributors
            // yield the first name plus 3.
            val othersCount = this.size - 1
            StringFormatter.format(
                context.getString(
                    if (othersCount == 1) R.string.by_author_and_one_other
                    else R.string.by_author_and_others
                ),
                authorNames[0],
                othersCount
            )
        }
    }
}

// Shortens large counts with a unit suffix, keeping one decimal when the tenths digit is not zero.
fun Int.formatCount():String{
    // Anything below 1000, negatives included, is returned as plain digits.
    if(this < 1000){
        return "$this"
    }
    // exp is the power of 1000 that fits, as ln(n)/ln(1000) truncated; for example, 1500 gives 1
    // and 2,500,000 gives 2.
    val exp = (ln(this.toDouble()) / ln(1000.0)).toInt()
    // Decimals drop to zero when the scaled value is 100 or more or its rounded tenths digit is 0:
    // 1500 gives "1.5k", 1999 gives "2k" and 123456 gives "123k". The suffix is the char at index
    // exp-1, and String.format uses the default locale's decimal separator.
    return String.format("%.${if((this / 1000.0.pow(exp) >= 100 || round(10 * (this/1000.0.pow(exp))) % 10 == 0.0)) 0 else 1}f%c", this / 1000.0.pow(exp),"kMGTPE"[exp-1]);
}

/**
 * Builds "# " in the light typeface at alpha 0.5, then appends the receiver, whose own spans
 * SpannableStringBuilder.append carries over. The result is an immutable SpannedString.
 */
fun CharSequence.prefixWithHashmark(): CharSequence {
    return SpannableStringBuilder().apply {
        val alphaSpan = AlphaSpan(0.5f)
        // The builder is still empty, so start and hashMarkStart are both 0 and both spans cover
        // exactly the "# " prefix.
        val start = this.length
        val lightTypeface = AppManager.instance.lightTypeface
        val typefaceSpan = TypefaceStyleSpan(lightTypeface)
        val hashMarkStart = this.length
        this.append("# ")
        this.setSpan(typefaceSpan, hashMarkStart, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(alphaSpan, start, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.append(this@prefixWithHashmark)
    }.let { SpannedString(it) }
}

/**
 * Works in two passes over one SpannableString: section links get click and typeface spans over
 * their titles, then every web URL match gets a URL span plus the typeface.
 * SpannableString.valueOf returns the receiver itself when it already is a SpannableString, so
 * those spans can land on the caller's object.
 */
fun CharSequence.linkifyText(
    links: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface? = null,
    includeAllLinks: Boolean = false,
    onClickLink: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    val spannableString = SpannableString.valueOf(this)
    (if (includeAllLinks) links else links?.filter { it.type == "textLink" || it.type == "author" })?.forEach { link ->
        val linkTitle = link.title?.let { TextCleaner.clean(it) }
            ?: link.name?.let { TextCleaner.clean(it) }
        // Title is preferred over name, both cleaned; links with neither are skipped.
        if (linkTitle != null) {
            // A stored position wins. Only without one is the first text match used, so a title
            // repeated in the text links only its first occurrence, and a title not found gives -1
            // and is skipped.
            val startLinkIndex = link.positions?.getOrNull(0)
                ?: spannableString.indexOf(linkTitle)
            if (startLinkIndex > -1) {
                val endLinkIndex = startLinkIndex + linkTitle.length
                // Without a callback, no click span is added and the title only gets the typeface.
                // The click span paints its text in the given color.
                if (onClickLink != null) {
                    spannableString.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) = onClickLink(link)
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = color
                            }
                        },
                        startLinkIndex,
                        endLinkIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                typeface?.let { spannableString.setSpan(
                    TypefaceStyleSpan(it),
                    startLinkIndex,
                    endLinkIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                ) }
            }
        }
    }
    // URLs are matched after the link spans are set, so a URL inside a link title gets both kinds
    // of span.
    val webUrlMatcher = android.util.Patterns.WEB_URL.matcher(spannableString)
    while (webUrlMatcher.find()) {
        val matchStart: Int = webUrlMatcher.start()
        val matchEnd: Int = webUrlMatcher.end()
        spannableString.setSpan(
            TextSpanUtils.HttpsUrlSpan(webUrlMatcher.group(), color),
            matchStart,
            matchEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        typeface?.let {
            spannableString.setSpan(
                TypefaceStyleSpan(typeface),
                matchStart,
                matchEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    return spannableString
}

/**
 * Works like prefixWithHashmark, but the mark is "#" alone with no trailing space, in the black
 * typeface at full alpha.
 */
fun CharSequence.prefixWithBoldHashmark(): CharSequence {
    return SpannableStringBuilder().apply {
        val alphaSpan = AlphaSpan(1f)
        val start = this.length
        val blackTypeface = AppManager.instance.blackTypeface
        val typefaceSpan = TypefaceStyleSpan(blackTypeface)
        val hashMarkStart = this.length
        this.append("#")
        this.setSpan(typefaceSpan, hashMarkStart, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(alphaSpan, start, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.append(this@prefixWithBoldHashmark)
    }.let { SpannedString(it) }
}

/** A topic's title as the menus show it: with the light "# " mark in front. */
fun formatTopicTitle(title: CharSequence): CharSequence = title.prefixWithHashmark()
