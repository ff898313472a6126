/*
 * Holds a shared logger, obtained through Logger.getOrCreate, for the home carousel pager.
 */
package flipboard.gui.board

import app.feed.Logger

val homeCarouselPagerTag = Logger.getOrCreate("home carousel pager")
