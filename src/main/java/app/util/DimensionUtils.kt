package app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.time.ClipboardHelper.copyToClipboard

/**
 * Screen sizes, dp/px conversion, context unwrapping and keyboard helpers.
 */
object DimensionUtils {

    /** The system metrics until the app sets its own at startup (FlipboardManager.startup). */
    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    /** The device's ANDROID_ID (Settings.Secure), the seed of the udid. */
    @JvmStatic
    fun getDeviceId(context: Context): String =
        android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""

    /** True when the app was installed from an app bundle (split APKs). */
    @JvmStatic
    fun isBundle(context: Context): Boolean = !context.applicationInfo.splitSourceDirs.isNullOrEmpty()

    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight()

    @JvmStatic
    fun getDisplayWidth(): Int = screenWidth()

    @JvmStatic
    fun getDisplayHeight(): Int = screenHeight()

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()

    @JvmStatic
    fun toDp(px: Int, context: Context): Int = pxToDp(px, context)

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * The peek height that shows a bottom sheet whole: the screen height.
     */
    @JvmStatic
    fun bottomSheetPeekHeight(): Int = screenHeight()

    /**
     * Mixes two colours channel by channel: ratio 0 gives [from], 1 gives [to].
     */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        return Color.argb(
            (Color.alpha(from) * inverse + Color.alpha(to) * ratio).toInt(),
            (Color.red(from) * inverse + Color.red(to) * ratio).toInt(),
            (Color.green(from) * inverse + Color.green(to) * ratio).toInt(),
            (Color.blue(from) * inverse + Color.blue(to) * ratio).toInt()
        )
    }

    /**
     * The activity behind a context, looking through ContextWrappers; the context itself when
     * none is found.
     */
    @JvmStatic
    fun unwrapContext(context: Context): Context {
        var current: Context = context
        while (current !is Activity && current is ContextWrapper) {
            current = current.baseContext ?: return context
        }
        return if (current is Activity) current else context
    }

    @JvmStatic
    fun unboxed(context: Context): Context = unwrapContext(context)

    @JvmStatic
    fun findActivity(context: Context): Activity? = unwrapContext(context) as? Activity

    @JvmStatic
    fun activityFromContext(context: Context): Activity? = findActivity(context)

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, flags)
    }

    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) = showSoftKeyboard(context, view, flags)

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        context.copyToClipboard(text?.toString() ?: "")
    }
}
