/*
 * Gathers small helpers used across the app: scheduler shortcuts for RxJava 2 and RxJava 3
 * observables, view helpers that show or hide a view by its content or toggle the soft keyboard,
 * null-on-empty conversions, resource and theme lookups, and a main-thread postDelayed. Most are
 * stateless wrappers over one platform or library call. The lazily created main-looper Handler
 * behind postDelayed is the only shared state. Several helpers are repeated as plain functions or
 * in the AndroidUtils object, so they can be called with the receiver passed as an argument.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers as AndroidSchedulers3
import io.reactivex.rxjava3.core.Observable as Observable3
import io.reactivex.rxjava3.schedulers.Schedulers as Schedulers3
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun <T> Observable<T>.observeOnIo() = observeOn(Schedulers.io())

fun <T> Observable<T>.observeOnMainThread() = observeOn(AndroidSchedulers.mainThread())

/**
 * Visibility is set from the same null check, so a null drawable both hides the view and clears
 * any image it showed before.
 */
fun ImageView.setImageDrawableOrHide(drawable: Drawable?) {
    visibility = if (drawable != null) View.VISIBLE else View.GONE
    setImageDrawable(drawable)
}

/**
 * The text is always set, but whitespace-only text still hides the view: "  " is written and the
 * view becomes GONE.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
    setText(text)
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}

/**
 * Does nothing when the system service is not an InputMethodManager.
 */
fun View.showKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
        this,
        InputMethodManager.SHOW_IMPLICIT
    )
}

fun <T> Observable<T>.subscribeOnComputation() = subscribeOn(Schedulers.computation())

fun <T> Observable<T>.subscribeOnIo() = subscribeOn(Schedulers.io())

fun <T> Observable<T>.subscribeOnMainThread() = subscribeOn(AndroidSchedulers.mainThread())

/**
 * The string becomes the body as UTF-8 bytes, with media type text/json.
 */
fun String.toJsonRequestBody(): RequestBody {
    return toRequestBody("text/json".toMediaTypeOrNull())
}

/**
 * Only whitespace counts as blank, so "  " gives null while " a " is returned unchanged.
 */
fun <T : CharSequence> T.nullIfBlank(): T? {
    return if (isBlank()) null else this
}

fun <T : Collection<*>> T.nullIfEmpty(): T? {
    return if (isEmpty()) null else this
}

/**
 * For example, "abcdefgh".ellipsize(5) has length 8 > 5 and 5 > 2, so it gives take(3) + ".." =
 * "abc..", which is 5 chars. When maxLength is at most the indicator length (say 2), the string is
 * returned whole however long it is.
 */
fun String.ellipsize(maxLength: Int, omissionIndicator: String = ".."): String {
    return if (length <= maxLength || maxLength <= omissionIndicator.length) this else
        take(maxLength - omissionIndicator.length) + omissionIndicator
}

/** The same as [ellipsize], under the name the mention code uses. */
fun String.truncate(maxLength: Int): String = ellipsize(maxLength)

/**
 * A null element is skipped and gives null. Otherwise the result is that of add, which is false
 * when the element is already present.
 */
inline fun <T> MutableSet<in T>.addToSet(element: T?) = element?.let { add(element) }

/**
 * Uses this view's window token, so only the keyboard attached to that window is hidden.
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun Context.createTempImageFile(extension: String): File? {
    // The millisecond timestamp keeps names apart, and createTempFile adds its own random part
    // between prefix and suffix.
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
    return try {
        // Uses the internal cacheDir when externalCacheDir is null, for example when external
        // storage is unavailable.
        File.createTempFile("temp_image_${timestamp}_", ".$extension", externalCacheDir ?: cacheDir).apply { deleteOnExit() }
    } catch (e: IOException) {
        // A failure to create the file gives null instead of throwing, so callers must check the
        // result.
        null
    }
}

/** The same, in the call form the flip composer uses. */
@JvmName("createTempImageFileIn")
fun createTempImageFile(context: Context, extension: String): File? = context.createTempImageFile(extension)

/**
 * Walks with an explicit iterator so the first match can be removed in place through iter.remove.
 * It stops at that match and gives null when nothing matches.
 */
fun <T> MutableIterable<T>.findFirst(
    removeIfFound: Boolean = false,
    predicate: (T) -> Boolean
): T? {
    val iter = iterator()
    while (iter.hasNext()) {
        val next = iter.next()
        if (predicate(next)) {
            if (removeIfFound) {
                iter.remove()
            }
            return next
        }
    }
    return null
}

fun Intent.getAndRemoveIntExtra(name: String, defaultValue: Int): Int {
    // The value is read before the extra is removed, so only the first call sees it and later
    // calls get defaultValue.
    return getIntExtra(name, defaultValue).also { removeExtra(name) }
}

fun Intent.getAndRemoveStringExtra(key: String): String? {
    return getStringExtra(key).also { removeExtra(key) }
}

fun Context.getColorCompat(@ColorRes colorId: Int): Int {
    return ContextCompat.getColor(this, colorId)
}

fun Context.getDrawableCompat(@DrawableRes drawableId: Int): Drawable {
    // The !! throws when ContextCompat finds no drawable, unlike the top-level getDrawable below,
    // which returns null.
    return ContextCompat.getDrawable(this, drawableId)!!
}

/**
 * From API 24 this takes the first locale in the configuration's list, since older releases have
 * only the single deprecated locale field.
 */
val Configuration.localeCompat: Locale
    get() = if (SDK_INT >= Build.VERSION_CODES.N) {
        locales[0]
    } else {
        @Suppress("DEPRECATION")
        locale
    }

fun SharedPreferences.getStringOrNull(key: String): String? {
    return getString(key, null)
}

/** The same as [SharedPreferences.getStringOrNull], in the call form that takes the preferences first. */
@JvmName("stringOrNullOf")
fun getStringOrNull(prefs: SharedPreferences, key: String): String? = prefs.getStringOrNull(key)

fun Context.getStringResourceOrNull(@StringRes resId: Int): String? {
    // Id 0 means no resource, so it maps to null instead of calling getString, which would throw
    // Resources.NotFoundException.
    return if (resId == 0) null else getString(resId)
}

fun SharedPreferences.getStringSetOrNull(key: String): Set<String>? {
    return getStringSet(key, null)
}

fun Context.getThemeBoolean(
    @AttrRes attrResId: Int,
    defaultValue: Boolean = false): Boolean {
    val value = TypedValue()
    // Resolves the attribute to a resource, then reads that same attribute from the resource's
    // style. defaultValue is returned when the style holds no boolean for it.
    theme.resolveAttribute(attrResId, value, true)
    val typedArray = obtainStyledAttributes(value.resourceId, intArrayOf(attrResId))
    val boolean = typedArray.getBoolean(0, defaultValue)
    // The typed array is recycled only after the value has been copied out.
    typedArray.recycle()
    return boolean
}

fun Context.getThemeData(@AttrRes attrResId: Int): Int {
    val value = TypedValue()
    // Because resolveRefs is true, references are followed and the final raw data is returned, so
    // a color attribute yields its ARGB int.
    theme.resolveAttribute(attrResId, value, true)
    return value.data
}

fun <T> Collection<T>?.isNotNullOrEmpty() = this != null && isNotEmpty()

fun CharSequence?.containsOrIgnoreCase(other: CharSequence, ignoreCase: Boolean = false): Boolean {
    // A null receiver gives false. Case is ignored only when ignoreCase is passed as true,
    // whatever the name says.
    return this?.contains(other, ignoreCase = ignoreCase) ?: false
}

fun Float.lerp(startValue: Float, endValue: Float): Float {
    // The receiver is the fraction: 0.25f.lerp(10f, 20f) = 10 + 0.25 * 10 = 12.5. Fractions
    // outside 0..1 extrapolate past the ends.
    return startValue + this * (endValue - startValue)
}

fun PackageManager.isPackageEnabled(packageName: String): Boolean {
    return try {
        getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun Context.isInDarkTheme(): Boolean {
    // uiMode is masked to its night bits first, so other flags packed into it, such as the UI
    // type, don't affect the result.
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

fun Float.inverseLerp(initialValue: Float, finalValue: Float): Float {
    // This is the inverse of lerp: 12.5f.inverseLerp(10f, 20f) = 2.5 / 10 = 0.25. Equal bounds
    // divide by zero in floats, giving NaN or infinity rather than throwing.
    return (this - initialValue) / (finalValue - initialValue)
}

/** The same as [Float.inverseLerp], in the call form that takes the value first. */
@JvmName("inverseLerpOf")
fun inverseLerp(value: Float, initialValue: Float, finalValue: Float): Float = value.inverseLerp(initialValue, finalValue)

fun <T> Observable<T>.observeOnComputation() = observeOn(Schedulers.computation())

// The same scheduler helpers for RxJava 3 streams.
fun <T : Any> Observable3<T>.observeOnIo(): Observable3<T> = observeOn(Schedulers3.io())

/**
 * The RxJava 3 variants bound T to Any because RxJava 3 streams carry no null items.
 */
fun <T : Any> Observable3<T>.observeOnMainThread(): Observable3<T> = observeOn(AndroidSchedulers3.mainThread())

fun <T : Any> Observable3<T>.observeOnComputation(): Observable3<T> = observeOn(Schedulers3.computation())

fun <T : Any> Observable3<T>.subscribeOnIo(): Observable3<T> = subscribeOn(Schedulers3.io())

fun <T : Any> Observable3<T>.subscribeOnMainThread(): Observable3<T> = subscribeOn(AndroidSchedulers3.mainThread())

fun <T : Any> Observable3<T>.subscribeOnComputation(): Observable3<T> = subscribeOn(Schedulers3.computation())

fun getColor(context: Context, @ColorRes colorId: Int): Int {
    return ContextCompat.getColor(context, colorId)
}

fun getDrawable(context: Context, @DrawableRes drawableId: Int): Drawable? {
    return ContextCompat.getDrawable(context, drawableId)
}

/**
 * Created on first use and bound to the main looper, so every block passed to postDelayed runs on
 * the main thread whatever thread posted it.
 */
private val mainHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

/**
 * Runs [block] on the main thread after [delayMillis].
 */
fun postDelayed(delayMillis: Long, block: () -> Unit) {
    mainHandler.postDelayed(block, delayMillis)
}

/**
 * Subscribes on the io scheduler and delivers on the main thread.
 */
fun <T : Any> Observable3<T>.applySchedulers(): Observable3<T> = subscribeOnIo().observeOnMainThread()

/**
 * [getThemeData] called with the context as an argument.
 */
@JvmName("getThemeDataOf")
fun getThemeData(context: Context, @AttrRes attrResId: Int): Int = context.getThemeData(attrResId)

/**
 * [setTextOrHide] called with the view as an argument.
 */
@JvmName("setTextOrHideOf")
fun setTextOrHide(textView: TextView, text: CharSequence?) = textView.setTextOrHide(text)

/**
 * [hideKeyboard] called with the view as an argument.
 */
@JvmName("hideKeyboardOf")
fun hideKeyboard(view: View) = view.hideKeyboard()

/**
 * The same helpers called as `AndroidUtils.x(value)` (board customisation).
 */
object AndroidUtils {
    fun <T : Any> observeOnMain(observable: Observable3<T>): Observable3<T> = observable.observeOnMainThread()
    // Despite its name, observeOnBackground delivers on the io scheduler, the same as observeOnIo.
    fun <T : Any> observeOnBackground(observable: Observable3<T>): Observable3<T> = observable.observeOnIo()
    fun <T : Any> subscribeOnIO(observable: Observable3<T>): Observable3<T> = observable.subscribeOnIo()
    fun <T : Any> subscribeOnComputation(observable: Observable3<T>): Observable3<T> = observable.subscribeOnComputation()
    fun hideKeyboard(view: View) = view.hideKeyboard()
    fun getColorCompat(context: Context, @ColorRes colorId: Int): Int = context.getColorCompat(colorId)
}
