/*
 * Static helpers for screen size, dp and pixel conversion, context and view lookups, keyboards,
 * text, system bars and intents. Every screen size, and every height derived from one, reads the
 * shared displayMetrics at call time, so once startup assigns new metrics, every later call uses
 * them. Many methods are other names that forward to one body: dpToPx, unwrapContext,
 * showSoftKeyboard, canResolveIntent and setTextOrGone hold the work.
 */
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

    /** The shake that refuses an input ([shake]). */
    @JvmStatic
    fun shakeView(view: View): android.animation.Animator = shake(view)

    /** The screen width in pixels (the context is not needed). */
    @JvmStatic
    fun getScreenWidth(context: Context): Int = screenWidth()

    /** The system metrics until the app sets its own at startup (FlipboardManager.startup). */
    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    /** The device's ANDROID_ID (Settings.Secure), the seed of the udid. */
    @JvmStatic
    fun getDeviceId(context: Context): String =
        android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""

    /**
     * The system's default user agent (null where the web view can't give one) and the app's
     * version name: the backend requests build their User-Agent header from the first.
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): android.util.Pair<String?, String?> {
        // getDefaultUserAgent can throw when no WebView is available; any exception gives null
        // instead of failing the whole call.
        val userAgent = try {
            android.webkit.WebSettings.getDefaultUserAgent(context)
        } catch (_: Exception) {
            null
        }
        // Reads this app's own package info; the catch turns a missing package into a null version
        // name.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        return android.util.Pair(userAgent, versionName)
    }

    /** Runs [action] now when on the main thread, else posts it there. */
    @JvmStatic
    fun runOnMainThread(action: Runnable) {
        val main = android.os.Looper.getMainLooper()
        // On the main thread the action finishes before this returns. On any other thread it runs
        // later, so the caller cannot count on it being done.
        if (android.os.Looper.myLooper() == main) action.run() else android.os.Handler(main).post(action)
    }

    /** True when the package is installed on this device. */
    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        // getPackageInfo throws NameNotFoundException for a package that is absent, and that
        // exception is the false case below.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** True when the app was installed from an app bundle (split APKs). */
    @JvmStatic
    fun isBundle(context: Context): Boolean = !context.applicationInfo.splitSourceDirs.isNullOrEmpty()

    /**
     * All the size readers below return pixels from the current displayMetrics, read on each call.
     */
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

    /**
     * applyDimension multiplies by density and toInt truncates: 10 dp at density 2.625 is 26.25,
     * which gives 26.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /**
     * Widens the int and uses the float form, so both forms agree for the same value.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun convertDpToPixel(dp: Int, context: Context): Int = dpToPx(dp, context)

    /**
     * Divides by density and truncates: 100 px at density 2.625 is 38.09, which gives 38, and 38
     * dp converts back to 99 px, so a round trip can lose a pixel.
     */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()

    @JvmStatic
    fun toDp(px: Int, context: Context): Int = pxToDp(px, context)

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        // Looks the height up by resource name in the platform package; an id of 0 means there is
        // no such resource, and then the result is 0.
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
        // Each channel is weighted on its own: with ratio 0.25, an alpha going from 255 to 0
        // becomes 255*0.75 = 191.25, truncated to 191.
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
        // Follows baseContext links until it meets an Activity or a context that is not a wrapper;
        // an Application context, for example, ends the walk without finding one.
        while (current !is Activity && current is ContextWrapper) {
            // A wrapper with no base context ends the search and returns the original context.
            current = current.baseContext ?: return context
        }
        // When no Activity is found, the result is the original context, not the innermost one.
        return if (current is Activity) current else context
    }

    @JvmStatic
    fun unboxed(context: Context): Context = unwrapContext(context)

    /**
     * Null when unwrapContext finds no Activity, because it then returns a context that is not
     * one.
     */
    @JvmStatic
    fun findActivity(context: Context): Activity? = unwrapContext(context) as? Activity

    @JvmStatic
    fun activityFromContext(context: Context): Activity? = findActivity(context)

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // Falls back to the window's decor view when nothing has focus, since any view of the
        // window carries its token; with no window at all it does nothing.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) = hideKeyboard(activity)

    /** Hides the keyboard shown for [view]'s window. */
    @JvmStatic
    fun hideSoftKeyboard(view: View) = view.hideKeyboard()

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        // Focus comes first because the input method shows the keyboard only for the focused view.
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, flags)
    }

    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) = showSoftKeyboard(context, view, flags)

    /** Focuses [view] and opens the soft keyboard on it (the same as [showSoftKeyboard]). */
    @JvmStatic
    fun focusAndShowKeyboard(context: Context, view: View, flags: Int) = showSoftKeyboard(context, view, flags)

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
     * startActivity can open for an implicit intent, so the answer matches what a start can reach.
     */
    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        // A null text is copied as an empty string.
        context.copyToClipboard(text?.toString() ?: "")
    }

    /** The nearest parent of [view] (not the view itself) that is a [type], or null. */
    @JvmStatic
    fun <T> findAncestor(view: View, type: Class<T>): T? {
        // Starts at the parent, so the view itself never matches; the walk ends at the null parent
        // above the root.
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    /** True when [view] is shown and some part of it is on screen. */
    @JvmStatic
    fun isViewVisible(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(android.graphics.Rect())

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    /** Converts a dp value to whole pixels. */
    @JvmStatic
    fun convertToPixels(dp: Float, context: Context): Int = dpToPx(dp, context)

    /** The screen height less the status bar. */
    @JvmStatic
    fun getAvailableHeight(context: Context): Int = screenHeight() - getStatusBarHeight(context)

    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    /**
     * Compares the calling thread's looper with the main looper; a thread with no looper gives
     * false.
     */
    @JvmStatic
    fun isMainThread(executed: String?): Boolean = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()

    /** Writes into [out] where [view] sits inside [ancestor] (x, y), both measured in the window. */
    @JvmStatic
    fun getRelativeLocation(view: View, ancestor: View, out: IntArray) {
        // Both positions are measured in the same window, so subtracting them gives the offset: a
        // view at (120, 300) inside an ancestor at (20, 100) gives (100, 200). out must have room
        // for two ints.
        val viewInWindow = IntArray(2)
        val ancestorInWindow = IntArray(2)
        view.getLocationInWindow(viewInWindow)
        ancestor.getLocationInWindow(ancestorInWindow)
        out[0] = viewInWindow[0] - ancestorInWindow[0]
        out[1] = viewInWindow[1] - ancestorInWindow[1]
    }

    /** Whether the touch falls inside [rect], both in the same coordinates. */
    @JvmStatic
    fun isEventInRect(event: android.view.MotionEvent, rect: android.graphics.Rect): Boolean =
        rect.contains(event.x.toInt(), event.y.toInt())

    /** Whether the touch, in the coordinates of [view]'s parent, falls inside [view]. */
    @JvmStatic
    fun isEventInView(event: android.view.MotionEvent, view: View): Boolean =
        event.x >= view.left && event.x < view.right && event.y >= view.top && event.y < view.bottom

    /**
     * A null value adds nothing, so concat("id:", null) gives "id:".
     */
    @JvmStatic
    fun concat(prefix: String, value: String?): String = prefix + value.orEmpty()

    /**
     * Passes no paint, so the layer draws with default settings.
     */
    @JvmStatic
    fun setLayerType(view: View, layerType: Int) = view.setLayerType(layerType, null)

    /** Antialiased, subpixel-positioned text for the app's text views. */
    @JvmStatic
    fun setupPaint(context: Context, paint: android.graphics.Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }

    @JvmStatic
    fun setTextFromResource(view: android.widget.TextView, resId: Int) = view.setText(resId)

    @JvmStatic
    fun setTextValue(view: android.widget.TextView, text: CharSequence?) {
        view.text = text
    }

    /** Sets the text and hides the view when there is none. */
    @JvmStatic
    fun setTextOrGone(view: android.widget.TextView, text: CharSequence?) {
        // The text is set even when the view ends up hidden, so it is already in place if the view
        // is shown later; null and empty both count as no text.
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Unlike setTextValue, which only sets the text, this hides the view when the text is null or
     * empty.
     */
    @JvmStatic
    fun setText(view: android.widget.TextView, text: CharSequence?) = setTextOrGone(view, text)

    /** A plain fade between the finishing activity and the next one. */
    @JvmStatic
    fun overrideTransition(activity: Activity) = activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

    /** Full screen: hides the status and navigation bars until the user swipes them back. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun hideSystemUi(activity: Activity) {
        // The LAYOUT flags lay content out as if the bars were gone, so it doesn't jump when they
        // hide; IMMERSIVE_STICKY lets a swipe bring the bars back only for a moment.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun showSystemUi(activity: Activity) {
        // Assigning only LAYOUT_STABLE clears every hiding flag that hideSystemUi set, which
        // brings both bars back.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Opens [uri] in whichever app handles it; does nothing when none does. */
    @JvmStatic
    fun openUri(context: Context, uri: android.net.Uri) {
        // NEW_TASK lets a context that is not an Activity start the intent; checking first that it
        // resolves keeps an unhandled uri from throwing ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (canResolveIntent(context, intent)) context.startActivity(intent)
    }

    /**
     * An intent that opens [url] in an installed app made for it (not a browser, not this app, not
     * in [blacklist]), or null when the url belongs in the web view.
     */
    @JvmStatic
    fun findIntentForUrl(context: Context, url: String, appIntentFilter: String?, blacklist: List<String>?): Intent? {
        val uri = android.net.Uri.parse(url)
        val pm = context.packageManager
        // Packages that open a plain http uri count as browsers and are skipped as handlers.
        val browsers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://")), 0)
            .mapTo(HashSet()) { it.activityInfo.packageName }
        // Takes the first match, in the package manager's order, that is not this app, not the
        // appIntentFilter package, not a browser and not in the blacklist; a null blacklist
        // excludes nothing.
        val handler = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, uri), 0).firstOrNull {
            val pkg = it.activityInfo.packageName
            pkg != context.packageName && pkg != appIntentFilter && pkg !in browsers && blacklist?.contains(pkg) != true
        } ?: return null
        // setPackage limits the intent to the chosen app's activities.
        return Intent(Intent.ACTION_VIEW, uri).setPackage(handler.activityInfo.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
