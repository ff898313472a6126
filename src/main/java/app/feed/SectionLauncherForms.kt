package app.feed

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.service.Section

// The forms FlipboardLauncher opens a section link in the app with.

/** A launcher for [link], opened from [ad] in [section] when given. */
internal fun SectionLauncher.Factory.create(link: ValidSectionLink, ad: Ad?, section: Section?): SectionLauncher =
    fromValidLink(link, ad, section)

/**
 * Opens the section titled [title], with [extras] added to its intent. The section screen shows
 * no subtitle, so [subtitle] is not passed on.
 */
internal fun SectionLauncher.open(context: Context, navFrom: String, title: String?, subtitle: String?, extras: Intent.() -> Unit) =
    launch(context, navFrom, title = title) { intent -> intent.extras() }
