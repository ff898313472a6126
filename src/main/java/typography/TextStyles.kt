package typography

import app.ui.typography.TypographyStyles

/** Text styles grouped by the screen part that uses them. */
object TextStyles {
    /** A status (a post's own text) in the feed. */
    object Status {
        /** Plain status text, auto-sized down from the headline size. */
        val headline get() = TypographyStyles.HeadlineStyles.headline1

        /** Status text that holds mentions. */
        val body get() = TypographyStyles.HeadlineStyles.headline3

        /** The names on the mention chips. */
        val mention get() = TypographyStyles.OverlineStyles.overline
    }
}
