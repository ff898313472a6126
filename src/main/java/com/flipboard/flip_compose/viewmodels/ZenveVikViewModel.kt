/*
 * Drives a composer screen that flips either an uploaded image or a resolved web page, and
 * publishes each step as a UiState on uiStateFlow. Composer text, posting and error flags are
 * Compose state that a UI reads directly. The image path goes from handleImageUpload to
 * resizeImage, then reserveUrl, then uploadImage, and ends by emitting ImageUploaded or
 * UploadFailed. The link path runs websiteSelected, which calls getFlipus and emits FlipArticle or
 * Error; existingArticleSelected either emits a preview straight away or falls back to
 * websiteSelected. registerPostCompletedCallback must run before onPostCompleted, and reset, which
 * onCleared also calls, returns the state to Idle.
 */
package com.flipboard.flip_compose.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.SignInFlow.SignInMethod as AuthResult
import app.compose.ZenveVikListener
import serialization.jsonSerializer as jsonParser
import almevex.FlapService
import com.slack.eithernet.ApiResult as FlapResult
import app.state.UiState
import text.TextCleaner as TextSanitizer
import app.time.AvatarPalette
import app.time.DateParser
import app.util.createTempImageFile
import coil.ComponentRegistry
import coil.ImageLoader
import coil.drawable.ScaleDrawable
import coil.request.ImageRequest
import coil.size.Scale
import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.FlipResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Network calls go through flapService; getAvatarUrl is read only once, at construction, while
 * currentUserName stays a provider that callers invoke each time they need the name.
 */
class ZenveVikViewModel constructor(
    private val flapService: FlapService,
    val currentUserName: () -> String?,
    private val getAvatarUrl: () -> String?
) : ViewModel() {
    companion object {
        /**
         * Side length of the box the image request must fit into, so a 4000×3000 photo is
         * requested at about 1024×768.
         */
        const val MAX_IMAGE_SIZE_PX = 1024
        /**
         * Milliseconds that handleImageUpload waits before starting when called with addDelay set
         * to true.
         */
        const val FLUS_URL_DELAY = 2000L
    }

    /**
     * Compose-observed; reset sets it back to false.
     */
    var isPosting: Boolean by mutableStateOf(false)
    var errorMessage by mutableStateOf("")
    var isSelected: Boolean = false
    /**
     * Plain field, not Compose state, so changing it does not recompose anything; reset clears it
     * to null.
     */
    var selectedImageUri: Uri? = null

    /**
     * Captured once, so an avatar change after the view model is created is not reflected here.
     */
    val currentAvatarUrl = getAvatarUrl()

    /** The caption typed in the composer (mention chips in their display form). */
    var text: String by mutableStateOf("")
        /**
         * Only updateText can change the caption from outside this class.
         */
        private set

    /** The composer opens the keyboard as soon as its text field is created. */
    var isKeyboardRequested: Boolean = true

    fun updateText(text: String) {
        this.text = text
    }

    var zenveVikListener: ZenveVikListener? = null
        /**
         * Set only through registerZenveVikListener; while it is null, onPostCompleted and
         * registerCreatedCallback skip the listener calls.
         */
        private set
    /**
     * lateinit, so onPostCompleted throws UninitializedPropertyAccessException if
     * registerPostCompletedCallback was never called.
     */
    private lateinit var postCompletedCallback: () -> Unit
    /**
     * Starts Idle and is public and mutable, so collectors see every state emitted here, in order.
     */
    val uiStateFlow = MutableStateFlow<UiState>(UiState.Idle)

    /**
     * Yields the reserved URL only when the call succeeds and the body's success flag is true; a
     * failed call or a false flag both give null.
     */
    private suspend fun reserveUrl(): String? {
        val reserveUrl = flapService.reserveUrl()
        return when (reserveUrl) {
            is FlapResult.Failure -> null
            is FlapResult.Success -> {
                if (reserveUrl.value.success) {
                    reserveUrl.value.result
                } else {
                    null
                }
            }
        }
    }

    /**
     * Loads the image through Coil, capped by buildImageRequest, then turns the drawable into a
     * temp file plus MIME type; a default ResizeImageResult, with every field null, means no
     * usable image.
     */
    private suspend fun resizeImage(
        context: Context,
        imageUri: Uri
    ): ResizeImageResult {
        // The retry inside the catch is not wrapped itself, so a second failure propagates to the
        // catch in handleImageUpload.
        val imageLoadResult = try {
            val loader: ImageLoader = ImageLoader.Builder(context)
                .components(ComponentRegistry.Builder().apply {
                    AvatarPalette.instance.addDefaultItem(this)
                }.build()).build()
            loader.execute(buildImageRequest(context, imageUri))
        } catch (ex: Throwable) {
            // Only a CancellationException leads to the one retry after 2000 ms; any other
            // throwable makes the load result null, which ends in an empty result.
            if (ex is CancellationException) {
                // wait, then try loading the image once more
                delay(2000)
                val loader: ImageLoader = ImageLoader.Builder(context)
                    .components(ComponentRegistry.Builder().apply {
                        AvatarPalette.instance.addDefaultItem(this)
                    }.build()).build()
                loader.execute(buildImageRequest(context, imageUri))
            } else {
                null
            }
        }

        // Null when loading failed or when the result carried no drawable.
        val drawable: Drawable? = imageLoadResult?.drawable

        return when (drawable) {
            is BitmapDrawable -> {
                val loadedBitmap = drawable.bitmap
                if (loadedBitmap == null) {
                    ResizeImageResult() //No image
                } else {
                    //write the bitmap to a temp jpeg file
                    val stream = ByteArrayOutputStream()
                    // Re-encodes the downsized bitmap as JPEG at quality 100, so the upload is
                    // always image/jpeg whatever the source format was.
                    loadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    // May be null; then nothing is written, and the result carries a null file,
                    // which handleImageUpload treats as failure.
                    val imageFile = createTempImageFile(
                        context,
                        "jpg"
                    )
                    imageFile?.let { file ->
                        FileOutputStream(file).use { output ->
                            stream.writeTo(output)
                        }
                    }
                    ResizeImageResult(
                        drawable = drawable,
                        imageFile = imageFile,
                        mimeType = "image/jpeg",
                    )
                }
            }

            is ScaleDrawable -> {
                //copy the original image into a temp file
                val mimeType = context.contentResolver.getType(imageUri)
                // The content resolver may report no MIME type; the extension then falls back to
                // "tmp" and the result's mimeType is null, which also fails the upload check.
                val fileExtension =
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                val file = createTempImageFile(
                    context,
                    fileExtension ?: "tmp"
                )

                // The original bytes are copied unchanged, not resized; a null stream gives an
                // empty result.
                val istream: InputStream? = context.contentResolver.openInputStream(imageUri)
                istream?.use { input ->
                    file?.let {
                        FileOutputStream(it).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // The value of the use block; the inner child drawable is kept so its
                    // intrinsic size is used for the upload dimensions.
                    ResizeImageResult(
                        drawable = drawable.child,
                        imageFile = file,
                        mimeType = mimeType,
                    )
                } ?: ResizeImageResult()
            }

            // Loading produced no drawable.
            null -> {
                ResizeImageResult() //No image
            }

            else -> {
                //copy the original image into a temp file
                val mimeType = context.contentResolver.getType(imageUri)
                val fileExtension =
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                val file = createTempImageFile(
                    context,
                    fileExtension ?: "tmp"
                )

                // Same copy as the ScaleDrawable branch, but keeps the loaded drawable itself.
                val istream: InputStream? = context.contentResolver.openInputStream(imageUri)
                istream?.use { input ->
                    file?.let {
                        FileOutputStream(it).use { output ->
                            input.copyTo(output)
                        }
                    }
                    ResizeImageResult(
                        drawable = drawable,
                        imageFile = file,
                        mimeType = mimeType,
                    )
                } ?: ResizeImageResult()
            }
        }
    }

    private suspend fun uploadImage(
        imageFile: File,
        mimeType: String,
        imageWidth: Int,
        imageHeight: Int,
        reservedUrl: String
    ): String? {
        // toMediaTypeOrNull gives null for an unparseable type string, and the body is then sent
        // without a content type.
        val rBody: RequestBody = imageFile.asRequestBody(mimeType.toMediaTypeOrNull())
        // Width and height come from the caller, so the server receives the drawable's size, not
        // one read from the file.
        val postImageResult =
            flapService.uploadImage(imageWidth, imageHeight, reservedUrl, rBody)
        return when (postImageResult) {
            is FlapResult.Failure -> null
            is FlapResult.Success -> {
                // Returns the server's image reference only on a successful call whose success
                // flag is true.
                if (postImageResult.value.success) {
                    postImageResult.value.result
                } else {
                    null
                }
            }
        }
    }

    private fun buildImageRequest(context: Context, imageUri: Uri): ImageRequest {
        return ImageRequest.Builder(context)
            .data(imageUri)
            .size(MAX_IMAGE_SIZE_PX)
            .scale(Scale.FIT)
            .build()
    }

    /**
     * Runs on the IO dispatcher. Success is reported only by emitting ImageUploaded; onComplete is
     * called solely on failure, with the thrown error or a RuntimeException("No Image").
     */
    fun handleImageUpload(
        context: Context,
        imageUri: Uri,
        addDelay: Boolean,
        onComplete: (Throwable) -> (Unit)
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Emitted before any delay, so the UI shows the uploading state during the optional
            // 2000 ms wait.
            uiStateFlow.emit(UiState.UploadingImage)

            if (addDelay) {
                delay(FLUS_URL_DELAY)
            }

            try {
                var imageUploaded = false

                val resizeImageResult = resizeImage(context, imageUri)
                val imageFile = resizeImageResult.imageFile
                val mimeType = resizeImageResult.mimeType
                val imageDrawable = resizeImageResult.drawable

                // All three fields must be present; for example, a null MIME type from the copy
                // branches skips the upload and ends as "No Image".
                if (imageFile != null && mimeType != null && imageDrawable != null) {
                    // An empty reserved URL is treated like a failed reservation.
                    reserveUrl()?.takeIf { it.isNotEmpty() }?.let { reservedUrl ->
                        uploadImage(
                            imageFile,
                            mimeType,
                            imageDrawable.intrinsicWidth,
                            imageDrawable.intrinsicHeight,
                            reservedUrl
                        )?.let { flipServerImage ->
                            uiStateFlow.emit(
                                UiState.ImageUploaded(
                                    flipServerImage,
                                    imageDrawable
                                )
                            )
                            // Set only after ImageUploaded has been emitted; the null paths of
                            // reserveUrl and uploadImage leave it false.
                            imageUploaded = true
                        }
                    }
                }

                if (!imageUploaded) {
                    // A child coroutine on Main, so onComplete runs on the UI thread before
                    // UploadFailed is emitted.
                    launch(Dispatchers.Main) {
                        onComplete(RuntimeException("No Image"))
                        uiStateFlow.emit(UiState.UploadFailed)
                    }
                }
            } catch (t: Throwable) {
                launch(Dispatchers.Main) {
                    onComplete(t)
                    uiStateFlow.emit(UiState.UploadFailed)
                }
            }
        }
    }

    fun onPostCompleted(magazinesPosted: List<Magazine>, hasAddedFlags: Boolean, errorCode: Int) {
        // Passes a fresh mutable copy of the list, so the listener cannot change the caller's
        // list.
        zenveVikListener?.onMagazinesFlipped(magazinesPosted.toMutableList(), hasAddedFlags, errorCode)
        // Runs even when no listener is registered.
        postCompletedCallback()
    }

    fun reset() {
        // Queues an asynchronous Idle emit; the direct assignment at the end of reset sets Idle at
        // once.
        resetFlipStatus()
        isPosting = false
        selectedImageUri = null
        errorMessage = ""
        uiStateFlow.value = UiState.Idle
    }

    fun resetFlipStatus() {
        // Emits from a coroutine, so the state becomes Idle only after this job runs, not when the
        // call returns.
        viewModelScope.launch(Dispatchers.IO) {
            uiStateFlow.emit(UiState.Idle)
        }
    }

    fun registerZenveVikListener(zenveVikListener: ZenveVikListener) {
        this.zenveVikListener = zenveVikListener
    }

    fun registerPostCompletedCallback(postCompletedCallback: () -> Unit) {
        this.postCompletedCallback = postCompletedCallback
    }

    /** A page picked in the in-app browser becomes the flipped website. */
    fun selectUrl(url: String) = websiteSelected(url)

    /**
     * Emits Loading, then resolves the URL through getFlipus; a failed call, or any missing step
     * in the lookup, ends in Error.
     */
    fun websiteSelected(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            uiStateFlow.emit(UiState.Loading)

            var hasContent = false
            val resolveUrlResult = flapService.getFlipus(url)

            when (resolveUrlResult) {
                is FlapResult.Failure -> {
                    uiStateFlow.emit(UiState.Error)
                }

                is FlapResult.Success -> {
                    val flipusResult = resolveUrlResult.value
                    val flusUrl = flipusResult.flus?.url
                    val items = flipusResult.flip
                    // Uses the flip map entry keyed by flus.url only when flus.ok is true; for
                    // example, ok true with no key matching that URL yields null and so Error.
                    val flusItemJson = if (flusUrl != null
                        && flipusResult.flus?.ok == true
                        && items?.containsKey(flusUrl) == true
                    ) items?.getValue(flusUrl)
                    else null

                    // The JSON element for that URL is decoded into a FlipResult.
                    val flipResult = if (flusItemJson != null) jsonParser.decodeFromJsonElement(
                        FlipResult.serializer(),
                        flusItemJson
                    )
                    else null

                    if (flipResult != null) {
                        hasContent = true

                        val timestamp = DateParser.parseEpochMillis(flipResult.articleDate?.date)
                        // Takes the first image and prefers large, then medium, then original
                        // (FlusImages keeps its small size private); null when there are no images.
                        val img = flipResult.images.firstOrNull()?.large?.url
                                ?: flipResult.images.firstOrNull()?.medium?.url
                                ?: flipResult.images.firstOrNull()?.original?.url

                        // Author, publisher name, URL and description pass through
                        // TextSanitizer.clean; the cleaned URL fills both publication and realUrl,
                        // while the title and image URL go in unchanged.
                        uiStateFlow.emit(
                            UiState.FlipArticle(
                                link = flipResult.title,
                                name = TextSanitizer.clean(flipResult.author),
                                category = TextSanitizer.clean(flipResult.publisherName),
                                publication = TextSanitizer.clean(flipResult.url),
                                imageUrl = img,
                                excerpt = TextSanitizer.clean(flipResult.description),
                                realUrl = TextSanitizer.clean(flipResult.url),
                                timestamp = timestamp,
                            )
                        )
                    }

                    // Still false when flusUrl, the ok flag, the map entry or the decoded item was
                    // missing.
                    if (!hasContent) {
                        uiStateFlow.emit(UiState.Error)
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Puts all composer state back to its initial values when the view model is cleared.
        reset()
    }

    fun registerCreatedCallback(onCreatedCallback: (statusUri: String) -> Unit) {
        // Has an effect only if a listener was registered earlier; null IDs are dropped, and
        // non-null ones go to onCreatedCallback.
        zenveVikListener?.onGalleNex { magazineId -> magazineId?.let(onCreatedCallback) }
    }

    fun existingArticleSelected(
        url: String,
        title: String?,
        image: String?,
        category: String?,
        publication: String?,
        excerpt: String?,
        name: String?,
        itemType: String?,
        itemText: String?,
        previewUrl: String?,
        service: String?,
        timestamp: Long
    ) {
        val backend = service
        // Status treatment needs itemType "status" or "image" and a service other than the twitter
        // sign-in method's name; for example, "status" with a null service counts, but "image"
        // with "twitter" does not.
        val isStatusItem = (itemType == "status" || itemType == "image") && backend != AuthResult.twitter.name
        // A status item, a known image or an empty URL is previewed from the given fields;
        // anything else is resolved over the network.
        if (isStatusItem || image != null || url.isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                if (isStatusItem) {
                    // hasImage is true only for itemType "image", and itemText is passed on as the
                    // image URL.
                    uiStateFlow.emit(
                        UiState.StatusPreview(
                            title = url,
                            imageUrl = itemText,
                            hasImage = itemType == "image",
                            category = category,
                            publication = publication,
                            realUrl = excerpt,
                            name = name,
                            previewUrl = previewUrl,
                            timestamp = timestamp,
                        )
                    )
                } else {
                    // previewUrl fills realUrl, while url becomes the link.
                    uiStateFlow.emit(
                        UiState.ArticlePreview(
                            link = url,
                            title = title,
                            imageUrl = image,
                            category = category,
                            publication = publication,
                            excerpt = excerpt,
                            name = name,
                            realUrl = previewUrl,
                            timestamp = timestamp,
                        )
                    )
                }
            }
        } else {
            // Example: a nonempty URL with no image and itemType "article" ends up here and shows
            // Loading, then FlipArticle or Error.
            this@ZenveVikViewModel.websiteSelected(url)
        }
    }

    /**
     * Defaults to all null, meaning no image; handleImageUpload uploads only when all three fields
     * are non-null.
     */
    private data class ResizeImageResult(
        val drawable: Drawable? = null,
        val imageFile: File? = null,
        val mimeType: String? = null,
    )
}
