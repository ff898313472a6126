package flipboard.gui.section

import app.feed.Logger

/**
 * Logger created or reused under the "paginator" tag.
 */
val paginatorKey = Logger.getOrCreate("paginator")
