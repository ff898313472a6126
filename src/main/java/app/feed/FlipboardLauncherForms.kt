package app.feed

import flipboard.service.UserManager

/** The Briefing Plus build sends its users on to the main app; any other build opens in-app. */
internal fun UserManager.shouldRedirectToFlipboard(): Boolean = isBriefingPlus()
