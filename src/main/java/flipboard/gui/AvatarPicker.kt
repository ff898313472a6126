/*
 * Shows the signed-in user's avatar in a given image view. Tapping that view or the optional
 * subtitle opens a dialog for choosing a new avatar. A photo from the camera or the image picker
 * goes through uploadImage, which loads a 256x256 bitmap, corrects its EXIF rotation, encodes it
 * as JPEG and uploads it; the returned URL is then shown through showAvatar. showAvatar is the
 * only writer of avatarUrl, and that field decides whether the reset option appears.
 * onChooseComplete runs after a successful upload, after a reset, and when the dialog is
 * cancelled.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kj.ImageLoader
import app.feed.setTitleRes
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import rx.ResultSubscriber
import app.R
import util.FileUtil
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIo

/**
 * Avatar chooser/uploader.
 *
 * Loads current account avatar and allows choosing between photo from camera,
 * photo from library or resetting to generated avatar (blank URL).
 *
 */
class AvatarPicker(private val activity: FlipboardActivity,
                   private val imageView: ImageView,
                   private val subtitle: TextView? = null,
                   private val onChooseComplete: () -> Unit = {}) {
    // Last URL passed to showAvatar: null when no "flipboard" user was found at start-up, empty
    // after a reset to the generated avatar, otherwise the URL on display.
    var avatarUrl: String? = null
        private set

    // Feeds the chooser dialog one row per OptionItem, in list order; the dialog's click handler
    // looks the item up again by position through getItem.
    private class ChooserAdapter(private val items: List<OptionItem>) : BaseAdapter() {

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): OptionItem {
            return items[position]
        }

        /**
         * The list is never changed after construction, so the position serves as a stable id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Create a new view, or rebind if possible
            val item = items[position]
            // Reuses a recycled row when the list supplies one, so only the icon and label are
            // rebound.
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_listitem_section, parent, false)
            }
            val logo = view!!.findViewById<ImageView>(R.id.section_logo)
            logo.setImageResource(item.optionIconResId)
            val title = view.findViewById<TextView>(R.id.section_name)
            title.setText(item.optionNameResId)
            return view
        }

    }

    init {
        // Takes the entry keyed "flipboard" from the current user; without one the placeholder
        // icon is shown and avatarUrl stays null, which hides the reset option.
        val user = FlipboardManager.instance.currentUser["flipboard"]
        showAvatar(if (user != null) user.graphUrl else null)
        imageView.setOnClickListener { showChooser() }
        if (subtitle != null) {
            subtitle.setOnClickListener { showChooser() }
        }
    }

    // Returns a new bitmap turned by the given angle; for 90 or 270 the width and height swap, so
    // a 256x200 input becomes 200x256.
    private fun rotateBitmap(bitmap: Bitmap, rotationAngleDegree: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotationAngleDegree)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // Does nothing for a null or blank URI, which covers a picker result that carries no data.
    private fun uploadImage(uri: Uri?) {
        if (uri != null && !uri.toString().isBlank()) {
            // Decodes the picked image scaled to 256x256 and continues on the computation
            // scheduler, so the rotation and JPEG encoding below run off the main thread.
            ImageLoader.newRequestBuilder(activity).load(uri.toString()).resize(256, 256)
                    .observeOnComputation()
                    .doOnNext { bitmap ->
                        FlipboardManager.instance.invokeOnMain { activity.createProgressBuilder().show() }
                        var rotatedBitmap = bitmap
                        // A decoded Bitmap carries no EXIF data, so the orientation tag is read
                        // from a fresh stream of the same URI; if that stream cannot be opened,
                        // the bitmap is sent unrotated.
                        activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                            val exif = ExifInterface(inputStream)
                            val orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED)
                            // Only the three pure rotations are corrected; mirrored orientations
                            // and an undefined tag fall through to the unchanged bitmap.
                            rotatedBitmap = when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180f)
                                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270f)
                                else -> bitmap
                            }
                        }
                        val stream = ByteArrayOutputStream()
                        // Encodes at JPEG quality 85 into memory; those bytes become the request
                        // body, sent as image/jpeg.
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                        val bytes = stream.toByteArray()
                        // The upload runs on the IO scheduler and its result is handled on the
                        // main thread, where the progress dialog shown above is dismissed on
                        // success or on error.
                        FlipboardManager.instance.flapClient.client.uploadAvatar(bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                                .subscribeOnIo()
                                .observeOnMainThread()
                                .doOnNext { result ->
                                    showAvatar(result.result as String)
                                    // showAvatar has just stored the returned URL in avatarUrl, so
                                    // onChooseComplete already sees the new value.
                                    activity.dismissProgressDialog()
                                    onChooseComplete.invoke()
                                }
                                .doOnError {
                                    activity.dismissProgressDialog()
                                }
                                .subscribe(ResultSubscriber())
                    }
                    .doOnError {
                        // Failures to load or decode the picked image end here; because this chain
                        // runs on the computation scheduler, the dialog is closed and the error
                        // shown on the UI thread.
                        FlipboardManager.instance.runOnUiThread {
                            activity.dismissProgressDialog()
                            activity.toolbarHelper.showError(activity.getString(R.string.unable_to_open_selected_photo))
                        }
                    }
                    .subscribe(ResultSubscriber())
        }
    }

    // Records the URL and shows it. Null or blank sets the local profile icon directly; any other
    // URL is loaded with the profile icon given to the loader as its default.
    private fun showAvatar(graphUrl: String?) {
        avatarUrl = graphUrl
        if (graphUrl == null || graphUrl.isBlank()) {
            imageView.setImageResource(R.drawable.profile_icon)
        } else {
            ImageLoader.newRequestBuilder(activity).setDefaultDrawableOnNull().load(R.drawable.profile_icon).load(graphUrl).into(imageView)
        }
    }

    // Builds the option list again on each tap, so the reset entry reflects avatarUrl at that
    // moment.
    private fun showChooser() {
        val items = ArrayList<OptionItem>()
        items.add(OptionItem(R.string.alert_dialog_take_photo, R.drawable.ic_camera_alt_grey) {
            // Each capture gets a new timestamped file under avatar_images; if the file cannot be
            // created, the camera option does nothing.
            val imageFile = FileUtil.createFile(activity, "avatar_images", System.currentTimeMillis().toString() + ".jpg")
            if (imageFile != null) {
                val imageUri = FileProvider.getUriForFile(activity, activity.getString(R.string.flipboard_fileprovider), imageFile)
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                // The file is exposed through a FileProvider URI, so every activity that can
                // handle the capture intent is granted read and write access before launch.
                val resInfoList = activity.packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Access is revoked as soon as any result arrives; only a successful capture is
                // then uploaded from the same URI.
                activity.startActivityForResultWithListener(captureIntent, 123) { _, resultCode, _ ->
                    activity.revokeUriPermission(imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(imageUri)
                    }
                }
            }
        })
        items.add(OptionItem(R.string.alert_dialog_choose_photo, R.drawable.insert_image) {
            val i = Intent()
            i.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            // Asks the content picker for any image type; a result with no URI is ignored by
            // uploadImage.
            i.type = "image/*"
            i.action = Intent.ACTION_GET_CONTENT
            activity.startActivityForResultWithListener(i, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadImage(data?.data)
                }
            }
        })
        // Reset is offered whenever avatarUrl is non-null, including after an earlier reset left
        // it empty; choosing it shows the placeholder and stores an empty URL.
        if (avatarUrl != null) {
            items.add(OptionItem(R.string.alert_dialog_use_generated_avatar, R.drawable.ic_refresh_grey) {
                showAvatar("")
                onChooseComplete.invoke()
            })
        }
        val adapter = ChooserAdapter(items)
        // A tap runs the chosen item's action; cancelling the dialog reports completion without
        // any change.
        setTitleRes(MaterialAlertDialogBuilder(activity), R.string.set_avatar_title).setAdapter(adapter) { _, position ->
            adapter.getItem(position).optionAction.invoke()
        }
                .setOnCancelListener { onChooseComplete.invoke() }
                .show()
    }
}
