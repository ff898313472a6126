/*
 * Gives one place to choose the scheduler for blocking backend work. Schedulers.io grows its
 * thread pool as tasks block.
 */
package schedulers

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/** Where the backend tasks (FlapClient.FlapTask) run: off the main thread, on the I/O pool, as they block on the network. */
object TaskSchedulers {
    @JvmStatic
    fun taskScheduler(): Scheduler = Schedulers.io()
}
