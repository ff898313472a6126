/*
 * Downloads a feed item's largest image, writes it into the shared MediaStore images collection,
 * and reports the outcome through a progress dialog, a toolbar message, a notification or a retry
 * dialog. saveWithPermission asks for the storage write permission; a grant leads to saveImage and
 * a denial to a snackbar that opens the app's settings. saveImage records a usage event, shows a
 * progress dialog, downloads the bytes and inserts them, then switches to the main thread to post
 * the notification and dismiss the dialog. The "saving_image" fragment tag is the state that lets
 * the completion and failure paths find that dialog.
 */
package app.feed

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import dialogs.ProgressDialogFragment
import display.DisplayStyleResolver
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedItemUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException
import notification.AppNotification
import okhttp3.ResponseBody
import rx.ResultSubscriber
import app.R
import app.util.PendingIntentCompat
import app.util.getColorCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kj.ImageLoader
import okio.sink

object ImageSaver {
    private var log = Logger.getOrCreate("imageSave")

    /**
     * Takes the centered square of the shorter side. A 1200x800 bitmap gives originX 200, originY
     * 0 and an 800 px square, which the matrix then scales by 0.64 to 512x512. It is used only as
     * the notification's large icon.
     */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val originX: Int
        val originY: Int
        val dimension: Int
        if (width > height) {
            originX = (width - height) / 2
            originY = 0
            dimension = height
        } else {
            originX = 0
            originY = (height - width) / 2
            dimension = width
        }

        // use a transform matrix to downscale larger image to a sane number of pixels
        var matrix: Matrix? = null
        // Squares of 512 px or less keep their size: matrix stays null and no scaling happens.
        if (dimension > 512F) {
            val scale = (512F / dimension)
            matrix = Matrix()
            matrix.setScale(scale, scale)
        }

        // The filter flag makes the downscale use bilinear filtering.
        return Bitmap.createBitmap(bitmap, originX, originY, dimension, dimension, matrix, true)
    }

    /**
     * Saves an image to the public gallery. Returns the Uri for the image.
     */
    private fun saveImageToGallery(item: FeedItem, act: FlipboardActivity, body: ResponseBody): Uri? {
        // Appending the current time in milliseconds keeps entry names distinct when the same item
        // is saved more than once.
        val name = FeedItemUtils.getTitleOrFallback(item, act.getString(R.string.flipboard_title)) + "-" + System.currentTimeMillis()
        try {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.TITLE, name)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            // The MIME type is taken from the content type the response body reports for the
            // download.
            values.put(MediaStore.MediaColumns.MIME_TYPE, body.contentType().toString())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later the row is marked pending so other apps do not see it
                // while the bytes are still being written. The flag is cleared after the copy
                // below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val contentResolver = FlipboardManager.instance.context.contentResolver
            val collection =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
            // A failed insert returns null, so no notification is posted for this save.
            val insertedImageUri = contentResolver.insert(collection, values) ?: return null
            val outputStream = contentResolver.openOutputStream(insertedImageUri) ?: throw IOException("Failed to open output stream to save image")
            // Streams the whole body into the new entry; use closes the output stream even if the
            // copy throws.
            outputStream.use { stream ->
                body.source().readAll(stream.sink())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(insertedImageUri, values, null, null)
            }
            log.i("Image saved to $insertedImageUri")
            return insertedImageUri
        } catch (e: IOException) {
            Logger.main.w(e, "image save failed")
            // The IOException is rethrown unchecked so the Rx chain in saveImage routes it to
            // doOnError and the retry dialog.
            throw RuntimeException(e)
        } finally {
            // The body is closed on every path. A failing close is only logged, so it cannot
            // replace the save's own result or exception.
            try {
                body.close()
            } catch (e: Exception) {
                // failed to close body
                Logger.main.w(e, "couldn't close response body")
            }
        }
    }

    private fun showSavedNotification(act: FlipboardActivity, imageUri: Uri?) {
        if (imageUri != null) {
            // A null Uri posts nothing. The channel id matches the one SaveNotification's builder
            // uses.
            val notification: AppNotification = SaveNotification(5, imageUri)
            notification.post(act, "general_flipboard")
        }
    }

    private fun onSaveComplete(act: FlipboardActivity, imageUri: Uri?) {
        // The dialog is found by the tag set in showSavingDialog and dismissed only while the
        // activity is resumed. The toolbar message shows either way.
        if (act.isResumed) {
            val spinner = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
            spinner?.dismiss()
        }
        act.toolbarHelper.showSuccessMessage(act.getString(R.string.save_complete))
    }

    private fun showSaveFailed(act: FlipboardActivity, feedItem: FeedItem, section: Section?, e: Throwable) {
        if (act.isResumed) {
            val spinner = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
            spinner?.dismiss()
            val saveFailed = AlertDialogFragment()
            saveFailed.setTitleRes(R.string.image_could_not_be_saved_title)
            saveFailed.isCancelable = false
            saveFailed.setMessageRes(R.string.image_could_not_be_saved_message)
            saveFailed.setPositiveButtonRes(R.string.retry)
            // Retry reruns saveImage from the start, so the check, the usage event and the
            // progress dialog all repeat.
            saveFailed.setCallbacks(object : DialogCallbacks() {
                override fun onPositiveClicked(dialog: DialogFragment) {
                    saveImage(act, feedItem, section)
                }
            })
            saveFailed.show(act.supportFragmentManager, "save_failed")
        }
    }

    @JvmStatic
    fun saveWithPermission(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Each emitted grant result is handled in onPermissionResult.
        act.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext { onPermissionResult(act, feedItem, section, it) }
                .subscribe(ResultSubscriber())
    }

    private fun onPermissionResult(act: FlipboardActivity, feedItem: FeedItem, section: Section?, granted: Boolean) {
        if (granted) {
            saveImage(act, feedItem, section)
        } else {
            val snackbar = Snackbar.make(
                    act.contentContainer,
                    R.string.save_image_permission_denied,
                    Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(R.string.enable) { v -> openAppSettings(act, v)
            }
            // setDuration replaces the indefinite length, so the snackbar hides after 8000 ms.
            snackbar.setDuration(8000)
            snackbar.show()
        }
    }

    private fun openAppSettings(act: FlipboardActivity, view: View) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A package URI for this app opens its own details screen in system settings, where the
        // denied permission can be granted.
        val uri = Uri.fromParts("package", act.packageName, null)
        intent.data = uri
        act.startActivity(intent)
    }

    private fun showSavingDialog(act: FlipboardActivity) {
        if (act.isResumed) {
            val saving = ProgressDialogFragment()
            saving.setMessageRes(R.string.saving)
            saving.setIndeterminate(true)
            saving.isCancelable = false
            // onSaveComplete and showSaveFailed find this dialog by the "saving_image" tag. When
            // the activity is not resumed, no dialog is shown at all.
            saving.show(act.supportFragmentManager, "saving_image")
        }
    }

    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Items that fail the savability check are recorded as an exception, and nothing is shown
        // to the user.
        if (!SaveImageChecker.isSavable(feedItem)) {
            recordException(IllegalStateException("Trying to save invalid image"))
            return
        }

        UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
                .apply {
                    // The section id is added only when a section is given; every other field
                    // comes from the item.
                    section?.let {
                        set(UsageEvent.CommonEventData.section_id, it.remoteId)
                    }
                }.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, DisplayStyleResolver.resolve(feedItem))
                .submit()

        // Throws if the item has no largest URL, before any dialog appears.
        val imageUrl = feedItem.largestUrl!!

        showSavingDialog(act)

        // download the image and write it into the gallery
        ImageLoader
                .newRequestBuilder(act)
                .load(imageUrl)
                .download()
                .map { java.util.Optional.ofNullable(saveImageToGallery(feedItem, act, it)) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { showSavedNotification(act, it.orElse(null)) }
                .doOnNext { onSaveComplete(act, it.orElse(null)) }
                .doOnError { showSaveFailed(act, feedItem, section, it) }
                .subscribe(ResultSubscriber())
    }

    /**
     * Builds the notification for a saved image. Tapping it views the image, and a share action
     * sends it to another app.
     */
    class SaveNotification(notificationId: Int, private val imageUri: Uri) : AppNotification(notificationId) {
        override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(imageUri, "image/*")
            // The read grant lets the viewing app open the MediaStore Uri.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Both PendingIntents use request code 0 but have different actions, so the system
            // keeps them as separate intents.
            val pendingViewIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntentCompat.withMutability(0, false))

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            val pendingShareIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntentCompat.withMutability(0, false))

            val bitmap: Bitmap
            // ImageDecoder is used from API 28, and older versions fall back to
            // MediaStore.Images.Media.getBitmap. Either way, the image is read back from the saved
            // entry rather than from the download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(FlipboardManager.instance.context.contentResolver, imageUri)
                bitmap = ImageDecoder.decodeBitmap(source)
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(FlipboardManager.instance.context.contentResolver, imageUri)
            }

            val builder = NotificationCompat.Builder(context, "general_flipboard")
                    .setContentIntent(pendingViewIntent)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.save_complete))
                    .addAction(R.drawable.ic_menu_share_accent, context.getString(R.string.share), pendingShareIntent)
                    .setSmallIcon(R.drawable.ic_stat_flipboard)
                    .setColor(getColorCompat(context, R.color.notification_accent))
            val style = NotificationCompat.BigPictureStyle()
            // The large icon gets the cropped square of at most 512 px, while the expanded view
            // shows the full bitmap.
            style.bigLargeIcon(cropToSquare(bitmap))
                 .bigPicture(bitmap)
            builder.setStyle(style)
            // The finished notification is emitted once, as a single-item Observable.
            return Observable.just(builder.build())
        }
    }
}
