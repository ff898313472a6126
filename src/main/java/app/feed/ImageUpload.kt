package app.feed

/**
 * An image on disk to upload: [filePath] is the local file, [url] goes with it as the upload
 * request's url parameter.
 */
data class ImageUpload(val filePath: String, val url: String?)
