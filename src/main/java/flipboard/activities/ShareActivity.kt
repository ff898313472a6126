/*
 * Turns content shared from another app into a feed item and opens a flip UI for it over an
 * otherwise empty activity. onCreate reads the intent extras and resolves EXTRA_STREAM to either a
 * local file path, a cache copy, text read from a plain-text file, or an http(s) link treated as
 * text; it then takes the first URL from the text. prepareItemAndShare reuses a matching item from
 * the section or builds a new one, and showShareDialog picks the dialog or the bottom sheet by
 * FlipboardSettings.config.enableVenetia. Every path that closes the UI ends by calling finish().
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.R
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.data.models.Magazine
import flipboard.gui.DialogHelper
import flipboard.gui.ShareToMagazineSheet as FlipUI
import flipboard.gui.board.GalleNexNavigator
import flipboard.gui.board.MagazineSectionActions
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import app.compose.ZenveVikListener
import zenvevik.dialogs.ZenveVikDialog
import com.flipboard.bottomsheet.OnSheetDismissedListener
import okio.buffer
import okio.sink
import okio.source
import app.util.UrlDecoder as FileUtil
import tools.TextUtil
import app.util.DimensionUtils as ViewUtil
import usage.ShareUsageEvents
import app.feed.ShareHelper as AndroidUtil
import app.feed.FeedTextFormatter
import app.feed.Logger as Log
import app.feed.SignInFlow
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException

class ShareActivity : FlipboardActivity() {
    private val log = Log.getOrCreate("share")

    override fun getScreenName(): String = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The superclass may already have called finish() during super.onCreate, so nothing else
        // is set up in that case.
        if (this.isFinishing) {
            return
        }
        val intent = this.intent
        val extras = intent.extras ?: return

        // The bottom sheet must be enabled before setContentView; an empty View is the content,
        // and with a transparent background only the sheet is visible.
        this.isBottomSheetEnabled = true
        this.setContentView(View(this))
        val bottomSheet: BottomSheetLayout = bottomSheetLayout
        bottomSheet.setBackgroundColor(Color.TRANSPARENT)
        bottomSheet.setDefaultViewTransformer(null)

        // Section can be provided in extras as an id string.
        val section = if (extras.containsKey("extra_section_id")) {
            // The lookup uses the current user's sections, so an id the user does not have leaves
            // section null and the share proceeds without one.
            flipboardManager.currentUser.getSection(extras.getString("extra_section_id"))
        } else null

        val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
        val fromCustomTab = extras.getBoolean("flipboard.extra.from.custom.tab", false)
        val referUrl: String? = extras.getString("flipboard.extra.refer.url")
        var text: String? = extras.getString(Intent.EXTRA_TEXT)

        // The safe cast leaves imageUri null when EXTRA_STREAM is missing or is not a Uri.
        val imageUri = extras.get(Intent.EXTRA_STREAM) as? Uri

        log.info { "User wants to share this text: $text" }
        log.info { "and these are the extras: $extras" }
        // The usage event is sent only for shares from a custom tab or from outside the app, where
        // "other_app" is also the default when the extra is absent.
        if (fromCustomTab || navFrom == "other_app") {
            ShareUsageEvents.create(section?.feedType, navFrom).submit()
        }

        var imageUrl: String? = null
        if (imageUri != null) {
            log.info { "User wants to share this URI: $imageUri" }
            val imagePath = AndroidUtil.getImagePath(imageUri, this)
            if (imagePath == null) {
                // Copy the content behind the Uri into a cache file
                try {
                    FileInputStream(contentResolver.openFileDescriptor(imageUri, "r")?.fileDescriptor).source().buffer().use { source ->
                        val file = File(cacheDir, "temp_file")
                        file.sink().buffer().use { sink ->
                            sink.writeAll(source)
                            imageUrl = file.absolutePath
                        }
                    }
                } catch (e: Exception) {
                    Log.main.error(e)
                }
            } else if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                // A web address stands in for EXTRA_TEXT, so URL extraction below picks it up and
                // no image item is built.
                text = imagePath
            } else if (isInAppDataDir(File(imagePath))) {
                // imageUrl stays null here, so unless the text holds a URL the share ends in the
                // error branch.
                log.info { "Not sharing a file from the application data directory: $imagePath" }
            } else {
                val file = File(imagePath)
                val mimeType = FileUtil.getMimeType(file)
                if (mimeType != null && mimeType.equals("text/plain", ignoreCase = true)) {
                    // See if we can read this file and share its contents
                    log.info { "User wants to share a text file, trying to read it: $imagePath" }
                    // At most 10000 chars are read. When the read fills the buffer, the last char
                    // becomes an ellipsis to mark the cut.
                    val buf = CharArray(10000)
                    try {
                        BufferedReader(FileReader(file)).use { input ->
                            if (input.read(buf, 0, 10000) == 10000) {
                                buf[9999] = '…'
                            }
                        }
                    } catch (e: IOException) {
                        Log.main.error(e)
                    }
                    text = String(buf)
                } else {
                    log.info { "User wants to share this image: $imagePath" }
                    // With the flag on, the original Uri string is kept; otherwise the resolved
                    // file path is used.
                    imageUrl = if (FlipboardSettings.config.enableVenetia)
                            imageUri.toString()
                        else
                            imagePath
                }
            }
        }

        var urlFromText: String? = null
        if (text != null) {
            val urls = TextUtil.getUrlsFromText(text, 0)
            urlFromText = urls.firstOrNull()
        }

        // An error is shown when there is neither a URL nor an image. It is also shown when the
        // flag is off and imageUrl parses with a scheme. A plain path such as "/storage/x.jpg" has
        // no scheme, so it counts as relative and passes.
        if (urlFromText == null && imageUrl == null || !FlipboardSettings.config.enableVenetia && imageUrl != null && !Uri.parse(imageUrl).isRelative) {
            hud.showError(getString(R.string.share_error))
            finish()
        } else if (SignInFlow.hasPendingSignIn()) {
            // A pending sign-in runs first. The share continues only if login succeeds; otherwise
            // the activity closes.
            AccountLoginActivity.startLogin(this, "flip_compose") { loginResult ->
                if (loginResult.success) {
                    prepareItemAndShare(section, imageUrl, urlFromText, referUrl, navFrom)
                } else {
                    finish()
                }
            }
        } else {
            prepareItemAndShare(section, imageUrl, urlFromText, referUrl, navFrom)
        }
    }

    /**
     * An item needs a sourceURL to be flipped. With enableVenetia on, a dialog fragment is shown;
     * otherwise a share sheet view is placed in the activity's bottom sheet.
     */
    private fun showShareDialog(section: Section?, item: FeedItem, navFrom: String) {
        if (item.sourceURL != null) {
            if (FlipboardSettings.config.enableVenetia) {
                val sectionId = section?.remoteId
                // The header fields copy display data from the item. The source name falls back
                // from the author section link title to the source domain.
                ZenveVikDialog.newInstanceWithDefaults(
                        item.sourceURL!!,
                        object : ZenveVikListener {
                            override fun onDismiss() {
                                // The activity has no content of its own, so closing the dialog
                                // closes it with no exit animation.
                                finish()
                                overridePendingTransition(0, 0)
                            }

                            override fun onGalleNex(onCreatedCallback: (String?) -> Unit) {
                                // Only results with request code 1338 reach the callback, passing
                                // the magazine_id extra, which may be null. Other codes are
                                // ignored.
                                MagazineSectionActions.showGalleNexOptions(this@ShareActivity, false, navFrom, sectionId) { requestCode, _, data ->
                                    // Result of the create-magazine flow
                                    if (requestCode == 1338) {
                                        onCreatedCallback(data?.getStringExtra("magazine_id"))
                                    }
                                }
                            }

                            // For each magazine posted, the following happens in turn. The
                            // matching user section is refreshed if present, a refresh is
                            // requested, a flip usage event is sent and a toast names the
                            // magazine. The ad flip metric is logged once after the loop, not per
                            // magazine.
                            override fun onMagazinesFlipped(magazinesPosted: MutableList<Magazine>, didCreateNewMagazine: Boolean, pageIndex: Int) {
                                for (magazine in magazinesPosted) {
                                    val user = FlipboardManager.instance.currentUser
                                    val magazineSection = user.getSection(magazine.id)
                                    if (magazineSection != null) {
                                        FeedUpdater.updateSectionWithOptions(magazineSection, false, false)
                                    }
                                    FlipboardManager.instance.currentUser.setRefreshRequested(true)
                                    GalleNexNavigator.buildFlipUsageEvent(magazine, false, section, item, navFrom, null, didCreateNewMagazine, pageIndex).submit(true)
                                    val format = getString(R.string.flipped_into_format)
                                    val toastText = String.format(format, magazine.title)
                                    DialogHelper.showToast(this@ShareActivity, toastText)
                                }
                                item.flintAd?.let { flintAd ->
                                    flintAd.metricValues?.let { metricValues ->
                                        AdManager2.logAdMetricDefault(metricValues.flip, flintAd, true, false)
                                    }
                                }
                            }
                        },
                        headerImageUrl = item.availableImage?.largestAvailableUrl,
                        headerDisplayTitle = item.strippedTitle,
                        headerAuthorImageUrl = item.flipAttributionItem?.authorImage?.largestAvailableUrl,
                        headerAuthorDisplayName = item.flipAttributionItem?.authorDisplayName,
                        headerSourceName = FeedTextFormatter.buildAttribution(this, item.authorSectionLink?.title ?: item.sourceDomain, item.authorDisplayName),
                        headerSectionId = sectionId,
                        headerItemType = item.type,
                        headerItemBody = item.plainText ?: item.primaryItem.plainText,
                        headerSocialActivityId = item.socialActivityId,
                        headerItemServiceId = item.service,
                        headerCreatedAt = item.dateCreated)
                        .show(supportFragmentManager, "FlipDialog")
            } else {
                // The dismiss lambda lets the sheet view close the bottom sheet itself. The expand
                // callback lets it grow the sheet to full height.
                val flipboardUI = FlipUI(this, section, item, null, navFrom,
                        { bottomSheetLayout.dismissSheet() }, false)
                flipboardUI.setExpandCallback({ bottomSheetLayout.expandSheet() })

                // The keyboard is hidden whenever the sheet leaves the expanded state. The
                // listener removes itself once the sheet is hidden, so it does not outlive this
                // share.
                bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        if (state != BottomSheetLayout.State.EXPANDED) {
                            ViewUtil.hideSoftKeyboard(bottomSheetLayout)
                        }
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
                // Posting defers the showing until the layout has been attached and laid out.
                bottomSheetLayout.post {
                    bottomSheetLayout.setPeekSheetTranslation(0.0f)
                    // Dismissal finishes the activity without a transition. The listener then
                    // removes itself from the layout.
                    bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                            finish()
                            overridePendingTransition(0, 0)
                            bottomSheetLayout.removeOnSheetDismissedListener(this)
                        }
                    })
                    bottomSheetLayout.showWithSheetView(flipboardUI.view)
                }
            }
        } else {
            // Items without a sourceURL only get the error message here.
            hud.showError(getString(R.string.share_error))
        }
    }

    private fun isInAppDataDir(file: File): Boolean {
        return try {
            // Canonical paths resolve symlinks and ".." segments before comparing. Adding the
            // separator stops "/data/x2" from matching a data dir of "/data/x".
            val dataDir = File(applicationInfo.dataDir).canonicalPath
            val path = file.canonicalPath
            path == dataDir || path.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            // A path that cannot be resolved is treated as inside the data dir, so that file is
            // not shared.
            true
        }
    }

    /**
     * A URL from the text takes precedence over an image, even when both are present.
     */
    private fun prepareItemAndShare(section: Section?, imageUrl: String?, urlFromText: String?, referUrl: String?, navFrom: String) {
        val item: FeedItem
        if (urlFromText != null) {
            // See if we can find the item in the current section, if not create one.
            val store = section?.items
            // A section item matches when either its own sourceURL or its primary item's sourceURL
            // equals the URL. Only a new item gets referUrl.
            item = store?.firstOrNull { it.sourceURL == urlFromText || it.primaryItem.sourceURL == urlFromText }
                    ?: FeedItem().apply {
                        sourceURL = urlFromText
                        this.referUrl = referUrl
                    }
        } else {
            // An image share becomes an "image" item whose sourceURL is the file path, cache path
            // or Uri string chosen in onCreate.
            item = FeedItem().apply {
                sourceURL = imageUrl
                type = "image"
            }
        }
        showShareDialog(section, item, navFrom)
    }
}
