/*
 * Gives fragments an Rx lifecycle by pushing each Android lifecycle callback into a
 * BehaviorSubject, which callers read or bind to through the LifecycleProvider methods.
 * Creation-side events (ATTACH, CREATE, CREATE_VIEW, START, RESUME) are emitted after the super
 * call, and teardown events (PAUSE, STOP, DESTROY_VIEW, DESTROY, DETACH) before it. Because of
 * this order, a stream bound to a teardown event ends while the fragment is still in its earlier
 * state. The class also routes toolbar menu clicks to onOptionsItemSelected and marks every intent
 * it starts.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.gui.actionbar.FLToolbar
import com.trello.rxlifecycle4.LifecycleProvider
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.RxLifecycle
import com.trello.rxlifecycle4.android.FragmentEvent
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import app.R

/**
 * Base class for fragments that need to be lifecycle aware.
 * It provides the lifecycle Observable using [LifecycleProvider].
 *
 */
open class BaseFragment : Fragment(), LifecycleProvider<FragmentEvent> {

    /**
     * A BehaviorSubject replays the latest event, so a stream subscribed mid-life still learns the
     * current lifecycle state.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    /**
     * Set in onDetach and cleared again in onAttach, so it is true only between a detach and the
     * next attach.
     */
    private var detached: Boolean = false

    /**
     * Delegates to flipboardActivity, whose nullable `as` cast gives null when detached and throws
     * if the host is another activity type.
     */
    val hostActivity: FlipboardActivity?
        get() = flipboardActivity

    /** Returns the activity as a [FlipboardActivity], or null if the fragment isn't attached to an activity
     *  @return the container flipboard activity, or null
     */
    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    override fun lifecycle(): Observable<FragmentEvent> {
        // hide() hands out a plain Observable, so callers can observe events but cannot push their
        // own into the subject.
        return lifecycleSubject.hide()
    }

    /**
     * Bound streams complete the first time the given event is emitted, for example DESTROY_VIEW.
     */
    override fun <T : Any> bindUntilEvent(event: FragmentEvent): LifecycleTransformer<T> =
        RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    /**
     * The end event is chosen from the latest event, so a stream subscribed after START completes
     * at STOP.
     */
    override fun <T : Any> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindFragment(lifecycleSubject)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }


    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(FragmentEvent.RESUME)
    }

    override fun onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // Menu clicks come from the toolbar inside this fragment's view if it has one, else from
        // the activity's toolbar; if neither exists, nothing is wired.
        if (hasOptionsMenu()) {
            (view.findViewById<FLToolbar>(R.id.toolbar) ?: flipboardActivity?.toolbar)?.addMenuItemListener { item ->
                onOptionsItemSelected(item)
            }
        }
    }

    override fun startActivity(intent: Intent) {
        // The marker is added only when absent, so a value the caller already set is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

}
