package app.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import io.reactivex.rxjava3.core.Observable
import java.io.File

// Function forms the feed calls in package app.util.

/** Deletes [file] and everything under it; true when it is gone. */
fun deleteRecursively(file: File?): Boolean = file != null && MathUtils.deleteRecursively(file)

/** The UTF-8 URL-decoded text; null stays null. */
fun String?.decodeUtf8(): String? = this?.let { UrlDecoder.decode(it) }

/** The colour a theme attribute ([attr]) resolves to in [context]'s theme. */
fun resolveColor(context: Context, @AttrRes attr: Int): Int = context.getThemeData(attr)

/** [observable] delivered on the io scheduler. */
fun <T : Any> observeOnIo(observable: Observable<T>): Observable<T> = observable.observeOnIo()

/** [observable] delivered on the main thread. */
fun <T : Any> observeOnMainThread(observable: Observable<T>): Observable<T> = observable.observeOnMainThread()

/** True when [packageName] is installed and enabled. */
fun isPackageEnabled(packageManager: PackageManager, packageName: String): Boolean = packageManager.isPackageEnabled(packageName)

/** The colour resource [colorId] in [context]'s theme. */
fun getColorCompat(context: Context, @ColorRes colorId: Int): Int = context.getColorCompat(colorId)

/** Whether [context] shows the dark theme. */
fun isInDarkTheme(context: Context): Boolean = context.isInDarkTheme()
