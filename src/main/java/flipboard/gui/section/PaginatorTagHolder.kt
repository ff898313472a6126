/*
 * Exposes one top-level logger, fetched or created under the name "paginator".
 */
package flipboard.gui.section

import app.feed.Logger

val log = Logger.getOrCreate("paginator")
