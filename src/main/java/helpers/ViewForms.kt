/*
 * Small view helpers. One ends a stream when its view detaches; the others show a snackbar from a
 * string resource or from ready text.
 */
package helpers

import android.view.View
import androidx.annotation.StringRes
import app.util.bindTo
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/** The stream, ended when [view] is detached (the callers' name for [bindTo]). */
fun <T : Any> Observable<T>.toView(view: View): Observable<T> = bindTo(view)

/** A snackbar with [textRes] on [view]. */
fun showSnackbar(view: View, activity: FlipboardActivity, @StringRes textRes: Int, duration: Int) {
    // The resource is resolved through the activity, so the text follows that activity's
    // configuration.
    Snackbar.make(view, activity.getString(textRes), duration).show()
}

/** A snackbar with [text] on [view]. */
fun showSnackbarText(view: View, text: CharSequence, duration: Int) {
    Snackbar.make(view, text, duration).show()
}
