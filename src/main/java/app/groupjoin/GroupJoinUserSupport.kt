package app.groupjoin

import flipboard.service.UserManager

/** A user who may only read (see [UserManager.isReadOnly]); group headers open nothing for them. */
internal val UserManager.isOptedOut: Boolean get() = isReadOnly
