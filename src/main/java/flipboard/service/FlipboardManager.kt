/*
 * Holds the app-wide state and services in one object that is built once, with device and screen
 * facts, lazily built services (HTTP stack, API client, analytics, fonts, SQLite helper), remote
 * JSON fetchers, user identity and read-marking. The constructor only records itself as the shared
 * instance. startup() must then run once to subscribe to activity, network and config events, load
 * or derive the device ids and start the periodic and one-off fetches. Activity start and stop
 * events drive onAppForeground and onAppBackground, which resume or later pause the network and
 * submit enter and exit usage events. currentUser is built on demand from the stored uid, and
 * switchUser, resetUser and logout replace it and persist the uid, udid and tuuid to the
 * "uid-prefs" file.
 */
package flipboard.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import androidx.annotation.FontRes
import androidx.collection.ArrayMap
import androidx.core.content.res.ResourcesCompat
import cache.UserCache
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.bridge.AppComponent
import events.AppEvents
import events.LogoutEvent
import features.FeatureStore
import flipboard.activities.BaseActivity
import flipboard.app.flipping.FlipHelper
import flipboard.gui.ViewCache
import flipboard.gui.section.LayoutTemplates
import flipboard.io.NetworkConnected
import flipboard.io.NetworkInterceptors
import flipboard.io.NetworkManager
import flipboard.io.SectionPermissions
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SectionPageTemplate
import flipboard.model.RequestLogEntry
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import app.util.ActivityTracker
import app.util.SyncListener as ChangeObserver
import helpers.CommonUtils
import app.util.DimensionUtils
import app.util.StringFormatter
import app.util.subscribeOnIo
import json.JsonMapper as JsonParser
import com.google.gson.reflect.TypeToken as JsonType
import layout.LayoutConfig
import okhttp3.Interceptor
import prefs.PreferenceStore
import app.push.FcmManager
import app.R
import app.rx.ValueSubject as EventSource
import rx.ResultSubscriber as ObserverAdapter
import app.time.toMillis
import tools.LocalStore
import util.BackgroundCleaner
import util.FeedSettings
import app.onboarding.FirstLaunchManager
import kj.ImageLoader
import util.LaunchIntents
import app.feed.Logger
import app.feed.OnboardingState
import app.bridge.AppBindings as Services
import util.SessionTracker
import app.feed.SwipeGestureTracker
import app.feed.TabIconIds
import util.WidgetUpdater
import app.feed.recordException
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.StringTokenizer
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import io.reactivex.rxjava3.disposables.Disposable
import dagger.hilt.android.EntryPointAccessors
import io.reactivex.rxjava3.core.Observable

/**
 * Central app singleton: manages application-level component access and coordination, providing a single
 * authoritative instance for UI and logic layers.
 */
class FlipboardManager(
    val appContext: Context,
    private val uiHandler: Handler,
    private val uiThread: Thread
) {
    /**
     * Device id: read from "uid-prefs" in startup and derived from a SHA-1 of the device id when
     * absent. It is always written through setUdid so FeedSettings sees the same value.
     */
    private var udid: String? = null
    /**
     * Install-scoped random id: startup takes the stored value or a fresh UUID, resetUser clears
     * it, and saveUserIds generates a new one when it is null or the user just became the guest.
     */
    private var tuuid: String? = null
    /**
     * Backing field of currentUser; only the synchronized currentUser getter and the synchronized
     * switchUser read or replace it.
     */
    private var _currentUser: UserManager? = null
    /**
     * Volatile because fetchDynamicStrings writes it on an IO thread while getInternalString reads
     * it from any thread; null means "not loaded" (or cleared by a locale change), and then
     * getInternalString hands back the key itself.
     */
    @Volatile
    private var dynamicStrings: Map<String, Any>? = null
    private var launchBundle: Bundle? = null
    /**
     * SystemClock.elapsedRealtime() taken at the last foreground; onAppBackground subtracts it to
     * get the exit event's time_spent.
     */
    private var sessionStartTime: Long = 0L
    /**
     * elapsedRealtime of the last magazine fetch; starting at 0 makes the first foreground fetch
     * as soon as the uptime exceeds the configured interval.
     */
    private var lastMagazineFetch: Long = 0L
    private var hasAccount = false
    /**
     * Set once the advertising-id lookup reports Play services missing or repairable; from then on
     * onAppForeground posts no enter event at all.
     */
    private var playServicesUnavailable = false
    /**
     * Filled in startup from TabIconIds only while still 0, so a value set earlier is kept.
     */
    private var tabIconCount = 0
    private var trendingEnabled = false
    private var installedVersion: String? = null
    /**
     * The last gesture tracker handed to setCurrentTouch; isTouchActive and isDragging read it and
     * answer false while none was set.
     */
    private var currentTouch: SwipeGestureTracker? = null
    private var debugEnabled = false
    /**
     * Set on every resume and cleared on destroy only when the destroyed activity is this same
     * instance, so a late destroy of an older activity keeps the newer one.
     */
    private var currentActivity: Activity? = null
    /**
     * Navigation source for the next enter event; onAppForeground copies it into nav_from and
     * clears it, and the activity-start breadcrumb reads it first.
     */
    private var pendingNavSource: String? = null
    /**
     * Last non-null source given to setPendingNavSource; it survives the enter event and is
     * consumed (set to null) as the "method" of the next exit event.
     */
    private var pendingNavFrom: String? = null
    /**
     * URL attached to the next enter usage event and cleared right after it is set there.
     */
    private var pendingUrl: String? = null
    /**
     * Screen size in pixels captured once in startup; both stay 0 until then and do not follow
     * later rotations.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * Becomes true near the end of startup, after the version bookkeeping in checkVersionChange.
     */
    private var isStarted: Boolean = false

    /**
     * Captures the stack at construction so a second construction can report where the first one
     * was made.
     */
    private val creationTrace: RuntimeException = RuntimeException("Here is where I was born")

    /**
     * Singleton guard: a second instance is not rejected, only reported with the first one's trace
     * attached, and it still replaces current, so instance then returns the newest object.
     */
    init {
        val previous = current
        if (previous != null) {
            val error = IllegalStateException("Can't make more than one FlipboardManager. The right place to construct one is the Application object")
            error.addSuppressed(previous.creationTrace)
            recordException(error)
        }
        current = this
    }

    /**
     * FirebaseAnalytics is obtained on first use only, from the app context.
     */
    private val analyticsLazy = lazy { FirebaseAnalytics.getInstance(context) }
    /**
     * Built once as "versionName/buildNumber,device", for example "4.3.0/5318," followed by the
     * API client's device string; forcing it also builds the API client.
     */
    private val userAgentLazy = lazy { versionName + "/" + buildNumber + "," + flapClient.device }
    /**
     * The HTTP stack, built on first use. Its own interceptors run in list order: the User-Agent
     * header is set first, then the shared NetworkInterceptors, then a timing step; the
     * interceptors injected through the Hilt entry point are passed separately. The ping interval
     * comes from the config at build time only.
     */
    private val networkManagerLazy = lazy {
        val networkLog = Logger.get("network")
        val interceptors: List<Interceptor> = EntryPointAccessors.fromApplication(context, AppComponent::class.java).networkInterceptors()
        NetworkManager(
            AppPreferences.sharedPreferences,
            { message: String ->
                if (networkLog.isEnabled) {
                    // Tag rule used throughout the class: the main logger logs under the bare tag,
                    // any other channel under "tag: channelName"; nothing is logged while the
                    // channel is disabled.
                    Log.d(if (networkLog === Logger.main) Logger.tag else "${Logger.tag}: ${networkLog.name}", message)
                }
            },
            listOf(
                Interceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", getUserAgent()).build())
                },
                NetworkInterceptors.create(),
                Interceptor { chain ->
                    val request = chain.request()
                    // The timing step brackets chain.proceed, so the recorded duration covers the
                    // steps after it and the network call; when proceed throws, no entry is
                    // recorded.
                    val start = System.currentTimeMillis()
                    chain.proceed(request).also {
                        RequestLogEntry.record(RequestLogEntry(request.url.toString(), request.method, it.code, start, System.currentTimeMillis() - start))
                    }
                }
            ),
            interceptors,
            context,
            config.pingIntervalSeconds
        )
    }
    private val flapClientLazy = lazy { FlapClient(context) }
    private val featureStoreLazy = lazy { FeatureStore() }
    /**
     * True only for one manufacturer and model pair, matched case-insensitively by substring; such
     * devices are never treated as tablets.
     */
    private val isSamsungSmallScreen: Boolean = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung") &&
        Build.MODEL.lowercase(Locale.getDefault()).contains("sm-f900")
    /**
     * Tablet decision, cached for the process: the override preference or resource value first,
     * then a TV system feature forces true, and finally the small-screen model above forces false.
     * Package-manager errors are ignored and leave the first answer.
     */
    private val isTabletLazy = lazy {
        var tablet = isTabletDevice()
        try {
            if (context.packageManager.hasSystemFeature("com.google.android.tv")) {
                tablet = true
            }
        } catch (ex: Exception) {
        }
        !isSamsungSmallScreen() && tablet
    }
    /**
     * Physical diagonal in inches, computed once from the display metrics at first use.
     */
    private val displayDiagonalLazy = lazy { computeScreenDiagonal(resources.displayMetrics) }
    /**
     * Converts the screen to dp using the physical dpi rather than the density bucket: 1080 px at
     * 440 xdpi gives 1080 / 440 * 160 = 392 dp. The swap makes width the shorter side, so the
     * templates chosen do not depend on the orientation at first access.
     */
    private val sectionTemplatesLazy = lazy {
        val metrics = resources.displayMetrics
        val widthPixels = metrics.widthPixels
        var widthDp = (widthPixels / metrics.xdpi * 160f).toInt()
        val heightPixels = metrics.heightPixels
        var heightDp = (heightPixels / metrics.ydpi * 160f).toInt()
        if (widthPixels > heightPixels) {
            val temp = widthDp
            widthDp = heightDp
            heightDp = temp
        }
        LayoutTemplates.templatesForSize(widthDp, heightDp)
    }
    /**
     * The alternate build is recognised only by its package name containing "boxer".
     */
    private val isBoxerLazy = lazy { context.packageName.contains("boxer") }

    init {
        if (debugEnabled) {
            Debug.startMethodTracing("20sec")
        }
    }

    /**
     * Starts true and is cleared by startup on a small screen or a heap under 32 MB; it never
     * turns back to true.
     */
    private var isCapable = true

    init {
        StartupTask().execute()
    }

    /**
     * Log channel named "service", used by most log calls in this class and returned by getLogger.
     */
    val logChannel = Logger.get("service")
    private val bundleSuffix = "Bundle"
    /**
     * Format for the installed version, "%sBundle"; with "store" as argument it yields
     * "storeBundle".
     */
    private val installedVersionFormat = "%s$bundleSuffix"
    private val localStoreLazy = lazy { LocalStore(context) }
    /**
     * True when any launcher activity on the device belongs to a package whose name contains
     * "flipboard.internal"; any package-manager failure leaves it false. Computed once.
     */
    private val isInternalBuildLazy = lazy {
        var internal = false
        try {
            val intent = Intent("android.intent.action.MAIN", null)
            intent.addCategory("android.intent.category.LAUNCHER")
            val activities: List<ResolveInfo> = context.packageManager.queryIntentActivities(intent, 128)
            internal = activities
                .map { it.activityInfo.applicationInfo }
                .filter { it.packageName.contains("flipboard.internal") }
                .any()
        } catch (ex: Exception) {
        }
        internal
    }

    /**
     * Loads a font resource, using the given platform typeface when getFont returns null.
     */
    private fun typefaceOrDefault(@FontRes resId: Int, fallback: Typeface): Typeface =
        ResourcesCompat.getFont(context, resId) ?: fallback

    /**
     * Each weight is loaded once on first use; regular and medium cuts fall back to the default
     * face, bold and black ones to the default bold face, and the regular serif to the serif face.
     */
    private val normalTypefaceLazy = lazy { typefaceOrDefault(R.font.normal, Typeface.DEFAULT) }
    private val mediumTypefaceLazy = lazy { typefaceOrDefault(R.font.medium, Typeface.DEFAULT) }
    private val mediumCondensedTypefaceLazy = lazy { typefaceOrDefault(R.font.medium_condensed, Typeface.DEFAULT) }
    private val lightTypefaceLazy = lazy { typefaceOrDefault(R.font.light, Typeface.DEFAULT) }
    private val boldTypefaceLazy = lazy { typefaceOrDefault(R.font.bold, Typeface.DEFAULT_BOLD) }
    private val normalSerifTypefaceLazy = lazy { typefaceOrDefault(R.font.normal_serif, Typeface.SERIF) }
    private val boldSerifTypefaceLazy = lazy { typefaceOrDefault(R.font.bold_serif, Typeface.DEFAULT_BOLD) }
    private val blackTypefaceLazy = lazy { typefaceOrDefault(R.font.black, Typeface.DEFAULT_BOLD) }
    private val normalBoldTypefaceLazy = lazy { typefaceOrDefault(R.font.normal_bold, Typeface.DEFAULT_BOLD) }

    /**
     * A java.util.Timer is created with the manager, which starts its worker thread;
     * getRefreshTimer hands out this single shared instance.
     */
    private val refreshTimer: Timer = object : Timer() {}
    private val appLazy = lazy { context }
    /**
     * One WatchedFile per remote file name, in insertion order. The methods here lock on the map
     * itself; getFetchers returns the live map, so callers that iterate it need the same lock.
     */
    private val fetchers: MutableMap<String, WatchedFile> = LinkedHashMap()
    /**
     * SQLite helper created on first database access, with schema version 10 and the magazines
     * table definition shown.
     */
    private val databaseHelperLazy = lazy {
        UsersDatabaseHelper(10, "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)", getApp())
    }
    /**
     * Replaced as a whole by setTrendingSearches; never mutated in place.
     */
    private var trendingSearches: List<String> = emptyList()
    val crashInfo = CrashInfo()
    /**
     * Mutable set handed out as is by getFirstRunSections.
     */
    private var firstRunSections: MutableSet<FirstRunSection> = HashSet()
    private val commentaryFetcherLazy = lazy { CommentaryFetcher() }
    /** The social-activity fetcher (likes, comments, shares of items). */
    val activityFetcher: ActivityFetcher by lazy { ActivityFetcher() }
    val mediaPlaybackController: audio.playback.MediaPlaybackController by lazy { audio.playback.MediaPlaybackController(appContext) }
    /**
     * The "shared" folder under the app's files directory, created on first access if missing.
     */
    private val sharedDirLazy = lazy {
        val dir = File(getApp().applicationContext.filesDir, "shared")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }
    /**
     * Emits one plain object per locale change; subscribers only learn that a change happened.
     */
    private val localeChanges = EventSource<Any>()
    private val viewCacheLazy = lazy { ViewCache(getApp()) }
    /**
     * True while a markRead request is in flight; compareAndSet in markItemRead lets only one
     * request run at a time.
     */
    private var markingAsRead = AtomicBoolean(false)
    /**
     * Item id to item queued as read but not yet confirmed by the server; concurrent because the
     * network callback removes entries while other threads add them.
     */
    private var pendingFeedItems: MutableMap<String, FeedItem> = ConcurrentHashMap()

    /** Basic Android service and environment helpers. */

    val context: Context get() = appContext

    /**
     * Returns the same application context as context, through a lazy holder.
     */
    fun getApp(): Context = appLazy.value

    val resources: Resources get() = appContext.resources

    val assets: AssetManager get() = appContext.assets

    /**
     * Device-type string for the API: "apad" for tablets, "aphone" otherwise.
     */
    val deviceType: String get() = if (isTablet) "apad" else "aphone"

    val isTablet: Boolean get() = isTabletLazy.value
    val isPhone: Boolean get() = !isTablet
    /**
     * True for the large and extra-large screen-size classes, read from the current configuration
     * each call.
     */
    val isLargeScreen: Boolean
        get() = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    val isBoxer: Boolean get() = isBoxerLazy.value
    /**
     * Compares against the thread passed to the constructor, not against the main looper.
     */
    fun isMainThread(): Boolean = Thread.currentThread() == uiThread
    val isInternalBuild: Boolean get() = isInternalBuildLazy.value
    fun isSamsungSmallScreen(): Boolean = isSamsungSmallScreen
    fun isCapableDevice(): Boolean = isCapable

    /**
     * Tablet layout applies on tablets and also when LayoutConfig reports a wide layout.
     */
    fun isTabletMode(): Boolean = isTablet || LayoutConfig.isWideLayout()

    /**
     * Orientation 1 is portrait; tablets always answer false here.
     */
    fun isPortraitMode(): Boolean = !isTablet && resources.configuration.orientation == 1

    /**
     * The "pref_app_mode_override" preference wins with "Phone" or "Tablet"; any other value falls
     * through to the is_tablet resource. Its result is cached through isTablet, so a changed
     * override takes effect in a new process.
     */
    fun isTabletDevice(): Boolean {
        when (AppPreferences.sharedPreferences.getString("pref_app_mode_override", null)) {
            "Phone" -> return false
            "Tablet" -> return true
        }
        return resources.getBoolean(R.bool.is_tablet)
    }

    /**
     * Cached at first call; later configuration changes do not update it.
     */
    fun getDisplayDiagonal(): Float = displayDiagonalLazy.value
    fun getScreenWidth(): Int = screenWidth
    fun getScreenHeight(): Int = screenHeight

    /**
     * Tablets navigate by table of contents, phones by the home carousel.
     */
    val navigationMode: NavigationMode get() = if (isTablet) NavigationMode.TOC else NavigationMode.HOME_CAROUSEL

    val sectionTemplates: List<SectionPageTemplate> get() = sectionTemplatesLazy.value

    /**
     * Returns the first template whose name matches case-insensitively, or null when none does.
     */
    fun findTemplateByName(name: String): SectionPageTemplate? =
        LayoutTemplates.allTemplates.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * Inches per side from pixels and physical dpi, combined by Pythagoras: 1080 / 440 = 2.45 and
     * 2280 / 440 = 5.18 give sqrt(6.0 + 26.8) ≈ 5.73.
     */
    private fun computeScreenDiagonal(metrics: DisplayMetrics): Float {
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        return sqrt(width * width + height * height)
    }

    fun getDisplayMetricsDescription(): String = getDisplayMetricsDescription(resources.displayMetrics)

    /**
     * Builds a one-line description of the screen: the size class and density bucket by name, or
     * the raw number when no name is known.
     */
    private fun getDisplayMetricsDescription(metrics: DisplayMetrics): String {
        val diagonal = computeScreenDiagonal(metrics)
        // 4 is the extra-large size class.
        val sizeLabel = when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            4 -> "xlarge"
            else -> (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK).toString()
        }
        // Density bucket names by dpi; 213 is the TV density.
        val densityLabel = when (metrics.densityDpi) {
            120 -> "low"
            160 -> "medium"
            213 -> "tv"
            240 -> "high"
            320 -> "xhigh"
            else -> metrics.densityDpi.toString()
        }
        // Example:
        // "size=normal,5.73,1080x2280,density=420,440.0x440.0,densityDpi=420,density=2.625,scaledDensity=2.625"
        // for a 420 dpi screen with no named bucket.
        return "size=$sizeLabel," + diagonal + "," + metrics.widthPixels + "x" + metrics.heightPixels + ",density=" + densityLabel + "," +
            metrics.xdpi + "x" + metrics.ydpi + ",densityDpi=" + metrics.densityDpi + ",density=" + metrics.density + ",scaledDensity=" + metrics.scaledDensity
    }

    /**
     * "manufacturer,model" as the build reports them.
     */
    fun getDeviceModel(): String = Build.MANUFACTURER + "," + Build.MODEL

    /**
     * "release/sdk", for example "13/33".
     */
    fun getOsVersion(): String = "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}"

    /**
     * Summarises CPU count, used and maximum heap, used and total space of the /data file system,
     * and the min, max and current frequency of cpu0.
     */
    fun getDeviceStats(): String {
        // Used space is total blocks minus free blocks, each multiplied by the block size.
        val fs = StatFs("/data")
        val blockSize = fs.blockSizeLong
        val totalBytes = fs.blockCountLong * blockSize
        val usedBytes = totalBytes - fs.freeBlocksLong * blockSize
        val runtime = Runtime.getRuntime()
        return "cpus=" + runtime.availableProcessors() + ",mem=" +
            CommonUtils.formatBytes(runtime.totalMemory() - runtime.freeMemory()) + "/" + CommonUtils.formatBytes(runtime.maxMemory()) +
            ",disk=" + CommonUtils.formatBytes(usedBytes) + "/" + CommonUtils.formatBytes(totalBytes) + ",cpufreq(min,max,cur)=" +
            readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") + "," +
            readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") + "," +
            readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
    }

    /**
     * Returns the first line of a system file, or "unknown" when opening or reading fails; an
     * empty file also ends up as "unknown" because readLine yields null there.
     */
    private fun readSystemFile(path: String): String {
        val reader: FileReader
        val buffered: BufferedReader
        val line: String
        try {
            reader = FileReader(path)
            buffered = BufferedReader(reader)
            line = buffered.readLine()
        } catch (ex: Exception) {
            return "unknown"
        }
        // Close failures are ignored; the line already read is returned regardless.
        try {
            buffered.close()
            reader.close()
        } catch (ex: Exception) {
        }
        return line
    }

    /**
     * Fixed version name; userAgent, checkVersionChange and the minor-version key all build on it.
     */
    val versionName: String get() = "4.3.0"

    /**
     * Fixed build number, appended to the version name for the minor-version key and the user
     * agent.
     */
    val buildNumber: Int get() = 5318

    /**
     * Cached value from userAgentLazy; every request gets it through the first interceptor.
     */
    fun getUserAgent(): String = userAgentLazy.value

    /** Persistence and storage helpers. */

    private fun getDatabaseHelper(): SQLiteOpenHelper = databaseHelperLazy.value

    /**
     * Forcing this creates the folder if it is missing.
     */
    val sharedDir: File get() = sharedDirLazy.value

    /**
     * Synchronized so concurrent callers do not open the helper at the same time; when a writable
     * open throws, the readable database is used instead, and writes in the handler then fail.
     */
    @Synchronized
    private fun openWritableDatabase(): SQLiteDatabase =
        try {
            getDatabaseHelper().writableDatabase
        } catch (ex: Exception) {
            getDatabaseHelper().readableDatabase
        }

    /**
     * A transaction without the write flag, so the main-thread warning applies.
     */
    fun queryTable(table: String, handler: DatabaseHandler) {
        runDatabaseTransaction(table, false, handler)
    }

    /**
     * Runs handler.populate inside one transaction on the shared database. The transaction is
     * marked successful only when populate returns normally, so an exception rolls it back; the
     * handler's cursor is closed in every case.
     */
    fun runDatabaseTransaction(table: String, writeInProgress: Boolean, handler: DatabaseHandler) {
        // Main-thread access is only logged as an error, never blocked; callers that pass true
        // skip the check.
        if (!writeInProgress && isMainThread()) {
            val message = "Database table $table is being accessed on the main thread when it shouldn't be"
            if (logChannel.isEnabled) {
                Log.e(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", message)
            }
        }
        try {
            val database = openWritableDatabase()
            handler.database = database
            handler.tableName = table
            // The handler gets the database and table name before populate, because populate works
            // through them.
            database.beginTransaction()
            try {
                handler.populate()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
                handler.closeCursor()
            }
        } catch (ex: SQLiteException) {
            // SQLite errors are recorded and swallowed, so callers cannot tell a failed save from
            // a successful one; other exceptions propagate after the rollback.
            app.feed.recordException(ex)
        }
    }

    /**
     * Saves the user's four tables, each in its own transaction, so a failure in one table does
     * not undo the others.
     */
    fun syncUserData(user: UserManager) {
        // The guest user (uid "0") is never saved.
        if (user.uid == "0") {
            return
        }
        val tables = arrayOf("sections", "accounts", "userstate", "magazines")
        for (i in 0 until 4) {
            val table = tables[i]
            queryTable(table, object : DatabaseHandler() {
                override fun populate() {
                    user.saveToDatabase(table, this)
                }
            })
        }
    }

    /** Font loading helpers. */

    val normalTypeface: Typeface get() = normalTypefaceLazy.value
    val boldTypeface: Typeface get() = boldTypefaceLazy.value
    val mediumTypeface: Typeface get() = mediumTypefaceLazy.value
    val blackTypeface: Typeface get() = blackTypefaceLazy.value
    val lightTypeface: Typeface get() = lightTypefaceLazy.value
    val normalBoldTypeface: Typeface get() = normalBoldTypefaceLazy.value
    val mediumCondensedTypeface: Typeface get() = mediumCondensedTypefaceLazy.value
    val normalSerifTypeface: Typeface get() = normalSerifTypefaceLazy.value
    val boldSerifTypeface: Typeface get() = boldSerifTypefaceLazy.value

    /**
     * Maps a font name to a cached typeface; unknown names, and "normal", give the regular face.
     */
    fun getTypefaceByName(name: String): Typeface = when (name) {
        "normalBold" -> normalBoldTypeface
        "medium" -> mediumTypeface
        "boldSerif" -> boldSerifTypeface
        "normalSerif" -> normalSerifTypeface
        "bold" -> boldTypeface
        "black" -> blackTypeface
        "mediumCondensed" -> mediumCondensedTypeface
        "light" -> lightTypeface
        else -> normalTypeface
    }

    /**
     * The fontType only matters for "medium" (condensed or not) and for "bold" and the default
     * weight (serif or not): ("bold", "serif") gives bold serif, while ("black", anything) gives
     * black.
     */
    fun getTypeface(fontWeight: String, fontType: String): Typeface = when (fontWeight) {
        "medium" -> if (fontType == "condensed") mediumCondensedTypeface else mediumTypeface
        "bold" -> if (fontType == "serif") boldSerifTypeface else boldTypeface
        "black" -> blackTypeface
        "light" -> lightTypeface
        else -> if (fontType == "serif") normalSerifTypeface else normalTypeface
    }

    /** Service and network access. */

    val flapClient: FlapClient get() = flapClientLazy.value

    /**
     * Same client as flapClient.
     */
    val flap: FlapClient get() = flapClient

    /**
     * Forcing this builds the whole HTTP stack and also the API client, through the user agent.
     */
    val networkManager: NetworkManager get() = networkManagerLazy.value

    val analyticsClient: FirebaseAnalytics get() = analyticsLazy.value

    /** The same client under the name the web detail view uses. */
    val analytics: FirebaseAnalytics get() = analyticsClient

    /** The web views' network helper: connectivity, and the resource URLs they load (kept for issue reports). */
    val webHelper: NetworkManager get() = networkManager

    /** The ad event logger's name for [analyticsClient]. */
    val analyticsTracker: FirebaseAnalytics get() = analyticsClient

    /**
     * One FeatureStore for the process, created on first call.
     */
    fun getFeatureStore(): FeatureStore = featureStoreLazy.value

    fun getLocalStore(): LocalStore = localStoreLazy.value

    fun getCommentaryFetcher(): CommentaryFetcher = commentaryFetcherLazy.value

    /**
     * Same fetcher as getCommentaryFetcher.
     */
    val commentaryService: CommentaryFetcher get() = commentaryFetcherLazy.value

    private val jiraClientLazy = lazy { app.bugreport.BugbotClientHolder() }
    val jiraClient: app.bugreport.BugbotClientHolder get() = jiraClientLazy.value

    /**
     * Delegates to the shared commentary fetcher; the callback receives its result.
     */
    fun fetchCommentary(ids: List<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        getCommentaryFetcher().fetch(ids, onFetchSuccess)
    }

    /**
     * A zero or negative configured duration falls back to one hour (3,600,000 ms); otherwise the
     * configured value goes through toMillis.
     */
    fun getRefetchDuration(): Long {
        val duration = config.refetchSectionsAndConfigJSONBackgroundDuration
        return if (duration <= 0L) 3600000L else duration.toMillis()
    }

    /**
     * A null URL stays null; otherwise the API client builds it for the current user, which forces
     * currentUser.
     */
    fun buildUrl(url: String?): String? = if (url == null) null else flap.buildUrl(url, currentUser)

    /** A web page of the service (e.g. account help) with the user's language and locale added as query parameters. */
    fun rewriteUrl(url: String?): String? = url?.let {
        // Adds "lang" with the default locale's language, for example "en", and "locale" with the
        // effective locale; a null URL stays null.
        android.net.Uri.parse(it).buildUpon().appendQueryParameter("lang", Locale.getDefault().language)
            .appendQueryParameter("locale", app.bridge.LocaleManager.getEffectiveLocale()).build().toString()
    }

    /** The account help page to open (as [rewriteUrl]). */
    fun getAccountHelpUrl(url: String?): String? = rewriteUrl(url)

    /**
     * Never returns null: a null id becomes "flipboard" (with a warning), and an unknown id gets a
     * fresh ConfigService with only its id set, which is not added to the registry.
     */
    fun getConfigService(service: String?): ConfigService {
        if (service == null) {
            if (logChannel.isEnabled) {
                Log.w(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "null service provided for getConfigService")
            }
        }
        // The "flipboard" id is used only when service is null.
        val id = service ?: "flipboard"
        var configService = ConfigServiceRegistry.getServicesById()[id]
        if (configService == null) {
            configService = ConfigService()
            configService.id = id
        }
        return configService
    }

    /**
     * Looks up a service by domain; null domains and unknown domains both give null.
     */
    fun getConfigServiceFromDomain(domain: String?): ConfigService? {
        if (domain == null) {
            if (logChannel.isEnabled) {
                Log.w(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "null service provided for getConfigServiceFromDomain")
            }
            return null
        }
        return ConfigServiceRegistry.getServicesByDomain()[domain]
    }

    /**
     * True only for a non-null id present in the registry.
     */
    fun hasConfigService(name: String?): Boolean = name != null && ConfigServiceRegistry.getServicesById().containsKey(name)

    /**
     * Services, in registry order, for which the current user holds an account.
     */
    fun getLoggedInServices(): List<ConfigService> {
        val services = ArrayList<ConfigService>()
        for (service in ConfigServiceRegistry.getServicesById().values) {
            if (currentUser.findAccountByService(service.id) != null) {
                services.add(service)
            }
        }
        return services
    }

    /**
     * Blocks the caller for up to 20 seconds while config.json is refetched. The network is
     * resumed for the fetch and paused again only when it had been paused and no activity is
     * active. The config is returned whether or not the refetch finished in time.
     */
    fun updateConfigBlocking(): ConfigSetting {
        val wasPaused = networkManager.isPaused
        // Resuming first lets the fetch run even while the app is in the background.
        networkManager.resumeNetwork()
        val fetcher = getOrCreateFetcher("config.json")
        fetcher.markStale()
        try {
            // An interrupt ends the wait early; it is only logged.
            fetcher.waitForUpdate(20000L)
        } catch (ex: InterruptedException) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "config fetch interrupted", ex)
            }
        }
        if (wasPaused && !ActivityTracker.isActive) {
            networkManager.pauseNetwork()
        }
        return config
    }

    /** Remote file fetchers. */

    fun getFetchers(): MutableMap<String, WatchedFile> = fetchers

    /**
     * Creates the fetcher for a name at most once, under the map's lock, so concurrent callers
     * share one instance.
     */
    fun getOrCreateFetcher(remote: String): WatchedFile {
        var fetcher: WatchedFile?
        synchronized(fetchers) {
            fetcher = fetchers[remote]
            if (fetcher == null) {
                fetcher = WatchedFile(remote)
                fetchers[remote] = fetcher!!
            }
        }
        return fetcher!!
    }

    /**
     * The observer is attached before fetch, so it also hears a result that arrives right away.
     */
    fun fetchRemote(remote: String, observer: WatchedFile.Observer?): WatchedFile {
        val fetcher = getOrCreateFetcher(remote)
        if (observer != null) {
            fetcher.addObserver(observer)
        }
        // The fetcher decides whether anything is downloaded; this only asks it to fetch.
        fetcher.fetch()
        return fetcher
    }

    /**
     * Asks every fetcher to fetch again; runs on the five-minute timer and whenever the network
     * connects, and does nothing while the network is paused.
     */
    private fun notifyBackgroundFetchers() {
        if (networkManager.isPaused) {
            return
        }
        synchronized(fetchers) {
            // Iterates a copy, so a fetch callback that adds a fetcher on the same thread cannot
            // disturb the loop.
            for ((_, fetcher) in fetchers.toMap()) {
                fetcher.fetch()
            }
        }
    }

    /**
     * Invalidates every fetcher regardless of whether the network is paused; only onLocaleChanged
     * calls it.
     */
    private fun refreshAllFetchers() {
        synchronized(fetchers) {
            for ((_, fetcher) in fetchers.toMap()) {
                fetcher.invalidate()
            }
        }
    }

    /**
     * Fetches the remote string table; failures are only logged and leave the current map.
     */
    private fun fetchDynamicStrings() {
        fetchRemote("dynamicStrings.json", object : WatchedFile.Observer {
            override fun notifyFailure(msg: String) {
                val log = getLogger()
                if (log.isEnabled) {
                    Log.w(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "fail loading dynamicStrings: $msg")
                }
            }

            override fun notifyLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                runOnIo {
                    // Parsing runs on an IO thread; the parsed map replaces the whole table at
                    // once.
                    dynamicStrings = JsonParser.fromBytes(data, object : JsonType<Map<String, Any>>() {})
                }
            }
        })
    }

    /**
     * Fetches the trending search terms; a failed load keeps the current list.
     */
    private fun loadTrendingSearches() {
        fetchRemote("trendingSearches.json", object : WatchedFile.Observer {
            override fun notifyFailure(msg: String) {
                val log = getLogger()
                if (log.isEnabled) {
                    Log.w(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "fail loading trendingSearches: $msg")
                }
            }

            override fun notifyLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                // Parsing runs on the fetcher's callback thread; a null result becomes an empty
                // list.
                val searches = JsonParser.fromBytes(data, object : JsonType<List<String>>() {})
                setTrendingSearches(searches ?: emptyList())
            }
        })
    }

    /** Activity and lifecycle state. */

    fun startup() {
        // Activity events: a stop adds a "bg" breadcrumb and runs the background handling, a start
        // adds "fg" or "fg_" plus the pending navigation source and runs the foreground handling.
        // An event without an activity is reported under the name "chrome_custom_tab".
        ActivityTracker.getEvents().subscribe { event ->
            val activity = event.getActivity() as BaseActivity?
            val nameForUsage = activity?.screenName ?: "chrome_custom_tab"
            // The stop branch also runs TelescopeLayout.cleanUp on the app context.
            if (event is ActivityTracker.ActivityEvent.ActivityStopped) {
                crashInfo.breadcrumbs.add("bg")
                onAppBackground(nameForUsage)
                com.mattprecious.telescope.TelescopeLayout.cleanUp(appContext)
            } else if (event is ActivityTracker.ActivityEvent.ActivityStarted) {
                // The source is read here before onAppForeground's IO task clears it.
                val navSource = pendingNavSource
                crashInfo.breadcrumbs.add(if (navSource != null) "fg_$navSource" else "fg")
                onAppForeground(nameForUsage)
                WidgetUpdater.update(false)
            }
        }
        // Logging is set up right after the subscription; the remaining startup steps follow.
        Logger.init(appContext)
        // Called at startup before anything reads the installed version.
        saveInstalledVersion(AppPreferences.sharedPreferences)
        if (debugEnabled) {
            postDelayedRunnable(10000L, Runnable {
                Debug.stopMethodTracing()
                Toast.makeText(appContext, "Trace done!", Toast.LENGTH_LONG).show()
            })
        }
        // Size class 1 is the small screen; such devices are marked not capable.
        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == 1) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "screen size too small")
            }
            isCapable = false
        }
        // 33,554,432 bytes is 32 MB; the warning prints the heap in MB, e.g. 25165824 / 1048576 =
        // 24.
        if (Runtime.getRuntime().maxMemory() < 33554432L) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "heap size too small: " + Runtime.getRuntime().maxMemory() / 1048576 + " MB")
            }
            isCapable = false
        }
        // The first launch time is written once and never overwritten.
        if (AppPreferences.sharedPreferences.getLong("firstLaunchTime", 0L) == 0L) {
            AppPreferences.sharedPreferences.edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
        }
        // The screen size is captured once here; rotations later do not change it.
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        // Version bookkeeping runs before isStarted is set; it may also re-register for push
        // messages.
        checkVersionChange()
        isStarted = true
        // Usage events go to the backend through the manager made here (UsageEvent.submit finds it).
        AppUsageManager(appContext, networkManager.httpClient)
        // Errors inside FlipHelper are reported as recorded exceptions.
        FlipHelper.errorHandler = { error: Throwable -> recordException(error) }
        // Every network event is logged; only connected events retry the user sync, wake the
        // background fetchers and tell the usage manager.
        networkManager.events().subscribeOnIo()
            .doOnNext { event ->
                if (logChannel.isEnabled) {
                    Log.i(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "network $event")
                }
            }
            .filter { event -> event is NetworkConnected }
            .subscribe {
                // Forcing currentUser here may build the user from the stored uid.
                currentUser.retrySync()
                notifyBackgroundFetchers()
                flipboard.toolbox.usage.UsageManager.instance?.networkBecameAvailable()
            }
        // Identity setup: the udid and tuuid are read from "uid-prefs" and the udid goes into
        // crash reports.
        val crashlytics = FirebaseCrashlytics.getInstance()
        val prefs = getUidPrefs()
        setUdid(prefs.getString("udid", null))
        // A missing tuuid gets a fresh random value here but is not saved until saveUserIds runs.
        tuuid = prefs.getString("tuuid", UUID.randomUUID().toString())
        val storedUdid = udid
        // A udid known to be shared by many devices gets replaced by one derived from this device.
        if (storedUdid != null && storedUdid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
            // The replacement is written back to "uid-prefs" at once.
            setUdid(CommonUtils.sha1(DimensionUtils.getDeviceId(getApp().applicationContext)))
            prefs.edit().putString("udid", udid).apply()
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "invalid udid detected, resetting to $udid")
            }
            crashlytics.log("Invalid udid")
        }
        // With no stored udid, one is derived from the device id; it is not saved here, only later
        // by saveUserIds.
        if (udid == null) {
            setUdid(CommonUtils.sha1(DimensionUtils.getDeviceId(getApp().applicationContext)))
        }
        // The udid key is set only when an id exists.
        val currentUdid = udid
        if (currentUdid != null) {
            crashlytics.setCustomKey("udid", currentUdid)
        }
        // WebView package and version go into crash reports; API 28 and later use the long version
        // code.
        val webViewPackage: PackageInfo? = androidx.webkit.WebViewCompat.getCurrentWebViewPackage(appContext)
        if (webViewPackage != null) {
            crashlytics.setCustomKey("webview_version_name", webViewPackage.versionName)
            if (Build.VERSION.SDK_INT >= 28) {
                crashlytics.setCustomKey("webview_version_code", webViewPackage.longVersionCode)
            } else {
                @Suppress("DEPRECATION")
                crashlytics.setCustomKey("webview_version_code", webViewPackage.versionCode)
            }
        }
        // These shared helpers are set up before the remote fetches below.
        PreferenceStore.init(preferences)
        DimensionUtils.displayMetrics = getApp().resources.displayMetrics
        // Dynamic strings are requested before the periodic fetch timer starts.
        fetchDynamicStrings()
        ImageLoader.initialize(appContext)
        ImageLoader.warmUp()
        // Every five minutes after a one-minute first delay; the subscription is not kept, so it
        // lasts for the process.
        Observable.interval(1L, 5L, TimeUnit.MINUTES).subscribe { notifyBackgroundFetchers() }
        // Trending searches and deleting the "cookies" file run once on an IO thread when the
        // empty source completes; a failed delete is only printed.
        Observable.empty<Any>().subscribeOnIo().doOnComplete {
            loadTrendingSearches()
            try {
                File(appContext.filesDir, "cookies").delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }.subscribe()
        // The receiver is registered on the app context and never unregistered, so it lasts for
        // the process.
        registerActionReceiver("android.intent.action.LOCALE_CHANGED", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val log = getLogger()
                if (log.isEnabled) {
                    Log.i(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Received locale changed notification in FlipboardManager")
                }
                onLocaleChanged()
            }
        })
        val screenFilter = IntentFilter("android.intent.action.SCREEN_ON")
        screenFilter.addAction("android.intent.action.SCREEN_OFF")
        screenFilter.addAction("android.intent.action.USER_PRESENT")
        // Filled only when no count was set yet.
        if (tabIconCount == 0) {
            tabIconCount = TabIconIds.resourceIds.size
        }
        // On every config update a signed-in user gets defaults for newly added push settings.
        configUpdates.events().doOnNext {
            if (currentUser.isLoggedIn()) {
                updatePushNotificationSettings(currentUser)
            }
        }.subscribe()
        // Registers the current user for push messages at the end of startup.
        FcmManager.registerCurrentUser()
    }

    /**
     * On each background: schedules checkSession after the configured delay (the Wi-Fi value when
     * on Wi-Fi), runs BackgroundCleaner and submits the exit usage event with time spent, screen
     * name and pending source.
     */
    private fun onAppBackground(navFrom: String) {
        val delay = if (networkManager.isWifi) config.pauseNetworkAfterBackgroundedDelayWifi
        else config.pauseNetworkAfterBackgroundedDelay
        // The network is paused only if no activity is active when the timer fires; returning
        // within the delay keeps it running.
        Observable.timer(delay, TimeUnit.SECONDS).subscribe { checkSession() }
        BackgroundCleaner.run()
        if (logChannel.isEnabled) {
            Log.d(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "appBackground")
        }
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
        // Accepted only from 0 up to but not including 12 hours (43,200,000 ms): a foreground at
        // 1,000,000 ms and background at 1,600,000 ms give 600,000 ms, while a negative or larger
        // value is left out and recorded as an error.
        val timeSpent = SystemClock.elapsedRealtime() - sessionStartTime
        if (timeSpent < 43200000L && timeSpent >= 0L) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        } else {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "time_spent on exit event is too high/low to be accurate")
            }
            recordException(IllegalStateException("Invalid time spent on app exit"))
        }
        // nav_from is the screen the app left from.
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // pendingNavFrom is consumed here, so each source reaches at most one exit event.
        event.set(UsageEvent.CommonEventData.method, pendingNavFrom)
        pendingNavFrom = null
        event.submit()
        // Usage events are flushed right after the exit event is submitted.
        UsageReporter.flush()
    }

    /**
     * On each foreground: resumes the network, submits the enter event on IO, starts a session,
     * syncs the user and refreshes magazines and section permissions.
     */
    private fun onAppForeground(nameForUsage: String) {
        // The network is resumed first so the syncs and fetches below can run.
        networkManager.resumeNetwork()
        // The enter event is built on an IO thread because the advertising-id lookup blocks.
        if (!playServicesUnavailable) {
            postOnIo(Runnable {
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
                event.set(UsageEvent.CommonEventData.target_id, nameForUsage)
                try {
                    // An IO error only skips the ad fields; Play services missing or repairable
                    // also sets playServicesUnavailable, which stops future enter events.
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    event.set("ads_tracking_id", advertisingIdInfo.id)
                    event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                } catch (ex: GooglePlayServicesNotAvailableException) {
                    // The event is still submitted this time, without the ad fields.
                    playServicesUnavailable = true
                } catch (ex: GooglePlayServicesRepairableException) {
                    playServicesUnavailable = true
                }
                // The source is attached and cleared here; pendingNavFrom stays set for the exit
                // event.
                val navSource = pendingNavSource
                if (navSource != null) {
                    event.set(UsageEvent.CommonEventData.nav_from, navSource)
                    setPendingNavSource(null)
                }
                // The URL is sent even when null and then cleared.
                event.set(UsageEvent.CommonEventData.url, pendingUrl)
                pendingUrl = null
                event.submit()
            })
        }
        // Set on the calling thread, so it does not wait for the IO task above.
        sessionStartTime = SystemClock.elapsedRealtime()
        SessionTracker.start()
        // Forcing currentUser here may build the user from the stored uid.
        currentUser.syncOnForeground()
        // Rate-limited; see refreshMagazinesIfNeeded.
        refreshMagazinesIfNeeded()
        SectionPermissions.refresh().subscribe(ObserverAdapter())
    }

    /**
     * Fetches magazines only when more than the configured interval has passed since the last
     * fetch: with a one-hour interval, a foreground 30 minutes after a fetch skips and one after
     * 61 minutes fetches.
     */
    private fun refreshMagazinesIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        val interval = config.magazineFetchInterval.toMillis()
        // The stamp is updated when the fetch is started, not when it finishes.
        if (now - lastMagazineFetch > interval) {
            currentUser.fetchMagazines()
            lastMagazineFetch = now
        }
    }

    /**
     * Synchronized so concurrent timers cannot pause the network at the same time; it acts only
     * when no activity is active.
     */
    @Synchronized
    private fun checkSession() {
        if (!ActivityTracker.isActive) {
            if (logChannel.isEnabled) {
                Log.d(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "last")
            }
            networkManager.pauseNetwork()
        }
    }

    /**
     * The activity last resumed, or null once it was destroyed.
     */
    fun getActivity(): Activity? = currentActivity

    /** The signed-in user (as currentUser). */
    val user: UserManager get() = currentUser

    /** The URLs the ad clients requested last. */
    val networkTracker = NetworkTracker()

    /** The activity last resumed (null once it is destroyed). */
    val foregroundActivity: Activity? get() = currentActivity

    /**
     * Clears the current activity only when it is this same instance, then unregisters it from
     * ActivityTracker.
     */
    fun onActivityDestroyed(activity: Activity) {
        if (activity === currentActivity) {
            currentActivity = null
        }
        ActivityTracker.unregister(activity)
    }

    /**
     * Any resumed activity becomes the current one, replacing the previous one.
     */
    fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Registers the stopped activity with ActivityTracker.
     */
    fun onActivityStopped(activity: Activity) {
        ActivityTracker.register(activity)
    }

    /**
     * The tracker is kept until replaced; there is no call that clears it.
     */
    fun setCurrentTouch(currentTouch: SwipeGestureTracker) {
        this.currentTouch = currentTouch
    }

    /**
     * False when no tracker was set.
     */
    fun isTouchActive(): Boolean {
        val touch = currentTouch
        return touch != null && touch.isTouching()
    }

    /**
     * Reads the tracker's dragging flag; false when no tracker was set.
     */
    fun isDragging(): Boolean {
        val touch = currentTouch
        return touch != null && touch.isDragging
    }

    /** A touch is moving (a swipe in progress), as the web detail view's back handling asks. */
    fun isTouchMoving(): Boolean = isDragging()

    /**
     * The same Timer every call.
     */
    fun getRefreshTimer(): Timer = refreshTimer

    /**
     * Returns the "service" channel.
     */
    fun getLogger(): Logger = logChannel

    
    /**
     * Returns the subject onLocaleChanged posts to.
     */
    fun getLocaleChangeEvents(): EventSource<Any> = localeChanges

    /**
     * On a locale change: drops the dynamic strings, invalidates every fetcher, notifies
     * subscribers and syncs the user.
     */
    fun onLocaleChanged() {
        // Until the strings are loaded again, getInternalString returns keys as they are.
        dynamicStrings = null
        refreshAllFetchers()
        localeChanges.post(Any())
        currentUser.syncNow()
    }

    private fun registerActionReceiver(action: String, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction(action)
        getApp().registerReceiver(receiver, filter)
    }

    /**
     * Broadcasts the "flipboard.app.QUIT" action to the app; both logout paths send it before the
     * user is reset.
     */
    fun sendQuitBroadcast() {
        val intent = Intent()
        intent.action = "flipboard.app.QUIT"
        getApp().sendBroadcast(intent)
    }

    /** Threading helpers. */

    fun runOnIo(function: () -> Unit): Disposable {
        // Runs the function once on an IO thread; disposing the result before it runs cancels it.
        return Observable.just(function).subscribeOnIo().subscribe { it() }
    }

    fun postOnIo(runnable: Runnable): Disposable {
        return Observable.just(runnable).subscribeOnIo().subscribe { it.run() }
    }

    /**
     * The empty source completes at once and the delay shifts that completion, so the function
     * runs once after the delay unless the result is disposed first.
     */
    fun runDelayedOnIo(delayMillis: Long, function: () -> Unit): Disposable {
        return Observable.empty<Any>().subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnComplete { function() }.subscribe()
    }

    /**
     * Runnable form of runDelayedOnIo with the same timing and cancel rules.
     */
    fun postDelayedOnIo(delayMillis: Long, runnable: Runnable): Disposable {
        return Observable.empty<Any>().subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnComplete { runnable.run() }.subscribe()
    }

    /**
     * Posts to the UI handler; false means the handler could not queue it.
     */
    fun invokeDelayed(action: Runnable, delayMillis: Long): Boolean {
        return uiHandler.postDelayed(action, delayMillis)
    }

    /**
     * The function is wrapped in a new lambda, so removeCallbacks cannot cancel it later.
     */
    fun invokeDelayed(delayMillis: Long, function: () -> Unit): Boolean {
        return uiHandler.postDelayed({ function() }, delayMillis)
    }

    /**
     * Same as invokeDelayed, with the delay first.
     */
    fun postDelayedRunnable(delayMillis: Long, action: Runnable): Boolean {
        return uiHandler.postDelayed(action, delayMillis)
    }

    /**
     * Argument-order variant of postDelayedRunnable.
     */
    fun postDelayed(action: Runnable, delayMillis: Long): Boolean = postDelayedRunnable(delayMillis, action)

    /**
     * Always posts, even from the main thread, so the function runs after the current message; the
     * wrapped lambda cannot be removed with removeCallbacks.
     */
    fun invokeOnMain(function: () -> Unit): Boolean {
        return uiHandler.post { function() }
    }

    /**
     * The runnable itself is posted, so removeCallbacks can cancel it.
     */
    fun invokeOnMain(action: Runnable): Boolean {
        return uiHandler.post(action)
    }

    /**
     * Runs at once when already on the main thread, else queues it, so the caller cannot rely on
     * it having finished when this returns.
     */
    fun runOnUiThread(function: () -> Unit) {
        if (isMainThread()) {
            function()
        } else {
            invokeOnMain(function)
        }
    }

    /**
     * Runnable form with the same run-now-or-post rule.
     */
    fun runOnUiThread(action: Runnable) {
        if (isMainThread()) {
            action.run()
        } else {
            invokeOnMain(action)
        }
    }

    /** Runs [action] now when on the main thread, else posts it there (as [runOnUiThread]). */
    fun runOnMainThreadNow(action: Runnable) = runOnUiThread(action)

    /**
     * Removes only pending posts of this exact Runnable object; lambdas posted through the
     * function overloads were wrapped and are not affected.
     */
    fun removeCallbacks(action: Runnable) {
        uiHandler.removeCallbacks(action)
    }

    /** Preferences and user state. */

    val preferences: SharedPreferences get() = AppPreferences.sharedPreferences

    /** Debug switch: offer "personalize" on the cover-stories feed even when the config does not enable it. */
    fun isPersonalizationForced(): Boolean = preferences.getBoolean("pref_key_force_personalize_for_you", false)

    /**
     * A separate preferences file that holds uid, udid and tuuid.
     */
    private fun getUidPrefs(): SharedPreferences = getApp().getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)

    /**
     * Null before startup.
     */
    fun getUdid(): String? = udid

    /**
     * A null value clears the field but is not passed to FeedSettings, which keeps its last id.
     */
    private fun setUdid(value: String?) {
        if (value != null) {
            FeedSettings.setUdid(value)
        }
        udid = value
    }

    /**
     * Null before startup and after resetUser until saveUserIds runs.
     */
    fun getTuuid(): String? = tuuid

    /**
     * 1 when nothing is stored.
     */
    val launchCount: Int get() = AppPreferences.sharedPreferences.getInt("launchCount", 1)

    /**
     * Cached after the first non-null read; a bundle install with nothing stored reports
     * "unknownBundle". A null result is what isFirstInstall treats as a first install.
     */
    fun getInstalledVersion(): String? {
        if (installedVersion == null) {
            installedVersion = preferences.getString("installed_version", null)
        }
        // Checked again on every call while the value is still null.
        if (installedVersion == null && DimensionUtils.isBundle(appContext)) {
            installedVersion = "unknownBundle"
        }
        return installedVersion
    }

    /**
     * Forces the next getInstalledVersion call to read preferences again.
     */
    fun clearInstalledVersion() {
        installedVersion = null
    }

    /**
     * First install means no installed version was found by getInstalledVersion.
     */
    fun isFirstInstall(): Boolean = getInstalledVersion() == null

    private fun saveInstalledVersion(prefs: SharedPreferences) {
        if (!prefs.contains("installed_version") && "store" != "internal" && "store" != "store" && "store" != "play-beta") {
            val version = StringFormatter.format(installedVersionFormat, "store")
            prefs.edit().putString("installed_version", version).apply()
            clearInstalledVersion()
        }
    }

    /**
     * Defaults to true, so a fresh install starts in the first-launch flow.
     */
    val isFirstLaunch: Boolean get() = preferences.getBoolean("do_first_launch", true)

    /**
     * Clears the flag, then tells FirstLaunchManager.
     */
    fun markFirstLaunchDone() {
        preferences.edit().putBoolean("do_first_launch", false).apply()
        FirstLaunchManager.notifyChanged()
    }

    /**
     * Sets the flag again, then tells FirstLaunchManager; both logout paths use it.
     */
    fun resetFirstLaunch() {
        preferences.edit().putBoolean("do_first_launch", true).apply()
        FirstLaunchManager.notifyChanged()
    }

    /**
     * Compares the running version to what was stored at the last launch. A stored "4.2.9" becomes
     * "4.3.0" and resets the version launch count; a stored minor key other than "4.3.0.5318"
     * resets the update alert count.
     */
    private fun checkVersionChange() {
        val versionName = versionName
        // A missing stored value counts as a change.
        if (versionName != AppPreferences.sharedPreferences.getString("lastLaunchedVersion", null)) {
            saveLaunchedVersion(versionName)
        }
        // The minor key is checked independently, so a new build of the same version only resets
        // the alert count.
        val minorVersion = versionName + "." + buildNumber
        if (minorVersion != AppPreferences.sharedPreferences.getString("lastLaunchedMinorVersion", null)) {
            saveMinorVersion(minorVersion)
        }
    }

    /**
     * Stores the version and restarts its launch count at 1; re-registers for push only when the
     * config asks for it on new versions.
     */
    private fun saveLaunchedVersion(version: String) {
        preferences.edit()
            .putString("lastLaunchedVersion", version)
            .putInt("currentVersionLaunchCount", 1)
            .apply()
        if (config.reregisterFcmTokenOnNewAppVersion) {
            FcmManager.registerCurrentUser()
        }
    }

    /**
     * A new build restarts the update alert count at 0.
     */
    private fun saveMinorVersion(minorVersion: String) {
        preferences.edit()
            .putInt("update_alert_count", 0)
            .putString("lastLaunchedMinorVersion", minorVersion)
            .apply()
    }

    /** Splits a version string like "4.3.0" into thousands-based parts so versions compare numerically. */
    fun parseVersionNumber(verStr: String): Long {
        // Drops everything from the first character that is neither digit nor dot: "4.3.0-beta"
        // becomes "4.3.0".
        val cleaned = verStr.replace("[^0-9.].*$".toRegex(), "")
        val tokenizer = StringTokenizer(cleaned, ".")
        var value = 0L
        // At most four parts are used, weighted 1000^3 down to 1000^0.
        var power = 3
        while (tokenizer.hasMoreTokens() && power >= 0) {
            // "4.3.0" gives 4 * 1,000,000,000 + 3 * 1,000,000 + 0 * 1,000 = 4,003,000,000; a part
            // above 999 spills into the next weight, and a part too large for Int throws.
            value += tokenizer.nextToken().toInt().toLong() * Math.pow(1000.0, power.toDouble()).toLong()
            power--
        }
        // An empty or fully stripped string yields 0.
        return value
    }

    /**
     * True when the config lists none of the three topic filters, or when any configured list
     * matches: the full locale such as "en_US", the language "en" or the country "US".
     */
    fun isTopicLocale(): Boolean {
        val topicLocales = config.topicLocales
        val topicLanguageCodes = config.topicLanguageCodes
        val topicCountryCodes = config.topicCountryCodes
        return topicLocales == null && topicLanguageCodes == null && topicCountryCodes == null ||
            topicLocales != null && topicLocales.contains(Locale.getDefault().toString()) ||
            topicLanguageCodes != null && topicLanguageCodes.contains(Locale.getDefault().language) ||
            topicCountryCodes != null && topicCountryCodes.contains(Locale.getDefault().country)
    }

    /**
     * With no pins configured any pin matches; otherwise the SHA-1 of the given pin must equal one
     * stored pin.
     */
    fun matchesPin(pin: String): Boolean {
        val pins = config.pins
        // Lazy so the hash is computed only when pins exist.
        val hashedPin by lazy { CommonUtils.sha1(pin) }
        if (pins == null) {
            return true
        }
        return pins.any { hashedPin == it.pin }
    }

    /**
     * Reads a JSON asset into the given class; an IOException is logged and gives null, while
     * other parse errors propagate.
     */
    fun <C> parseAsset(context: Context, assetFileName: String, objectClass: Class<C>): C? {
        return try {
            val stream: InputStream = context.assets.open(assetFileName)
            JsonParser.fromStream(stream, objectClass)
        } catch (ex: IOException) {
            if (logChannel.isEnabled) {
                Log.w(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "parsing asset failed", ex)
            }
            null
        }
    }

    /**
     * Plain flag; nothing here resets it.
     */
    fun setHasAccount(hasAccount: Boolean) {
        this.hasAccount = hasAccount
    }

    /**
     * Returns the flag set by setHasAccount.
     */
    fun hasAccount(): Boolean = hasAccount

    /** AppPromptManager.relogin sets the account flag while its relogin dialog is up. */
    val isReloggingIn: Boolean get() = hasAccount

    /**
     * Plain flag with no side effects.
     */
    fun setTrendingEnabled(enabled: Boolean) {
        trendingEnabled = enabled
    }

    fun isTrendingEnabled(): Boolean = trendingEnabled

    fun getTrendingSearches(): List<String> = trendingSearches

    /**
     * Replaces the whole list.
     */
    fun setTrendingSearches(searches: List<String>) {
        trendingSearches = searches
    }

    /**
     * Replaces the table that getInternalString reads; null makes it return keys.
     */
    fun setDynamicStrings(strings: Map<String, Any>?) {
        dynamicStrings = strings
    }

    /**
     * Null key gives null; while no table is loaded the key itself is returned; otherwise the
     * lookup uses a null default.
     */
    fun getInternalString(key: String?): String? {
        if (key == null) {
            return null
        }
        val strings = dynamicStrings ?: return key
        return CommonUtils.getString(strings, key, null)
    }

    /**
     * A null source clears the pending source but keeps pendingNavFrom for the exit event.
     */
    fun setPendingNavSource(source: String?) {
        pendingNavSource = source
        if (source != null) {
            pendingNavFrom = source
        }
    }

    /**
     * Kept for the next enter event only.
     */
    fun setPendingUrl(url: String?) {
        pendingUrl = url
    }

    /**
     * Stored only.
     */
    fun setLaunchBundle(value: Bundle?) {
        launchBundle = value
    }

    /**
     * The live set; callers change it directly.
     */
    fun getFirstRunSections(): MutableSet<FirstRunSection> = firstRunSections

    /** User management. */

    val currentUser: UserManager
        /**
         * Synchronized lazy creation: the stored uid, or guest "0" when none is stored; both ids
         * are printed to standard output when the user is built.
         */
        @Synchronized get() {
        var user = _currentUser
        if (user == null) {
            val uid = getUidPrefs().getString("uid", null)
            println("Uid is " + uid + ", udid is " + getUidPrefs().getString("udid", null))
            user = UserManager(uid ?: "0")
            _currentUser = user
        }
        return user
    }

    /**
     * Makes the given user current. Re-passing the same instance only re-notifies push
     * registration. A different instance with a new uid disposes the previous user, or saves it
     * first when it has unsaved changes. Either way ids are persisted and the user synced.
     */
    @Synchronized
    fun switchUser(user: UserManager) {
        // Same instance: push registration is told with no previous user.
        if (_currentUser === user) {
            if (logChannel.isEnabled) {
                Log.i(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "User uid changed: $user")
            }
            FcmManager.onUserChanged(user, null)
        } else {
            if (logChannel.isEnabled) {
                Log.i(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "Switching user from $_currentUser to $user")
            }
            // Bookkeeping for the previous user happens before the field is replaced.
            val previous = _currentUser
            // No previous user counts as the same uid, so nothing is disposed or cleared.
            val sameUid = previous == null || previous.uid == user.uid
            if (!sameUid && previous != null) {
                // A user with nothing to save is disposed at once.
                if (!previous.needsSave()) {
                    previous.dispose()
                } else {
                    // Saved on IO after 500 ms rather than disposed.
                    postDelayedOnIo(500L, Runnable { syncUserData(previous) })
                }
                // Section permissions belong to the old uid and are dropped.
                SectionPermissions.clear()
            }
            // Replaced before the bookkeeping below, which reads currentUser.
            _currentUser = user
            // The previous user is passed to push registration only when the uid changed.
            FcmManager.onUserChanged(user, if (!sameUid) previous else null)
        }
        // From here on every branch: crash key, feed settings, persisted ids, widget refresh,
        // sync, cache clear and the onboarding event.
        FirebaseCrashlytics.getInstance().setCustomKey("uid", user.uid)
        FeedSettings.setUid(user.uid)
        // Must follow the field update, because it saves currentUser's uid.
        saveUserIds()
        WidgetUpdater.update(true)
        // The new user syncs at once.
        user.syncNow()
        UserStateCache.clear()
        onboarding.OnboardingUtil.userChanged.post(user)
    }

    /**
     * Persists uid, udid and tuuid to "uid-prefs", generating a tuuid first when needed; switching
     * from uid "123" to the guest finds stored uid "123", not "0", and gets a new tuuid.
     */
    private fun saveUserIds() {
        val prefs = getUidPrefs()
        // A new TUUID is needed when none exists yet or when a signed-in user has just become the guest user.
        if (tuuid == null || (currentUser.uid == "0" && prefs.getString("uid", null) != "0")) {
            tuuid = UUID.randomUUID().toString()
            if (Logger.main.isEnabled) {
                Log.d(Logger.tag, "generating a new TUUID: $tuuid")
            }
        }
        // Compared after any regeneration, so a new tuuid always triggers a write.
        val storedUid = prefs.getString("uid", null)
        val storedUdid = prefs.getString("udid", null)
        val storedTuuid = prefs.getString("tuuid", null)
        // Writes only when a stored value is missing or differs, and then writes all three
        // together.
        if (storedUid == null || storedUid != currentUser.uid || storedUdid == null || storedUdid != udid ||
            storedTuuid == null || storedTuuid != tuuid
        ) {
            prefs.edit()
                .putString("uid", currentUser.uid)
                .putString("udid", udid)
                .putString("tuuid", tuuid)
                .apply()
        }
        // Logs what the file now holds.
        if (logChannel.isEnabled) {
            Log.d(
                if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}",
                "saved uid=" + prefs.getString("uid", null) + " udid=" + prefs.getString("udid", null) +
                    " tuuid=" + prefs.getString("tuuid", null)
            )
        }
    }

    /**
     * Replaces the user with a fresh guest and wipes per-user state: accounts, permissions,
     * language choices, user preferences and caches.
     */
    fun resetUser() {
        // Clearing tuuid makes saveUserIds, run by switchUser, generate a new one.
        tuuid = null
        // Always a new guest instance, so switchUser takes the "different user" path.
        val guestUser = UserManager("0")
        guestUser.reset()
        // Accounts are removed through the user, then the map is emptied.
        guestUser.removeAccounts(ArrayList(guestUser.accounts.values))
        guestUser.accounts.clear()
        SectionPermissions.clear()
        // Runs the full switch bookkeeping for the guest.
        switchUser(guestUser)
        LanguageSettings.setContentLanguage("use_system_default")
        LanguageSettings.setUiLanguage("use_system_default")
        // All user-scoped preferences are cleared.
        val editor = AppPreferences.userSharedPreferences.edit()
        editor.clear()
        editor.apply()
        UserStateCache.clear()
        UserCache.getInstance().clear()
    }

    /**
     * Handles the server resetting the user: logs, records an exception and logs out on the UI
     * thread without an activity.
     */
    fun onUserResetByFlap() {
        if (logChannel.isEnabled) {
            Log.w(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "User reset by flap")
        }
        recordException(IllegalStateException("User reset by flap"))
        // With no activity the relaunch intent is built from the app context.
        runOnUiThread(Runnable { logout(null) })
    }

    /**
     * Logout that ends with a LogoutEvent(false) and does not relaunch the app; the first-launch
     * flag is reset before the activity is finished.
     */
    fun logoutWithoutRestart(activity: Activity?) {
        // The server session is ended (fire and forget) only for signed-in users when the config
        // asks for it.
        if (config.invalidateSessionWhenUserLogsOut && currentUser.uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(ObserverAdapter())
        }
        // Here the flag is reset first; logout resets it after resetUser.
        resetFirstLaunch()
        activity?.finish()
        sendQuitBroadcast()
        resetUser()
        OnboardingState.clearState()
        AppEvents.bus().post(LogoutEvent(false))
    }

    /**
     * Full logout: ends the server session if configured, finishes the activity, broadcasts quit,
     * resets to the guest and restarts through the launch intent.
     */
    fun logout(activity: Activity?) {
        if (config.invalidateSessionWhenUserLogsOut && currentUser.uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(ObserverAdapter())
        }
        activity?.finish()
        sendQuitBroadcast()
        resetUser()
        resetFirstLaunch()
        // The alternate build does not relaunch.
        if (!isBoxer) {
            // Built from the activity when given, else the app context; started from the app
            // context.
            val intent = LaunchIntents.create(activity ?: getApp(), "logout")
            getApp().startActivity(intent)
        }
        OnboardingState.clearState()
        AppEvents.bus().post(LogoutEvent(true))
    }

    /**
     * Removes a service's account, its sections and the server-side link, then refreshes remaining
     * sections of that service; does nothing when the user has no account there.
     */
    fun logoutService(service: String) {
        val account = currentUser.findAccountByService(service)
        // Without an account nothing is removed or refreshed.
        if (account != null) {
            currentUser.removeAccounts(listOf(account))
            currentUser.removeSectionsForService(service)
            flap.removeService(currentUser, service, null)
            refreshServiceSections(service)
        }
    }

    /**
     * Builds a user from the login info, makes it current and starts magazine and permission
     * refreshes.
     */
    fun onUserLogin(userInfo: UserInfo, observer: ChangeObserver<FlipboardManager, LoginStatus, Any?>) {
        val user = UserManager(userInfo.userid)
        user.syncServices(userInfo.myServices)
        switchUser(user)
        // currentUser is already the new user at this point.
        currentUser.fetchMagazines()
        SectionPermissions.refresh().subscribe(ObserverAdapter())
        // A sync callback is removed after the first failed or succeeded sync, so login is reported once.
        currentUser.addSyncCallback { _, message, _ ->
            if (message == UserManager.SyncStatus.SYNC_FAILED || message == UserManager.SyncStatus.SYNC_SUCCEEDED) {
                observer.notify(this, LoginStatus.SUCCEEDED, null)
            }
        }
    }

    /**
     * Saves the account for a service login and, for a readable service other than "thanks", adds
     * a section for it. The observer hears only when the login info lists the service, with the
     * section or null. The return value is always null.
     */
    fun onServiceLogin(
        service: String,
        userInfo: UserInfo,
        usageFrom: String,
        observer: ChangeObserver<FlipboardManager, Section?, Any?>
    ): Section? {
        if (logChannel.isEnabled) {
            Log.d(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "LOGIN USER INFO: $userInfo")
        }
        // The first listed service with this exact name, or null.
        val userService = userInfo.myServices?.firstOrNull { it.service != null && it.service == service }
        // With no match an empty UserService is saved as the account.
        currentUser.saveAccount(Account(currentUser, userService ?: flipboard.model.UserService()))
        if (userService != null) {
            var section: Section? = null
            // "thanks" never gets a section.
            if (service != "thanks") {
                val configService = getConfigService(userService.service)
                // Only services the config marks readable get a section, updated right away before
                // it is added.
                if (configService.canRead) {
                    val newSection = Section(userService)
                    FeedUpdater.updateSection(newSection, true, false)
                    section = currentUser.addSection(newSection, true, true, usageFrom, null, null)
                }
            }
            // Reached with a null section when no section was created.
            observer.notify(this, section, null)
        }
        // Callers get the section only through the observer.
        return null
    }

    /**
     * Sends profile changes; a null or empty username is sent as null with the last flag true.
     * Nothing runs until the result is subscribed; each reply updates the user's services and
     * magazines and posts a UserRequest.
     */
    fun updateUserProfile(
        fullName: String?,
        avatarUrl: String?,
        bio: String?,
        username: String?
    ): Observable<UserInfo> {
        // TextUtils.isEmpty covers both null and "".
        val usernameOrNull = if (TextUtils.isEmpty(username)) null else username
        return flapClient.client.updateProfileDetails(fullName, avatarUrl, bio, usernameOrNull, usernameOrNull == null)
            .subscribeOnIo()
            .doOnNext { info ->
                currentUser.syncServices(info.myServices)
                currentUser.setMagazines(info.magazines)
                UserManager.bus.post(UserRequest(currentUser))
            }
    }

    /**
     * Posts a UserRequest for the current user on UserManager's bus.
     */
    fun postUserChanged() {
        UserManager.bus.post(UserRequest(currentUser))
    }

    /** The server gave [user] its uid: the ids are saved and the user re-registered as for a switch. */
    fun onUidAssigned(user: UserManager) = switchUser(user)

    /** [user]'s state was read or applied: push settings it lacks take the config's defaults. */
    fun onUserStateLoaded(user: UserManager) = updatePushNotificationSettings(user)

    /** The first-launch flow is still running. */
    fun isOnboarding(): Boolean = isFirstLaunch

    /** The onboarding flow was finished (or skipped by a login). */
    fun isOnboardingDone(): Boolean = OnboardingState.isOnboardingComplete()

    /** The home screen is the carousel (phones), not the table of contents. */
    fun usesHomeCarousel(): Boolean = navigationMode == NavigationMode.HOME_CAROUSEL

    /**
     * Adds missing push settings to the user. Settings [a, b], defaults {a: false} and an empty
     * user map give a = false and b = true (missing defaults count as true). A user map with any
     * enabled entry gets every missing setting as false. Existing entries are never changed.
     */
    fun updatePushNotificationSettings(user: UserManager?) {
        if (user == null) {
            return
        }
        val settings = config.pushNotificationSettings
        // A missing defaults map behaves as an empty one.
        val defaults: Map<String, Boolean> = config.pushNotificationSettingsDefaults ?: ArrayMap()
        // Pairs each configured setting with its default; nothing is added when the config lists
        // no settings.
        val pairs = ArrayList<Pair<String, Boolean>>(settings?.size ?: 0)
        if (settings != null) {
            for (setting in settings) {
                pairs.add(Pair(setting, CommonUtils.getBoolean(defaults, setting, true)))
            }
        }
        // The user's own map, or a new empty one that is saved only if something is added.
        val userSettings: MutableMap<String, Boolean> = user.getPushNotificationSettings() ?: ArrayMap()
        var anyEnabled = false
        // The loop stops at the first enabled entry; an empty map leaves anyEnabled false.
        for (enabled in userSettings.values) {
            anyEnabled = anyEnabled or enabled
            if (anyEnabled) {
                break
            }
        }
        // Tracks whether any key was added, so unchanged maps are not written back.
        var changed = false
        for ((key, defaultValue) in pairs) {
            if (!userSettings.containsKey(key)) {
                // A user who enabled something already gets new settings off; otherwise they take
                // their default.
                userSettings[key] = !anyEnabled && defaultValue
                changed = true
            }
        }
        // Saved only when at least one key was added.
        if (changed) {
            user.setPushNotificationSettings(userSettings)
        }
    }

    /** Sections and feed items. */

    fun getSectionsList(): List<Section> {
        return currentUser.sections
    }

    /**
     * Refreshes only sections not in progress and not temporary that were never fetched (last
     * update time 0) or still lack required metadata; the others are left as they are.
     */
    fun refreshSections(potentialSections: List<Section>) {
        val sections = ArrayList<Section>()
        for (section in potentialSections) {
            if (!section.isInProgress) {
                val neverFetched = section.getLastUpdateTime() == 0L
                val missingMetadata = section.needsMetadata() && section.getMetadata() == null
                if (!section.isTemporary && (neverFetched || missingMetadata)) {
                    sections.add(section)
                }
            }
        }
        // Sent as one batch update.
        FeedUpdater.updateSections(sections, true, false, 0)
    }

    /**
     * Refreshes every section of a service, from the user's list and from SectionPermissions.
     */
    fun refreshServiceSections(service: String) {
        val sections = LinkedHashSet<Section>()
        // A LinkedHashSet removes sections that appear both in the user's list and in SectionPermissions,
        // and keeps their order.
        sections.addAll(getSectionsList().filter { it.serviceName == service })
        // Sections already added from the user's list are not duplicated.
        sections.addAll(SectionPermissions.getSectionsForService(service))
        // Sent as one batch update.
        FeedUpdater.updateSections(sections, false, false)
    }

    /**
     * The live map of items queued as read.
     */
    fun getFeedItems(): MutableMap<String, FeedItem> = pendingFeedItems

    /**
     * The live in-flight flag; setting it from outside affects markItemRead.
     */
    fun getReadFlag(): AtomicBoolean = markingAsRead

    /**
     * Queues each unread item, then flushes the queue once when at least one was passed on.
     */
    fun markItemsRead(section: Section, items: List<FeedItem>) {
        // Items already read are skipped before queueing.
        val unread = items.filter { !it.isRead }
        var marked = false
        for (item in unread) {
            markItemRead(section, item)
            marked = true
        }
        // A single flush follows all queued items, not one per item.
        if (marked) {
            markItemRead(section, null)
        }
    }

    /** A non-null item is queued as read; a null item sends the queued items to the server. */
    fun markItemRead(section: Section?, item: FeedItem?) {
        // Queue path: readable unread items are flagged read at once; items without an id are
        // flagged but never sent.
        if (item != null) {
            if (item.canRead && !item.isRead) {
                item.isRead = true
                val id = item.id
                if (id != null) {
                    pendingFeedItems[id] = item
                }
            }
            return
        }
        // Flush path: needs a section, queued items, a connection and no data restriction; any
        // missing condition leaves the queue for a later flush.
        if (section == null) {
            return
        }
        if (pendingFeedItems.isEmpty()) {
            return
        }
        if (!networkManager.isConnected) {
            return
        }
        if (networkManager.isDataRestricted()) {
            return
        }
        // Only one request at a time; a second flush returns while the first is in flight.
        if (!markingAsRead.compareAndSet(false, true)) {
            if (logChannel.isEnabled) {
                Log.i(if (logChannel === Logger.main) Logger.tag else "${Logger.tag}: ${logChannel.name}", "letting somebody else mark as read!")
            }
            return
        }
        // Snapshot of what is sent; items queued during the request stay queued.
        val items = ArrayList(pendingFeedItems.values)
        // The request goes through the API client reached from AppBindings.
        Services.getFlipboardManager().flap.markRead(
            currentUser,
            section.remoteId,
            section.serviceName,
            items,
            object : FlapClient.ResultCallback<Map<String, Any>> {
                // Only the sent items are removed from the queue, then the in-flight flag is
                // cleared.
                override fun onSuccess(userInfo: Map<String, Any>) {
                    for (readItem in items) {
                        val id = readItem.id
                        if (id != null) {
                            pendingFeedItems.remove(id)
                        }
                    }
                    markingAsRead.set(false)
                }

                // On error the items stay queued for the next flush and the flag is cleared.
                override fun onError(message: String) {
                    markingAsRead.set(false)
                }
            }
        )
    }

    private class StartupTask : AsyncTask<Void, Void, Unit>() {
        override fun doInBackground(vararg params: Void?) {
        }
    }


    /** The Briefing (Boxer) build, which uses its own ad slots and ids. */
    val isAlternateBuild: Boolean get() = isBoxer

    /** This build is Briefing+ (the Boxer build) rather than the main app. */
    fun isBriefingPlus(): Boolean = isBoxer

    /** The screen as a crash report describes it. */
    val displayDescription: String get() = getDisplayMetricsDescription()

    /** The app's version string, as the API and reports send it. */
    val appVersion: String get() = flapClient.appVersion

    /** The id this app build goes by in user agents and app headers (its version string). */
    fun getGlobalId(): String = flapClient.appVersion

    /** The API client (the flap client: logins, URL lengthening…). */
    fun getApiClient(): FlapClient = flapClient

    /** A username the user may pick: 3 to 15 letters, digits or underscores. */
    fun isValidUsername(username: String?): Boolean =
        username != null && flipboard.gui.UsernameEditText.pattern.matcher(username).matches()

    /** Custom boards show no placeholder summary when the config says so. */
    fun isPlaceholderSummaryHidden(): Boolean = config.hideCustomBoardPlaceholderSummary

    /**
     * One Session object for the manager's lifetime.
     */
    private val session = Session()

    /** What this session may play (video playback is off in restricted regions and for age-gated users). */
    fun getSession(): Session = session

    /** Playback limits of the current session, as the server reports them. */
    class Session {
        /**
         * Volatile so flags set by one thread are seen by readers on others; both start false.
         */
        @Volatile private var restrictedRegion = false
        @Volatile private var ageGated = false

        /**
         * Each reads the current value of its flag.
         */
        fun isRestrictedRegion(): Boolean = restrictedRegion
        fun isAgeGated(): Boolean = ageGated

        /**
         * Plain setters; nothing else changes these flags.
         */
        fun setRestrictedRegion(restricted: Boolean) {
            restrictedRegion = restricted
        }

        fun setAgeGated(gated: Boolean) {
            ageGated = gated
        }
    }

    /** Notes a service login among the session's breadcrumbs (crash reports show them). */
    fun recordServiceLogin(service: String?) {
        crashInfo.breadcrumbs.add("service login: $service")
    }

    private val cookieHelper = CookieHelper()

    /** The FLAP client's cookies (its cookie jar), shared with the service login web view. */
    fun getCookieHelper(): CookieHelper = cookieHelper

    /**
     * Created on first call from the app context.
     */
    private val memoryConfigLazy = lazy { MemoryConfig(appContext) }

    /**
     * Same instance every call.
     */
    fun getMemoryConfig(): MemoryConfig = memoryConfigLazy.value

    /** How much memory the device gives the app: large images are only made on high-memory devices. */
    class MemoryConfig(context: Context) {
        /**
         * Resolved once per MemoryConfig; isHighMemory reads it each call.
         */
        private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager

        /** Not a low-RAM device, and at least 256 MB of heap for the app. */
        fun isHighMemory(): Boolean = !activityManager.isLowRamDevice && activityManager.memoryClass >= 256
    }

    /**
     * current is set by the constructor; instance throws when read before any manager was built.
     */
    companion object {
        /**
         * Holds the newest instance; see the constructor's guard.
         */
        private var current: FlipboardManager? = null

        /**
         * Plain switch; nothing here reads it.
         */
        @JvmField
        var debugFlag: Boolean = false

        /** Lets tests drive activities off the main thread (FlipboardActivity.finish skips its UI-thread assert). */
        @JvmField
        var skipUiThreadChecks: Boolean = false

        /**
         * Evaluated once, at class load, from the manufacturer string's prefix.
         */
        @JvmField
        val isNookDevice: Boolean = Build.MANUFACTURER.startsWith("Barnes")

        /** A debuggable (debug) build of the app. */
        @JvmStatic
        val isDebugBuild: Boolean
            get() = (instance.context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

        /**
         * Reading before construction throws a NullPointerException.
         */
        @JvmStatic
        val instance: FlipboardManager
            get() = current!!

        /** How callers reach the instance: `accessor.instance` or `accessor.getInstance()`. */
        val accessor: Accessor get() = Accessor
    }

    /**
     * Both forms return the same companion instance.
     */
    object Accessor {
        /**
         * From Java the getter is named instance() rather than getInstance(), which the method
         * below provides.
         */
        @get:JvmName("instance")
        val instance: FlipboardManager get() = FlipboardManager.instance
        fun getInstance(): FlipboardManager = FlipboardManager.instance
    }

    /**
     * Login outcomes; within this class only SUCCEEDED is reported, and onUserLogin sends it even
     * when the first sync failed.
     */
    enum class LoginStatus {
        SUCCEEDED,
        FAILED,
        MAINTENANCE,
        ACCOUNT_DISABLED,
        WRONG_CREDENTIALS,
        OFFLINE
    }

    /**
     * Home navigation style; navigationMode picks TOC for tablets and HOME_CAROUSEL for phones.
     */
    enum class NavigationMode {
        TOC,
        HOME_CAROUSEL
    }
}
