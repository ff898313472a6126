/*
 * Creates new files under the app's private files directory.
 */
package util

import android.content.Context
import java.io.File

/** Files the app writes for itself (e.g. camera photos for the avatar), under its private files directory. */
object FileUtil {
    /**
     * A new file named [fileName] in the folder [dirName] of the app's files directory, the folder
     * made when missing; null when the folder cannot be made or the file already exists.
     */
    fun createFile(context: Context, dirName: String, fileName: String): File? {
        val dir = File(context.filesDir, dirName)
        // An existing directory is reused; mkdirs runs only when the directory is missing, and if
        // it fails the result is null.
        if (!dir.isDirectory && !dir.mkdirs()) {
            return null
        }
        val file = File(dir, fileName)
        // createNewFile returns false when the file already exists, so a second call with the same
        // name gives null instead of the old file.
        return if (file.createNewFile()) file else null
    }
}
