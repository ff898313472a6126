/*
 * One process-wide ValueSubject of Any is kept and returned, so posters and observers share it.
 */
package events

import app.rx.ValueSubject

/** The app-wide event bus (logout…): observers subscribe to [bus] and get what is posted after. */
object AppEvents {
    private val bus = ValueSubject<Any>()

    @JvmStatic
    fun bus(): ValueSubject<Any> = bus
}
