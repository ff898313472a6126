/*
 * Shows one feed item at a time from the section chosen for each home-screen widget, with next and
 * previous buttons that step through the section's flattened items and wrap at both ends.
 * Broadcasts enter through onReceive, which maps the intent action onto WidgetAction. Custom
 * actions go straight to updateWidget for every id in the extras, and any other action falls back
 * to the platform's AppWidgetProvider dispatch into onUpdate, onDeleted and the rest. updateWidget
 * measures the widget, builds the tap intents and views, then loads the item image asynchronously
 * and pushes the views when loading ends. Per-widget state lives in the widget preferences under
 * keys prefixed by the widget id; "<id>ItemId" records the last shown item, so each step starts
 * from it.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import feed.WidgetSection
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import app.util.DimensionUtils
import app.util.PendingIntentCompat as PendingIntentFlags
import rx.ResultSubscriber
import app.R
import app.feed.Navigator as DetailIntents
import kj.ImageLoader
import app.feed.ItemNavigator
import app.feed.Logger
import app.feed.recordException
import app.feed.recordException as reportException
import flipboard.service.UserManager
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.core.Observable

abstract class FeedWidgetProvider : AppWidgetProvider() {

    /**
     * width and height are in dp as read from the widget options, and stay -1 when the options
     * bundle is null; updateWidget and createSampleViews skip text resizing unless height is
     * positive.
     */
    private class WidgetLayoutInfo(
            val size: WidgetSize,
            val width: Int,
            val height: Int
    )

    /**
     * value is the string sent as FlipboardActivity.EXTRA_WIDGET_TYPE in every launch intent, so
     * opened screens can tell which layout was tapped.
     */
    private enum class WidgetSize(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large")
    }

    /**
     * keyValue is used as the Intent action of the broadcasts this provider sends to itself.
     * ACTION_WIDGET_DEFAULT never appears on an intent; onReceive picks it for any action it does
     * not recognise, including the platform's own widget broadcasts.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default");
    }

    /**
     * Renders each id with offset 0, so findWidgetItem shows the last stored item again, or the
     * first item if none is stored or it has left the section.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (widgetId in ids) {
            val section = FlipboardWidgetManager.provideWidgetManager().getSelectedWidgetSection(context, widgetId)
            updateWidget(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, widgetId, section)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val log = FlipboardWidgetManager.provideWidgetManager().log
        if (log.isEnabled) {
            // The main logger logs under the bare tag; any other logger adds its name after the
            // tag. The same pattern recurs in every log call here.
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "onDeleted")
        }
        super.onDeleted(context, appWidgetIds)
        // Clears both per-widget keys, so a later widget that is given the same id starts with no
        // section choice and no remembered item.
        for (id in appWidgetIds) {
            FlipboardWidgetManager.getWidgetPrefs()
                .edit()
                .remove("${id}Section")
                .apply()
            FlipboardWidgetManager.getWidgetPrefs()
                .edit()
                .remove("${id}ItemId")
                .apply()
        }
        // Done after the preferences are cleared, so the manager stops tracking the ids once their
        // state is gone.
        FlipboardWidgetManager.provideWidgetManager()
                .removeWidgetIds(appWidgetIds)
    }

    /**
     * The platform calls this when the first widget of this provider is placed, so the periodic
     * update starts once rather than per widget.
     */
    override fun onEnabled(context: Context?) {
        val log = FlipboardWidgetManager.provideWidgetManager().log
        if (log.isEnabled) {
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "onEnabled")
        }
        super.onEnabled(context)
        FlipboardWidgetManager.provideWidgetManager()
                .startPeriodicWidgetUpdate()
    }

    override fun onDisabled(context: Context) {
        val log = FlipboardWidgetManager.provideWidgetManager().log
        if (log.isEnabled) {
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "onDisabled")
        }
        super.onDisabled(context)
    }

    /**
     * A resize goes through the same path as a regular update, so createWidgetLayoutInfo
     * re-buckets the size and the layout and text sizes follow the new dimensions.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Order matters here: reject nulls and action-less intents, initialise the app, then either
     * hand platform broadcasts to super or update the widgets named in the extras.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            // The broadcast is reported and dropped, because nothing below can run without a
            // context or an intent.
            reportException(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            return
        }
        // Ignore intents that cannot be handled (no action). Widget broadcasts never resolve to an
        // activity, so resolveActivity() is no test for them.
        if (intent.action == null) {
            return
        }

        // Make sure the app is initialized before handling the widget action.
        CoreInitializer.initialize(context)

        val log = FlipboardWidgetManager.provideWidgetManager().log
        if (log.isEnabled) {
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "onReceived, $intent")
        }

        // Determine the intent action.
        val action: WidgetAction = when (intent.action) {
            WidgetAction.ACTION_NEXT_ITEM.keyValue -> WidgetAction.ACTION_NEXT_ITEM
            WidgetAction.ACTION_PREVIOUS_ITEM.keyValue -> WidgetAction.ACTION_PREVIOUS_ITEM
            WidgetAction.ACTION_WIDGET_REFRESH.keyValue -> WidgetAction.ACTION_WIDGET_REFRESH
            WidgetAction.ACTION_WIDGET_LOADING.keyValue -> WidgetAction.ACTION_WIDGET_LOADING
            else -> WidgetAction.ACTION_WIDGET_DEFAULT
        }

        // Handle default actions.
        if (action == WidgetAction.ACTION_WIDGET_DEFAULT) {
            // The breadcrumb records the raw action, so a crash inside the platform dispatch can
            // be traced to the broadcast that caused it.
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action ?: ""}")
            try {
                // Exceptions from the platform dispatch, and from the onUpdate or onDeleted
                // overrides it calls, are recorded and not rethrown, so one bad broadcast does not
                // crash the receiver.
                super.onReceive(context, intent)
            } catch (e: Exception) {
                recordException(e)
            }
            return
        }

        // Get widget manager and determine widget IDs.
        val appWidgetManager = try {
            AppWidgetManager.getInstance(context)
        }catch (e:NullPointerException){
            recordException(IllegalArgumentException("AppWidgetManager maybe null",e))
            null
        }
        appWidgetManager?.let {
            // Only ids carried in EXTRA_APPWIDGET_IDS are updated. The next and previous intents
            // built in updateWidget each carry exactly one id, so a tap redraws only the widget
            // that was tapped.
            intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.forEach {widgetId->
                val section = FlipboardWidgetManager.provideWidgetManager().getSelectedWidgetSection(context, widgetId)
                updateWidget(context, it, action, widgetId, section)
            }
        }

        // Open the widget settings if no update interval has been chosen yet.
        if (action == WidgetAction.ACTION_PREVIOUS_ITEM || action == WidgetAction.ACTION_NEXT_ITEM) {
            // This runs after the widget has already moved, and it repeats on every tap until the
            // interval key has been written.
            if (!FlipboardWidgetManager.getWidgetPrefs().contains("pref_key_widget_update_interval_millis")) {
                FLPreferenceActivity.startWithTarget(context, FLPreferenceActivity.SettingsScreen.Widget)
            }
        }
    }

    /**
     * Each call ends in exactly one case, checked in order: sample views when the user has no
     * accounts or on first launch, logo views while loading, nothing when no item is found, and
     * otherwise the item views. Only the item case loads an image asynchronously.
     */
    private fun updateWidget(context: Context, widgetManager: AppWidgetManager, action: WidgetAction, widgetId: Int, section: WidgetSection) {
        // Show the sample views if the user has no network accounts or on first launch.
        if (!FlipboardManager.instance.currentUser.hasNetworkAccounts() || FlipboardManager.instance.isFirstLaunch) {
            val remoteViews = createSampleViews(context, widgetManager, widgetId)
            widgetManager.updateAppWidget(widgetId, remoteViews)
            return
        }

        // Show the logo when the section is loading.
        if (action == WidgetAction.ACTION_WIDGET_LOADING) {
            val remoteViews = createLogoViews(context, widgetManager, widgetId)
            widgetManager.updateAppWidget(widgetId, remoteViews)
            return
        }

        // Clear the last displayed item id for the current widget when a content refresh has happened.
        if (action == WidgetAction.ACTION_WIDGET_REFRESH) {
            // An empty stored id makes findWidgetItem start again at index 0, so after a refresh
            // the widget shows the newest first item rather than a position in the old list.
            FlipboardWidgetManager.getWidgetPrefs().edit().putString("${widgetId}ItemId", "").apply()
        }

        // Find the item to show, moving from the last displayed item by the requested offset.
        val currentWidgetIndexOffset = when (action) {
            WidgetAction.ACTION_NEXT_ITEM -> 1
            WidgetAction.ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        }
        // findWidgetItem also stores the chosen item's id, so it must run before the views are
        // built for that same item.
        val item = findWidgetItem(section, widgetId, currentWidgetIndexOffset)
        if (item == null) {
            // If the widget can't show an item and the user tapped next or previous try to refresh the section.
            if (FlipboardManager.instance.currentUser.hasNetworkAccounts() && (action == WidgetAction.ACTION_NEXT_ITEM || action == WidgetAction.ACTION_PREVIOUS_ITEM)) {
                // Nothing is pushed to the widget in this case, so it keeps its previous views
                // until the refreshed feed triggers another update.
                FeedUpdater.updateFeed(section.sectionToShow, false, false)
            }
            return
        }
        // The size is measured only once an item is known, and it is needed both for the layout
        // choice and for the EXTRA_WIDGET_TYPE extras below.
        val widgetLayoutInfo = createWidgetLayoutInfo(context, widgetManager, widgetId)

        // Intent to open the item
        val detailSectionLink = item.detailSectionLink
        // Three ways to open the tapped item: a storyboard item with a detail link opens its
        // section, a video opens the video screen, and anything else opens the detail view. Only
        // the detail branch receives the widget id, size and tap-type extras.
        val intent = if (item.isStoryboardSection && detailSectionLink != null) {
            val referringPage = "widget"
            val currentItemId = item.id
            SectionLauncher.fromFeedLink(detailSectionLink).createIntent(context, referringPage, section.sectionToShow.sectionId, currentItemId)
        } else if (item.isVideo) {
            val referringUsageId: String? = section.sectionToShow.sectionId
            // The item's more-stories remote id is passed only when the section's meta.videoIcon
            // is false; otherwise sectionId is null.
            val sectionId = item.moreStoriesSectionLink?.remoteid?.takeUnless {
                section.sectionToShow.meta.videoIcon
            }
            ItemNavigator.createVideoIntent(context, referringUsageId, sectionId, item.id, item, item.videoUrl, "widget", true, false)
        } else {
            DetailIntents.buildDetailIntent(context, item.id, section.sectionToShow.sectionId, "widget").apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                putExtra("extra_opened_from_widget", true)
                putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetLayoutInfo.size.value)
                putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "main")
            }
        }

        // Intent to launch FLipboard
        val intentFlipboard = LaunchActivity.createIntent(context, "widget")
        intentFlipboard.apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetLayoutInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        }

        // Intent to show the previous item.
        val intentPrevious = Intent(context, this@FeedWidgetProvider.javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            this.action = WidgetAction.ACTION_PREVIOUS_ITEM.keyValue
        }

        // Intent to show the next item.
        val intentNext = Intent(context, this@FeedWidgetProvider.javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            this.action = WidgetAction.ACTION_NEXT_ITEM.keyValue
        }

        // Pick the appropriate layout based on the widget size.
        val layoutId = when (widgetLayoutInfo.size) {
            WidgetSize.Small -> R.layout.view_widget_small
            WidgetSize.Medium -> R.layout.view_widget_medium
            WidgetSize.Large -> R.layout.view_widget_large
        }
        val widgetView = RemoteViews(context.packageName, layoutId)
        widgetView.setOnClickPendingIntent(R.id.view_widget_layout, PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        widgetView.setOnClickPendingIntent(R.id.view_widget_logo, PendingIntent.getActivity(context, 0, intentFlipboard, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        // The broadcasts use the widget id as request code. With FLAG_UPDATE_CURRENT this keeps
        // the next and previous PendingIntents of different widgets apart, because otherwise their
        // intents differ only in extras.
        widgetView.setOnClickPendingIntent(R.id.view_widget_next_button, PendingIntent.getBroadcast(context, widgetId, intentNext, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        widgetView.setOnClickPendingIntent(R.id.view_widget_previous_button, PendingIntent.getBroadcast(context, widgetId, intentPrevious, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        widgetView.setTextViewText(R.id.view_widget_heading_text, item.title ?: "")
        // Attribution text that is null or blank hides the author view instead of leaving an empty
        // line.
        setTextAndVisibility(widgetView, R.id.view_widget_author_text,
                FeedItemUtils.buildAttributionText(context, section.sectionToShow, item, 0, true, true, false))

        if (widgetLayoutInfo.height > 0) {
            if (widgetLayoutInfo.size == WidgetSize.Medium || widgetLayoutInfo.size == WidgetSize.Large) {
                // Integer division gives about one dp more per 55 dp of height above 170. For
                // example, 280 dp gives (110)/55 + 17 = 19, 160 dp gives 0 + 17 = 17 because the
                // division truncates toward zero, and 100 dp gives -1 + 17 = 16.
                val headingTextSize: Int = (widgetLayoutInfo.height - 170) / 55 + 17
                widgetView.setTextViewTextSize(R.id.view_widget_heading_text, TypedValue.COMPLEX_UNIT_DIP, headingTextSize.toFloat())
            }

            // hide attribution text if widget height is too small to display
            if (widgetLayoutInfo.height < 95) {
                widgetView.setViewVisibility(R.id.view_widget_author_text, View.GONE)
            }
        }

        if (widgetLayoutInfo.size == WidgetSize.Large) {
            // The provenance text goes only into the large layout, which is the only one this code
            // gives text for that view.
            widgetView.setTextViewText(R.id.view_widget_provenance_text, buildProvenanceText(section, context))
        }

        // Show a default image when we don't have a content image.
        widgetView.setImageViewResource(R.id.view_widget_image, R.drawable.widget_image)

        // This is to set the small loading image view visible until the requested content image is loaded.
        widgetView.setViewVisibility(R.id.view_widget_loading_indicator, View.VISIBLE)

        // The image request size comes from the widget options, capped at two thirds of the
        // screen. A missing or oversized option falls back to the cap.
        val image = item.availableImage
        val imageObservable: Observable<Bitmap> =
            if (image != null && image.hasValidUrl()) {
                val screenWidth = DimensionUtils.getDisplayWidth()
                val screenHeight = DimensionUtils.getDisplayHeight()
                // Tablets in portrait are sized like phones. Phones read the min width and max
                // height options; other devices read the max width and min height.
                val isPhone = FlipboardManager.instance.isPhone || FlipboardManager.instance.isTablet && screenWidth < screenHeight
                // These strings are the key values of AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                // and its siblings, so the lookups read the same options as
                // createWidgetLayoutInfo.
                val sWidthKey = if (isPhone) "appWidgetMinWidth" else "appWidgetMaxWidth"
                val sHeightKey = if (isPhone) "appWidgetMaxHeight" else "appWidgetMinHeight"
                val widgetOptions = widgetManager.getAppWidgetOptions(widgetId)
                val minWidthPixel = DimensionUtils.convertDpToPixel(widgetOptions.getInt(sWidthKey), context)
                val minHeightPixel = DimensionUtils.convertDpToPixel(widgetOptions.getInt(sHeightKey), context)
                // On non-phone layouts the axes are swapped: the width cap comes from the screen
                // height and the height cap from the screen width.
                val maxImageWidth = if (isPhone) screenWidth * 2 / 3 else screenHeight * 2 / 3
                val maxImageHeight = if (isPhone) screenHeight * 2 / 3 else screenWidth * 2 / 3
                // On a 1080x2400 phone, maxImageWidth is 720. A converted width of 750 px exceeds
                // it, so 720 is used. A missing option reads as 0 and also gives 720, while 600 px
                // is kept as is.
                val imageWidth = if (minWidthPixel <= 0 || minWidthPixel > maxImageWidth) maxImageWidth else minWidthPixel
                val imageHeight = if (minHeightPixel <= 0 || minHeightPixel > maxImageHeight) maxImageHeight else minHeightPixel

                val builder = ImageLoader.newRequestBuilder(context).fromImage(image)
                // When the bitmap must be fetched, the views are pushed now so the default image
                // and loading indicator show while it loads. A cached image skips this interim
                // push and appears in the single push from doFinally.
                if (!builder.isCached(imageWidth, imageHeight)) {
                    widgetManager.updateAppWidget(widgetId, widgetView)
                }

                // doOnNext writes the bitmap into the same RemoteViews object that doFinally later
                // pushes. onErrorResumeNext replaces a failed load with the default image and an
                // empty, completing stream.
                builder.disableFade().resizeToBitmap(imageWidth, imageHeight).doOnNext { newImage ->
                    widgetView.setImageViewBitmap(R.id.view_widget_image, newImage)
                }.onErrorResumeNext {
                    setDefaultImage(widgetView, R.id.view_widget_image, R.drawable.widget_image)
                }
            } else setDefaultImage(widgetView, R.id.view_widget_image, R.drawable.widget_image)


        // doFinally runs on completion or error and always makes the final push. When there is no
        // valid image the stream is empty and completes on subscription, so that push is the only
        // update for that path.
        imageObservable.doOnError(Consumer<Throwable> {
            // If the image loading fails, log out the error.
            val log = FlipboardWidgetManager.provideWidgetManager().log
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "widget image onError")
            }

        }).doFinally {
            // When image loading is done, hide the small loading image view.
            hideLoadingIndicator(widgetView, widgetManager, widgetId)

        }.subscribe(ResultSubscriber())

    }

    /**
     * Null or blank text gives GONE, so layouts collapse the row instead of keeping an empty view.
     */
    private fun setTextAndVisibility(views: RemoteViews, viewId: Int, text: CharSequence?) {
        views.setTextViewText(viewId, text)
        views.setViewVisibility(viewId, if (text == null || text.isBlank()) View.GONE else View.VISIBLE)
    }

    /**
     * Returning an empty Observable lets both the no-image branch and the error fallback feed the
     * same pipeline, whose doFinally then does the push.
     */
    private fun setDefaultImage(remoteViews: RemoteViews, imageViewResId: Int, defaultResId: Int): Observable<Bitmap> {
        // Show the default image instead of a loaded one.
        remoteViews.setImageViewResource(imageViewResId, defaultResId)

        return Observable.empty()
    }

    /**
     * The indicator change takes effect only through the updateAppWidget call that follows it, so
     * every path through the image pipeline ends here.
     */
    private fun hideLoadingIndicator(views: RemoteViews, widgetManager: AppWidgetManager, widgetId: Int) {
        // Hide the small loading image view and push the views to the widget.
        views.setViewVisibility(R.id.view_widget_loading_indicator, View.GONE)
        widgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Portrait reads the min width and max height options, and landscape reads the max width and
     * min height. Large needs width at least 430 and height at least 480 dp. Otherwise height
     * under 155 gives Small and anything else Medium. For example, 400x300 is Medium, 450x500 is
     * Large and 500x140 is Small. Missing options read as 0, which gives Small. A null bundle
     * keeps Medium with -1 sizes.
     */
    private fun createWidgetLayoutInfo(context: Context, widgetManager: AppWidgetManager, widgetId: Int): WidgetLayoutInfo {
        var size = WidgetSize.Medium
        var width = -1
        var height = -1
        val widgetOptions = widgetManager.getAppWidgetOptions(widgetId)
        if (widgetOptions != null) {
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            width = widgetOptions.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            height = widgetOptions.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            // Lowercasing makes the manufacturer and model checks case-insensitive.
            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()
            // These Sony models always keep the medium size.
            if (!((manufacturer == "sony" && (model.contains("c660") || model.contains("c650"))))) {
                if (width < 430 || height < 480) {
                    size = if (height < 155) {
                        WidgetSize.Small
                    } else {
                        WidgetSize.Medium
                    }
                } else {
                    size = WidgetSize.Large
                }
            }
        }
        return WidgetLayoutInfo(size, width, height)
    }

    /**
     * Returns the item at the stored item's position plus the offset, wrapping at both ends, and
     * stores the new id. With 5 items and the stored item at index 4, next gives index 5, which
     * equals the size, so the first item is used. From index 0, previous gives -1, so the last
     * item is used. If the stored id is empty or gone, the result is index 0 and the offset is
     * ignored.
     */
    private fun findWidgetItem(currentWidgetSection: WidgetSection, widgetId: Int, currentWidgetIndexOffset: Int): FeedItem? {
        currentWidgetSection.updateFlattenedItems()

        val prefKey = "${widgetId}ItemId"
        val lastShownItemId = FlipboardWidgetManager.getWidgetPrefs().getString(prefKey, "")

        if (currentWidgetSection.flattenedItems.isEmpty()) {
            // The list is read again after this call; if it is still empty the method logs and
            // returns null.
            currentWidgetSection.upDateSectionIfRequired()
        }
        val sectionItemList = currentWidgetSection.flattenedItems
        if (sectionItemList.isEmpty()) {
            val log = FlipboardWidgetManager.provideWidgetManager().log
            if (log.isEnabled) {
                Log.e(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "flattenItems is empty.")
            }
            return null
        }
        var lastShownItemIndex = -1
        if (lastShownItemId != "") {
            // The first item with a matching id is taken, so if an id appears twice the position
            // resolves to its earlier copy.
            val lastShownItemIdIndex = sectionItemList.indexOfFirst { sectionItem: FeedItem -> sectionItem.id == lastShownItemId }
            if (lastShownItemIdIndex != -1) {
                lastShownItemIndex = lastShownItemIdIndex
            }
        }
        var nextShowingItemIndex = 0

        if (lastShownItemIndex != -1) {
            nextShowingItemIndex = lastShownItemIndex + currentWidgetIndexOffset
        }

        // Wrap around at both ends of the list.
        val currentWidgetItem: FeedItem
        currentWidgetItem = if (nextShowingItemIndex < 0) {
            sectionItemList.last()
        } else if (nextShowingItemIndex == sectionItemList.size) {
            sectionItemList.first()
        } else {
            sectionItemList[nextShowingItemIndex]
        }

        // The id is stored even for offset 0, so the next step always starts from what is on
        // screen.
        FlipboardWidgetManager.getWidgetPrefs().edit().putString(prefKey, currentWidgetItem.id).apply()

        return currentWidgetItem
    }

    /**
     * Collects the trimmed author names of the primary items, drops empty ones and duplicates, and
     * joins at most four with newlines. With six distinct names the result is four lines followed
     * by a newline and the "and more" string.
     */
    private fun buildProvenanceText(widgetSection: WidgetSection, context: Context): String {
        val flattenedItems = widgetSection.flattenedItems
        if (flattenedItems.isEmpty()) {
            return ""
        }

        return flattenedItems.asSequence()
                .map { it.primaryItem.authorDisplayName?.trim() }
                .filterNot { it.isNullOrEmpty() }
                .distinct()
                .joinToString(separator = "\n", limit = 4, truncated = context.resources.getString(R.string.stories_provenance_and_more))
    }

    /**
     * Shown instead of feed content to users without accounts and on first launch. Both the
     * background and the logo open LaunchActivity with tap type "sample".
     */
    private fun createSampleViews(context: Context, widgetManager: AppWidgetManager, widgetId: Int): RemoteViews {
        val widgetLayoutInfo = createWidgetLayoutInfo(context, widgetManager, widgetId)
        val launchFlipboardIntent = Intent(context, LaunchActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetLayoutInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "sample")
        }

        // Pick the appropriate layout based on the widget size.
        val layoutId = when (widgetLayoutInfo.size) {
            WidgetSize.Small -> R.layout.view_widget_small_sample
            WidgetSize.Medium -> R.layout.view_widget_medium_sample
            WidgetSize.Large -> R.layout.view_widget_large_sample
        }
        val widgetView = RemoteViews(context.packageName, layoutId)
        val launchFlipboard = PendingIntent.getActivity(context, 0, launchFlipboardIntent, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        widgetView.setOnClickPendingIntent(R.id.view_widget_bg, launchFlipboard)
        widgetView.setOnClickPendingIntent(R.id.fl_logo_view, launchFlipboard)

        if (widgetLayoutInfo.height > 0) {
            if (widgetLayoutInfo.size == WidgetSize.Medium || widgetLayoutInfo.size == WidgetSize.Large) {
                val textViewDefaultHeight = 170
                val baseWidgetTitleViewTextSize = 20
                val baseWidgetProvenanceViewTextSize = 12
                // Medium and large grow one dp per 55 dp above 170; a height of 280 gives a title
                // of 22 and provenance of 14.
                val widgetTitleViewTextSize = baseWidgetTitleViewTextSize + (widgetLayoutInfo.height - textViewDefaultHeight) / 55
                widgetView.setTextViewTextSize(R.id.view_widget_title, TypedValue.COMPLEX_UNIT_DIP, widgetTitleViewTextSize.toFloat())
                val widgetProvenanceViewTextSize = baseWidgetProvenanceViewTextSize + (widgetLayoutInfo.height - textViewDefaultHeight) / 55
                widgetView.setTextViewTextSize(R.id.tv_last_updated, TypedValue.COMPLEX_UNIT_DIP, widgetProvenanceViewTextSize.toFloat())
            } else {
                val textViewDefaultHeight = 80
                val baseWidgetTitleViewTextSize = 13
                val baseWidgetProvenanceViewTextSize = 9
                // Small grows one dp per 15 dp above 80. A height of 110 gives (30)/15 = 2, so the
                // title is 15 and provenance 11.
                val widgetTitleViewTextSize = baseWidgetTitleViewTextSize + (widgetLayoutInfo.height - textViewDefaultHeight) / 15
                widgetView.setTextViewTextSize(R.id.view_widget_title, TypedValue.COMPLEX_UNIT_DIP, widgetTitleViewTextSize.toFloat())
                val widgetProvenanceViewTextSize = baseWidgetProvenanceViewTextSize + (widgetLayoutInfo.height - textViewDefaultHeight) / 15
                widgetView.setTextViewTextSize(R.id.tv_last_updated, TypedValue.COMPLEX_UNIT_DIP, widgetProvenanceViewTextSize.toFloat())
            }
        }
        return widgetView
    }

    /**
     * Shown for ACTION_WIDGET_LOADING, and the whole layout opens the app with tap type "logo". It
     * is pushed without any image loading.
     */
    private fun createLogoViews(context: Context, widgetManager: AppWidgetManager, widgetId: Int): RemoteViews {
        val widgetLayoutInfo = createWidgetLayoutInfo(context, widgetManager, widgetId)
        val intentFlipboard = LaunchActivity.createIntent(context, "widget").apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetLayoutInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        }

        val layoutId = when (widgetLayoutInfo.size) {
            WidgetSize.Small -> R.layout.view_widget_small_logo
            WidgetSize.Medium -> R.layout.view_widget_medium_logo
            WidgetSize.Large -> R.layout.view_widget_large_logo
        }
        val widgetView = RemoteViews(context.packageName, layoutId)
        widgetView.setOnClickPendingIntent(R.id.widget_logo_layout, PendingIntent.getActivity(context, 0, intentFlipboard, PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        return widgetView
    }
}

/** Whether the user has signed into any account (a guest has none); the widget shows its sample until then. */
private fun UserManager.hasNetworkAccounts(): Boolean = accounts.isNotEmpty()
