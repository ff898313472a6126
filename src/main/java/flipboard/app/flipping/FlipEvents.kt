package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** The flips of the app's flip views, as events (e.g. the start of a flip stops a storyboard's panning). */
object FlipEvents {
    enum class Message { FLIP_STARTED }

    class Event(val message: Message)

    private val subject = PublishSubject.create<Event>().toSerialized()

    @JvmStatic
    fun events(): Observable<Event> = subject.hide()

    @JvmStatic
    fun post(message: Message) = subject.onNext(Event(message))
}
