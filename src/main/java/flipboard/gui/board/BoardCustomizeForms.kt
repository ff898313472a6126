/*
 * Adapts members of the manager, Section and UserManager to the names the board customize forms
 * use; most of these simply forward a single property. requestSync is the only one with logic: it
 * syncs at once for a delay of zero or less, and otherwise schedules the sync on an RxJava timer.
 */
package flipboard.gui.board

import app.util.SyncListener
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.TimeUnit

/** The board debug (Maestra) button shows in debug builds only. */
val FlipboardManager.isMaestraEnabled: Boolean
    get() = FlipboardManager.isDebugBuild

/** A board just made from the home carousel starts with the server's suggested topics selected. */
val Section.shouldPreselectTopics: Boolean
    get() = isNewBoard

/** Once its topics are shown, a new board no longer waits to be customized. */
fun Section.setNeedsCustomize(needsCustomize: Boolean) {
    // Because both properties use isNewBoard, setNeedsCustomize(false) also turns
    // shouldPreselectTopics off.
    isNewBoard = needsCustomize
}

/** A board without a root topic is made of its topics only, so it can't be saved with none. */
val Section.requiresTopics: Boolean
    get() = isBoardWithoutRoot

/** The account whose state syncs to the server: the Flipboard account, once signed in. */
val UserManager.syncAccount: Account?
    get() = findAccountByService("flipboard")

/** Syncs the user state after [delayMillis], reporting to [callback] when done. */
fun UserManager.requestSync(callback: SyncListener<UserManager, UserManager.SyncStatus, Any>?, delayMillis: Long) {
    // For example, 0 or -5 syncs at once, while 2000 waits two seconds. The timer uses RxJava's
    // computation scheduler, so the delayed syncState runs off the main thread, and the
    // subscription is not kept, so it cannot be cancelled.
    if (delayMillis <= 0L) {
        syncState(callback)
    } else {
        Completable.timer(delayMillis, TimeUnit.MILLISECONDS).subscribe { syncState(callback) }
    }
}
