/*
 * Builds POST AppConfig requests to "me/staging_resources" that carry one image in a single "file"
 * parameter, always labeled image/png. stageImageUri picks the path by scheme: file URIs with a
 * path go through stageImageFile, which opens the file read-only; content URIs are attached as
 * they are; anything else throws.
 */
package share

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.GraphRequest as AppConfig
import com.facebook.FacebookException
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import com.facebook.GraphRequest.ParcelableResourceWithMimeType
import java.io.File
import java.io.FileNotFoundException

/**
 * Builds requests that upload images to the "me/staging_resources" endpoint.
 */
internal object ImageStaging {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageImageUri(
        token: AccessToken?,
        imageUri: Uri,
        callback: AppConfig.Callback?
    ): AppConfig {
        val path = imageUri.path
        // A file URI whose path is null fails this test and is not a content URI either, so it
        // ends in the exception below.
        return if (Utility.isFileUri(imageUri) && path != null) {
            stageImageFile(token, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            // The MIME type is fixed at image/png, whatever the content actually is.
            val attachment = ParcelableResourceWithMimeType(imageUri, "image/png")
            val parameters = Bundle(1)
            parameters.putParcelable("file", attachment)
            AppConfig(
                token,
                "me/staging_resources",
                parameters,
                HttpMethod.POST,
                callback
            )
        } else {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun stageImageFile(
        token: AccessToken?,
        imageFile: File?,
        callback: AppConfig.Callback?
    ): AppConfig {
        // Opening fails with FileNotFoundException when the file does not exist, before any
        // request is built.
        val file = ParcelFileDescriptor.open(
            imageFile,
            ParcelFileDescriptor.MODE_READ_ONLY
        )
        val attachment = ParcelableResourceWithMimeType(file, "image/png")
        val parameters = Bundle(1)
        parameters.putParcelable("file", attachment)
        return AppConfig(token, "me/staging_resources", parameters, HttpMethod.POST, callback)
    }
}
