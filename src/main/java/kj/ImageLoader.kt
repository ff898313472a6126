/*
 * Loads remote images into image views, media views and bitmaps through one Picasso singleton,
 * which is backed by an OkHttp client with its own disk cache and an in-memory LRU cache. Callers
 * get a fresh ImageRequestImpl from newRequestBuilder, choose a source (a ValidImage, an Image or
 * a url), set options, and end with into, asView, resizeToBitmap or one of the fetch methods. For
 * a media view that is online, the disk cache is checked first: a cached image is shown at once,
 * and an uncached one is handed back to the media view. Animated images skip Picasso and are
 * decoded as a Movie. Concurrent loads of the same url share one download through observableCache,
 * and finished movies are kept in movieCache under weak references, both guarded by movieCache's
 * lock.
 */
package kj

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.collection.ArrayMap
import com.flipboard.data.models.ValidImage
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import app.util.DimensionUtils
import app.util.MathUtils
import app.feed.CacheControlInterceptor
import app.feed.CircleTransform
import app.feed.FocusCropTransform
import app.feed.HttpCacheUtil
import app.feed.ImageDisplayData
import app.feed.ImageInfo
import app.feed.Logger
import app.feed.ValidImageInfo
import app.feed.recordException
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import rx.ResultSubscriber
import rx.ResultValue
import app.util.bindTo
import app.R
import okhttp3.ResponseBody
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import app.settings2.CacheSettingsFragment
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.max
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Emitter
import okio.ForwardingSource
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.Cache
import okio.Buffer
import okio.buffer
import com.jakewharton.rxbinding4.view.attaches
import com.jakewharton.rxbinding4.view.layoutChanges

object ImageLoader {
    /**
     * Built on first use, from the image-download-cache directory. Its size is the user's cache
     * setting in megabytes, but never less than 32 MiB.
     */
    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.context
        val cacheDir = with(HttpCacheUtil) { context.getCacheDir("image-download-cache", true) }
        val mb = 1024 * 1024
        // For example, a setting of 16 gives 1048576 * 32 = 33554432 bytes, and a setting of 100
        // gives 100 MiB.
        val downloadCacheSize = mb * max(32, CacheSettingsFragment.currentCacheSize().sizeMegabytes)
        Cache(cacheDir, downloadCacheSize.toLong())
    }
    /**
     * Maps a gif url to its decoded Movie. The references are weak, so an entry only yields a
     * movie while something else still holds it. Reads and writes happen inside
     * synchronized(movieCache).
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Maps a gif url to the shared in-flight download-and-decode observable, so two views asking
     * for the same url start only one request. Entries are removed in that observable's doFinally,
     * and access is guarded by the movieCache lock.
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    val logger = Logger.getOrCreate("gif_loading")
    private val diskCacheDirName = "image_manager_disk_cache"
    private val clearedOldCacheKey = "has_cleared_old_glide_cache"

    /**
     * Derived with newBuilder from the app's shared OkHttp client, so it keeps that client's
     * settings and adds only the image disk cache and the interceptors below. Picasso downloads
     * and the HttpCacheUtil calls both go through it, so they share one cache.
     */
    val httpClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.okHttpClient.newBuilder()
        builder.cache(downloadCache)
        // As an OkHttp network interceptor, this one only sees responses that come from the
        // network, not responses served from the disk cache.
        builder.networkInterceptors().add(CacheControlInterceptor())
        // rebuilds each request with the string form of its own url
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val url = request.url.toString()
                return chain.proceed(request.newBuilder().url(url).build())
            }
        })
        builder.build()
    }
    /**
     * Assigned in init before Picasso is built. clearMemoryCache and initialize depend on that.
     */
    private var memoryCache: LruCache
    /**
     * Picasso holds a Target only weakly, so each pending bitmap target is kept here until it
     * loads or fails. Otherwise it could be collected mid-request and the emitter would never
     * fire.
     */
    private val pendingTargetSet = mutableSetOf<Target>()

    /**
     * Runs on first access to ImageLoader. Reading httpClient here also builds the disk cache.
     * Picasso.setSingletonInstance throws if a singleton already exists, so this must run before
     * any Picasso.get() call; every Picasso.get() in this object comes after it.
     */
    init {
        val context = FlipboardManager.instance.context
        memoryCache = LruCache(context)
        val picasso = Picasso.Builder(context)
            .memoryCache(memoryCache)
            .downloader(OkHttp3Downloader(httpClient))
            .build()
        Picasso.setSingletonInstance(picasso)

        // remove the old disk cache directory once
        if (!FlipboardManager.instance.preferences.getBoolean(clearedOldCacheKey, false)) {
            // The deletion runs on the IO thread after one second. The flag is written only after
            // the delete, so if the process dies first, the deletion is retried on a later launch.
            FlipboardManager.instance.runDelayedOnIo(1000) {
                context.cacheDir?.let {
                    MathUtils.deleteRecursively(File(it, diskCacheDirName))
                }
                FlipboardManager.instance.preferences.edit().putBoolean(clearedOldCacheKey, true)
                    .apply()
            }
        }
    }

    /** Called at app start: touching the object runs its init (Picasso singleton, old disk cache removal). */
    @JvmStatic
    fun initialize(context: Context) {
        memoryCache
    }

    /** Builds the image HTTP client (and its disk cache) ahead of the first image. */
    @JvmStatic
    fun warmUp() {
        httpClient
    }

    /**
     * evictAll removes every entry from the OkHttp disk cache, so the image HTTP client will go to
     * the network again. A failure is logged and otherwise ignored.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            downloadCache.evictAll()
        } catch (e: IOException) {
            Logger.global.d("And exception occurred when clearing image disk cache", e)
        } catch (e: InterruptedException) {
            Logger.global.d("And exception occurred when clearing image disk cache", e)
        }
    }

    @JvmStatic
    fun clearMemoryCache() {
        // Empties Picasso's in-memory bitmap cache. The disk cache is left alone.
        memoryCache.clear()
    }

    /**
     * Create a new image builder.
     *
     * Must be given an image with [ImageRequestOptions.fromValidImage],
     * [ImageRequestOptions.fromImage] or [ImageRequestOptions.withItemImageUrl].
     */
    @JvmStatic
    fun newRequestBuilder(application: Context): ImageRequestOptions {
        // Each call returns a new, mutable request. Options set on it affect only that request,
        // and it should not be reused for another image.
        return ImageRequestImpl(application)
    }

    /** The same as [newRequestBuilder], under the name some callers use. */
    @JvmStatic
    fun with(context: Context): ImageRequestOptions = newRequestBuilder(context)

    /**
     * The stage after a source has been chosen. It narrows the option methods' return types so
     * that chains keep access to the loading calls.
     */
    interface ImageRequest : ImageRequestOptions {
        override fun withDefaultBorder(): ImageRequest
        fun withBorder(
            @Px borderThicknessPx: Int,
            @ColorInt borderColor: Int
        ): ImageRequest?

        /**
         * Loads the image into [imageView], waiting for the view to be sized if needed.
         *
         * @param imageView the view to place the image into
         */
        fun into(imageView: ImageView)
        override fun placeholderRes(@DrawableRes drawableId: Int): ImageRequest
        override fun placeholder(drawable: Drawable): ImageRequest
        override fun fitCenter(): ImageRequest?

        /**
         * Loads the image into the image view of [mediaView].
         *
         * @param mediaView the view to load into
         */
        fun into(mediaView: FLMediaView)
        fun disableFade(): ImageRequest
        fun noNetwork(): ImageRequest?
        fun isCached(width: Int, height: Int): Boolean
        // Throws IllegalArgumentException right away, not through the Observable, when either size
        // is zero or negative.
        fun resizeToBitmap(width: Int, height: Int): Observable<Bitmap>
        /** The same as [resizeToBitmap], under the name the avatar picker uses. */
        fun resize(width: Int, height: Int): Observable<Bitmap> = resizeToBitmap(width, height)
        fun maxSize(): Observable<Bitmap>
        fun fetchBytesWithUrl(): Observable<ResultValue<Pair<ByteArray, String>>>?
        fun fetchRaw(): Pair<ByteArray, MediaType?>?
        fun fetchResponse(): Observable<ResponseBody>?
        fun asView(mediaView: FLMediaView): Observable<View>
        override fun centerCrop(): ImageRequest
        override fun placeholder(@DrawableRes drawableId: Int): ImageRequest = placeholderRes(drawableId)

        // The Java callers' other names for the loaders above.
        fun crop(): ImageRequest? = centerCrop()
        fun display(imageView: ImageView) = into(imageView)
        fun display(mediaView: FLMediaView) = into(mediaView)
        fun show(mediaView: FLMediaView) = into(mediaView)
        fun intoMediaView(mediaView: FLMediaView) = into(mediaView)
        fun intoObservable(mediaView: FLMediaView): Observable<View> = asView(mediaView)
        fun fetchAsPair(): android.util.Pair<ByteArray, MediaType?>? = fetchRaw()?.let { android.util.Pair(it.first, it.second) }

        /** Loads the image into the memory cache ahead of time; failures are ignored. */
        fun prefetch() {
            // maxSize first switches this request to fitCenter, so prefetch changes the scale type
            // of the request it is called on.
            maxSize().subscribe({}, {})
        }
        override fun circleCrop(): ImageRequest = withDefaultBorder()
        override fun withDefaults(): ImageRequest = this
        /** The request as built so far (it starts on into…). */
        fun build(): ImageRequest = this
        fun add(): ImageRequest = this
        fun intoImageView(imageView: ImageView) = into(imageView)
        /** The image's bytes as the server sends them. */
        fun download(): Observable<ResponseBody> = fetchResponse()!!
    }

    /**
     * The first stage of a request: options that may come before the source is set. The with… and
     * from… methods return the loading stage.
     */
    interface ImageRequestOptions {
        fun withDefaultBorder(): ImageRequestOptions
        fun withItemImageUrl(itemImageUrl: String?): ImageRequest
        fun fromValidImage(image: ValidImage?): ImageRequest
        fun fromImage(image: Image?): ImageRequest
        fun placeholderRes(@DrawableRes drawableId: Int): ImageRequestOptions
        fun placeholder(drawable: Drawable): ImageRequestOptions
        fun fitCenter(): ImageRequestOptions?
        fun useArgb8888(): ImageRequestOptions
        fun centerCrop(): ImageRequestOptions

        // The callers' other names for the builders above.
        fun load(url: String?): ImageRequest = withItemImageUrl(url)
        fun load(image: Image?): ImageRequest = fromImage(image)
        fun load(image: ValidImage?): ImageRequest = fromValidImage(image)
        fun loadUrl(url: String?): ImageRequest = withItemImageUrl(url)
        fun loadImage(image: Image?): ImageRequest = fromImage(image)
        fun placeholder(@DrawableRes drawableId: Int): ImageRequestOptions = placeholderRes(drawableId)
        /** A drawable resource to show while loading and when there is no image: the placeholder. */
        fun load(@DrawableRes drawableId: Int): ImageRequestOptions = placeholderRes(drawableId)
        /** The drawable given next stands in when there is no image; the placeholder already does, so nothing more is set. */
        fun setDefaultDrawableOnNull(): ImageRequestOptions = this
        /** A circle crop: the circle transform with no border. */
        fun circleCrop(): ImageRequestOptions = withDefaultBorder()
        /** The loader's defaults (placeholder, fade, cache) are already set on every request. */
        fun withDefaults(): ImageRequestOptions = this
        fun circular(): ImageRequestOptions = circleCrop()
        /** Ad header images (logos) keep their transparency: ARGB_8888. */
        fun adStyle(): ImageRequestOptions = useArgb8888()
    }

    /**
     * Holds one request's settings as mutable fields. Every option method sets a field and returns
     * this, and the loading methods read those fields when they run.
     */
    private class ImageRequestImpl(
        private val context: Context
    ) : ImageRequest {
        private var placeholder: Drawable? = null

        @DrawableRes
        private var placeholderRes = 0
        /**
         * When set, Picasso's fade-in is turned off in loadIntoView.
         */
        private var noFadeRequested = false
        private var fadeEnabled = true
        /**
         * A null scale type means no choice was made. In that case a focal point, if there is one,
         * wins; otherwise the image is center-cropped.
         */
        private var scaleType: ImageView.ScaleType? = null
        private var hasBorder = false

        @Px
        private var borderThickness = 0

        @ColorInt
        private var borderColor = Color.WHITE
        private var disableGifLoad = false
        private var noNetworkFlag = false
        private var useArgb8888Flag = false
        /**
         * The plain-url source. It is used when validImage is null or yields no url.
         */
        private var itemImageUrl: String? = null
        private var validImage: ImageInfo? = null
        /**
         * Set only by into(FLMediaView) and asView. It enables the disk-cache check, the gif path,
         * priority and progress reporting.
         */
        private var mediaView: FLMediaView? = null

        private fun getGifUrl(): String? {
            // Unlike resolveUrl, this uses the image's base url, not a size-specific one, for the
            // gif extension check and the gif download.
            return validImage?.url ?: itemImageUrl
        }

        private fun getPriority(): Picasso.Priority {
            // Without a media view the priority is NORMAL. A media view marked isPriority gets
            // HIGH, and any other media view gets LOW.
            return if (mediaView == null) Picasso.Priority.NORMAL else if (mediaView?.isPriority == true) Picasso.Priority.HIGH else Picasso.Priority.LOW
        }

        /**
         * Uses a focal-point crop only when the image has a focal point and no scale type was
         * chosen; that path needs positive sizes, or require throws. Otherwise the image is
         * resized and cropped or fitted.
         */
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val focalPoint = validImage?.focalPoint
            if (focalPoint != null && scaleType == null) {
                require(!(width <= 0 || height <= 0)) { "Invalid width or height $width x $height" }
                creator.transform(FocusCropTransform(width, height, focalPoint))
            } else {
                // onlyScaleDown leaves an image smaller than the target at its own size. For
                // example, a 400x300 image asked for 1080x1920 is not enlarged.
                creator.resize(width, height).onlyScaleDown()
                when (scaleType) {
                    ImageView.ScaleType.CENTER_CROP, null -> creator.centerCrop()
                    ImageView.ScaleType.FIT_CENTER -> creator.centerInside()
                    else -> {}
                }
            }
        }

        private fun resolveUrl(width: Int, height: Int): String? {
            return validImage?.getUrlForSize(width, height) ?: itemImageUrl
        }

        /**
         * Picks the url for a full-screen size. resolveUrl is used where the real view size is
         * known.
         */
        private val url: String?
            get() {
                val width = DimensionUtils.screenWidth()
                val height = DimensionUtils.screenHeight()
                return validImage?.getUrlForSize(width, height) ?: itemImageUrl
            }

        /**
         * Sets a border with thickness 0 and color white, which turns on the CircleTransform in
         * both load paths.
         */
        override fun withDefaultBorder(): ImageRequestImpl {
            return withBorder(0, Color.WHITE)
        }

        override fun disableFade(): ImageRequestImpl {
            noFadeRequested = true
            return this
        }

        override fun useArgb8888(): ImageRequestImpl {
            useArgb8888Flag = true
            return this
        }

        override fun centerCrop(): ImageRequestImpl {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun fitCenter(): ImageRequestImpl {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        override fun withBorder(borderThicknessPx: Int, borderColor: Int): ImageRequestImpl {
            hasBorder = true
            this.borderThickness = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        override fun resizeToBitmap(width: Int, height: Int): Observable<Bitmap> {
            // A target size is needed for resize and for the focal crop, so zero or negative sizes
            // are rejected before any work starts.
            if (width <= 0 || height <= 0) {
                Logger.main.e("Width and height are ${width}x$height")
                throw IllegalArgumentException("Width and height must be > 0")
            }
            val url = url
            if (url == null) {
                val ex = RuntimeException("No valid image to load")
                ex.printStackTrace()
                recordException(ex, null)
                return Observable.error(ex)
            }
            // The body runs on the main thread because of subscribeOn. Picasso's into is still
            // posted through runOnUiThread.
            return Observable.create<Bitmap> { emitter ->
                val creator = Picasso.get().load(url).priority(getPriority())
                applyResize(width, height, creator)
                if (hasBorder) {
                    creator.transform(CircleTransform(borderThickness, borderColor))
                }
                // RGB_565 is the default and uses half the memory of ARGB_8888 but has no alpha.
                // useArgb8888 keeps transparency.
                creator.config(if (useArgb8888Flag) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                val target: Target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        emitter.onNext(bitmap)
                        emitter.onComplete()
                        pendingTargetSet.remove(this)
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        emitter.onError(e)
                        pendingTargetSet.remove(this)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                // Disposing the subscription cancels the Picasso request on the UI thread. The
                // target then stays in pendingTargetSet, because neither callback has run.
                emitter.setCancellable {
                    FlipboardManager.instance.runOnUiThread {
                        Picasso.get().cancelRequest(target)
                    }
                }
                // The target must be added before into is posted, so it is strongly held from the
                // moment Picasso can reference it.
                pendingTargetSet.add(target)
                FlipboardManager.instance.runOnUiThread { creator.into(target) }
            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        override fun fetchBytesWithUrl(): Observable<ResultValue<Pair<ByteArray, String>>>? {
            val url = url
            // With no url this returns null instead of an error Observable, so callers must check
            // for null.
            if (url == null) {
                val ex = RuntimeException("No valid image to load")
                return null
            }
            return HttpCacheUtil.getBytesObservable(url, httpClient)
        }

        override fun into(mediaView: FLMediaView) {
            // mediaView must be set before calling into(ImageView), because that method picks its
            // path from mediaView.
            this.mediaView = mediaView
            into(mediaView.getOrCreateImageView())
        }

        override fun fromValidImage(image: ValidImage?): ImageRequest {
            // Wraps the image so it answers url, size and focal-point questions through ImageInfo.
            // A null image clears any earlier image source.
            this.validImage =
                if (image != null) ValidImageInfo(image) else null as ImageInfo?
            return this
        }

        override fun isCached(width: Int, height: Int): Boolean {
            // Checks the disk cache for the url chosen for this exact size. With no url, the
            // answer is false.
            return resolveUrl(width, height)?.let {
                HttpCacheUtil.hasInCache(
                    it,
                    httpClient
                )
            } ?: false
        }

        override fun fromImage(image: Image?): ImageRequest {
            this.validImage =
                if (image != null) ImageDisplayData(image) else null as ImageInfo?
            return this
        }

        override fun withItemImageUrl(itemImageUrl: String?): ImageRequest {
            this.itemImageUrl = itemImageUrl
            return this
        }

        override fun maxSize(): Observable<Bitmap> {
            // Int.MAX_VALUE together with onlyScaleDown means no resize actually happens.
            // fitCenter forces centerInside and skips the focal crop, so the bitmap comes back at
            // the image's own size.
            return fitCenter().resizeToBitmap(Int.MAX_VALUE, Int.MAX_VALUE)
        }

        /**
         * True when the image is flagged animated, or when its base url ends in the extension
         * "gif", for example ".../a.gif?w=2".
         */
        val isGif: Boolean
            get() {
                val isAnimated = validImage?.isAnimated
                // An image already marked animated takes the movie path; otherwise the file
                // extension, "gif", selects it.
                if (isAnimated != null && isAnimated) {
                    return true
                }
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(getGifUrl())
                return "gif" == fileExtension
            }

        override fun fetchRaw(): Pair<ByteArray, MediaType?>? {
            val url = url
            // Returns null when there is no url. Otherwise it reads the bytes through
            // HttpCacheUtil.readFromCache with the image client.
            return if (url != null) HttpCacheUtil.readFromCache(url, httpClient) else null
        }

        override fun placeholderRes(@DrawableRes drawableId: Int): ImageRequestImpl {
            placeholderRes = drawableId
            return this
        }

        override fun asView(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            // Works like into(FLMediaView), but returns the load as a cold Observable; nothing
            // happens until the caller subscribes.
            return loadInto(mediaView.getOrCreateImageView())
        }

        override fun placeholder(drawable: Drawable): ImageRequestImpl {
            placeholder = drawable
            return this
        }

        override fun noNetwork(): ImageRequestImpl {
            noNetworkFlag = true
            return this
        }

        override fun fetchResponse(): Observable<ResponseBody>? {
            val url = url
            val observable = url?.let { HttpCacheUtil.fetchResponseObservable(it, httpClient).map { body -> body!! } }
            // A missing url becomes an error Observable, not null, so this never returns null.
            return observable ?: Observable.error(NullPointerException("url is null"))
        }

        /**
         * Takes one of three paths. An online media view without noNetwork goes through the
         * disk-cache check. Any other media view whose image is a gif takes the movie path.
         * Everything else is loaded straight into the view by Picasso.
         */
        override fun into(imageView: ImageView) {
            validImage?.let { info ->
                mediaView?.setSize(info.width, info.height)
            }

            val url = url
            val mediaView = mediaView

            // The subscription is not tied to the view's lifecycle, so it runs until the disk
            // check and any load finish.
            if (url != null && mediaView != null && !noNetworkFlag && FlipboardManager.instance.networkManager.isOnline) {
                buildCachedObservable(url, imageView, mediaView)
                    .subscribe(ErrorLoggingCallback())
                return
            } else if (!disableGifLoad && mediaView != null && isGif) {
                // If the gif fails to download or decode, the image is loaded as a still image
                // through Picasso instead.
                loadGifObservable(imageView).bindTo(imageView)
                    .onErrorResumeNext { loadWithPlaceholder(imageView) }
                    .subscribe(ErrorLoggingCallback())
                return
            }

            // wait for the imageView to have been sized
            if (imageView.width > 0 && imageView.height > 0) {
                loadIntoView(imageView)
            } else {
                // A view that has not been laid out has zero size. The first layout change that
                // gives it a positive size triggers a single load, and detaching the view disposes
                // the wait.
                imageView.layoutChanges()
                    .filter { imageView.width > 0 && imageView.height > 0 }
                    .firstElement()
                    .doOnSuccess { loadIntoView(imageView) }
                    .compose(RxLifecycleAndroid.bindView<Unit>(imageView))
                    .subscribe({}, {})
            }
        }

        /**
         * Checks the disk cache on an IO thread and continues on the main thread. For example, if
         * the url is cached, the image or gif is shown at once.
         */
        private fun buildCachedObservable(
            url: String,
            imageView: ImageView,
            mediaView: FLMediaView
        ): Observable<View> {
            return Observable.just(url).subscribeOn(Schedulers.io())
                .map { HttpCacheUtil.hasInCache(it, httpClient) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap<View> { fromCache: Boolean ->
                    if (fromCache) {
                        loadStaticOrGif(imageView)
                    } else {
                        // If the image is not cached, no download starts: the placeholder is
                        // shown, this request is handed to the media view, and the view is emitted
                        // right away.
                        viewAfterEmit(imageView)
                        mediaView.setOnDemandImageUrl(this)
                        Observable.just<View>(imageView)
                    }
                }
        }

        /**
         * The Observable behind asView. It uses the same choices as into(ImageView), but returns
         * them instead of subscribing.
         */
        private fun loadInto(imageView: ImageView): Observable<View> {
            val mediaView = mediaView
            val info = validImage
            if (info != null && mediaView != null) {
                mediaView.setSize(info.width, info.height)
            }

            val url = url
            // With no url at all, the placeholder (or a blank view) is shown and the view is
            // emitted, so subscribers still complete without an error.
            if (url == null || url.isBlank()) {
                viewAfterEmit(imageView)
                return Observable.just(imageView as View)
            }

            // An online media view without noNetwork goes through the disk-cache check. When
            // offline or with noNetwork, the image is loaded directly.
            return if (mediaView != null && !noNetworkFlag && FlipboardManager.instance.networkManager.isOnline) {
                buildCachedObservable(url, imageView, mediaView)
            } else {
                loadStaticOrGif(imageView)
            }
        }

        private fun loadStaticOrGif(imageView: ImageView): Observable<View> {
            // The gif path needs a media view. A gif error falls back to the still-image load.
            return if (!disableGifLoad && mediaView != null && isGif) {
                loadGifObservable(imageView)
                    .bindTo(imageView)
                    .onErrorResumeNext { loadWithPlaceholder(imageView) }
            } else {
                loadWithPlaceholder(imageView)
            }
        }

        private fun loadWithPlaceholder(imageView: ImageView): Observable<View> {
            // Errors when there is no url. The next step completes any emitter that an earlier
            // request left on this view's tag, so the earlier Observable finishes before this one
            // replaces it.
            url ?: return Observable.error(RuntimeException("No valid image to load"))
            (imageView.getTag(R.id.image_loader_emitter) as Emitter<*>?)?.onComplete()
            var subscriberHolder: ObservableEmitter<View>? = null
            // Emits the view now and on every layout change, keeps only emissions with a positive
            // size, and takes the first one. A view that is already sized loads at once.
            val obs = Observable.just(imageView).mergeWith(imageView.layoutChanges().map { imageView })
                .filter { view -> view.width > 0 && view.height > 0 }
                .take(1L)
                .flatMap<View> { view ->
                    Observable.create<View> { emitter ->
                        subscriberHolder = emitter
                        // The emitter is stored on the view so a later request for the same view
                        // can complete it.
                        imageView.setTag(R.id.image_loader_emitter, emitter)
                        loadIntoView(view, emitter)
                    }
                }
                .doFinally {
                    // clear the tag if it still holds this request's emitter
                    if (subscriberHolder === imageView.getTag(R.id.image_loader_emitter)) {
                        // The tag is cleared only if it still holds this emitter, so a newer
                        // request's emitter is never removed.
                        imageView.setTag(R.id.image_loader_emitter, null)
                    }
                }
            return obs.bindTo(imageView)
        }

        /**
         * Builds and starts the Picasso request at the view's current size. With an emitter,
         * success emits the view and failure ends with an error; without one, nothing is reported
         * back.
         */
        private fun loadIntoView(imageView: ImageView, subscriber: ObservableEmitter<View>? = null) {
            val info = validImage
            // The url is chosen for the real view size. A null url here makes Picasso set only the
            // placeholder and issue no request.
            val imageObs = Picasso.get().load(resolveUrl(imageView.width, imageView.height)).priority(getPriority())

            // handle resizes
            val width = imageView.width
            val height = imageView.height
            applyResize(width, height, imageObs)

            // handle placeholders
            val placeholder = placeholder
            // Placeholder order: an explicit drawable first, then a resource id (0 means none),
            // then a solid color from the image info.
            if (placeholder != null) {
                imageObs.placeholder(placeholder)
            } else if (placeholderRes > 0) {
                imageObs.placeholder(placeholderRes)
            } else if (info != null) {
                val sizes = info.sizes
                if (sizes.isNotEmpty()) {
                    // The first value in the image's sizes is used as the color. For example, if
                    // it is 0xFF336699, the view shows that blue until the image arrives.
                    imageObs.placeholder(ColorDrawable(sizes[0]))
                }
            }

            // turn off fades if requested
            if (noFadeRequested) {
                imageObs.noFade()
            }

            // add a border if requested
            if (hasBorder) {
                imageObs.transform(CircleTransform(borderThickness, borderColor))
            }

            // The same pixel format rule as resizeToBitmap.
            imageObs.config(if (useArgb8888Flag) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            // make initial request
            if (subscriber != null) {
                // EmitterCallback turns Picasso's success or failure into the Observable's item or
                // error.
                imageObs.into(imageView, EmitterCallback(subscriber, imageView))
            } else {
                imageObs.into(imageView)
            }
        }

        /**
         * Shows what would stand in before loading, in the same order loadIntoView uses. With none
         * of them, the view is cleared.
         */
        private fun viewAfterEmit(imageView: ImageView) {
            // show the placeholder, a placeholder color or nothing
            val info = validImage
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderRes > 0) {
                imageView.setImageResource(placeholderRes)
            } else if (info != null && info.sizes.isNotEmpty()) {
                imageView.setImageDrawable(ColorDrawable(info.sizes[0]))
            } else {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * Adapts a Picasso Callback to an ObservableEmitter. Success emits the view and then
         * completes.
         */
        internal class EmitterCallback(
            private val emitter: ObservableEmitter<View>,
            private val view: ImageView,
        ) : Callback {

            override fun onSuccess() {
                emitter.onNext(view)
                emitter.onComplete()
            }

            override fun onError(e: Exception) {
                emitter.onError(e)
            }
        }

        /**
         * Shows the placeholder and resets the progress to 0. It then takes the movie from the
         * weak cache, or joins or starts a shared download that decodes a Movie. Each subscriber
         * gets its own onGifLoaded step.
         */
        private fun loadGifObservable(imageView: ImageView): Observable<View> {
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderRes > 0) {
                imageView.setImageResource(placeholderRes)
            }

            mediaView?.setDownloadProgress(0f)
            // Creating the runnable tags the image view with it, which marks it as the latest
            // progress receiver for that view.
            val progressRunnable: GifProgressRunnable? =
                if (mediaView == null) null else GifProgressRunnable(mediaView, imageView)
            val drawableObservable: Observable<out Drawable>
            val url: String = getGifUrl() ?: return Observable.error(
                NullPointerException("gifUrl is null")
            )

            // Load movie from weak cache if present
            var movieDrawable: MovieDrawable? = null
            // If the Movie is still in memory, it is wrapped in a new MovieDrawable, because each
            // view needs its own drawable.
            synchronized(movieCache) {
                val reference = movieCache[url]
                val movie = reference?.get()
                if (movie != null) {
                    movieDrawable = MovieDrawable(movie)
                }
            }
            if (movieDrawable != null) {
                logger.d("Already had drawable for url: $url")
                drawableObservable = Observable.just<MovieDrawable>(movieDrawable)
            } else {
                // Under the lock, at most one download-and-decode Observable exists per url.
                // Progress goes to the runnable of the request that created it.
                synchronized(movieCache) {
                    var createdObservable = observableCache[url]
                    // if the observable is not cached
                    if (createdObservable == null) {
                        // get a response
                        createdObservable = HttpCacheUtil.fetchResponseObservable(url, httpClient).map { body -> body!! }
                            .observeOn(Schedulers.computation())
                            .map { response: ResponseBody ->
                                val source = response.source()
                                // counts the bytes read to report download progress
                                val movie = Movie.decodeStream(
                                    object : ForwardingSource(source) {
                                        private var totalBytesRead = 0L

                                        // Counts the bytes as the decoder reads them. For example,
                                        // 50000 bytes read of a 200000-byte body reports 0.25.
                                        override fun read(sink: Buffer, byteCount: Long): Long {
                                            val bytesRead = super.read(sink, byteCount)
                                            totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                                            progressRunnable?.setProgress(totalBytesRead.toFloat() / response.contentLength())
                                            return bytesRead
                                        }
                                    }.buffer().inputStream()
                                )
                                MathUtils.closeQuietly(response)
                                // A missing movie, or one with no duration, becomes an error.
                                // Callers then fall back to a still image.
                                if (movie == null || movie.duration() <= 0) {
                                    throw RuntimeException("Invalid movie")
                                }
                                synchronized(movieCache) {
                                    logger.d("Saving Movie to weak cache for url: $url")
                                    movieCache.put(url, WeakReference(movie))
                                }
                                MovieDrawable(movie)
                            }
                            .doFinally { // we are only now unsubscribed, so remove the reference from the cache
                                // Before share, this runs once the download ends or the last
                                // subscriber leaves, so the next request for this url starts
                                // fresh.
                                synchronized(movieCache) {
                                    observableCache.remove(url)
                                    logger.d("Unsubscribed, removing observable, for url: $url, ${observableCache.size} left")
                                }
                            }
                            // deliver the drawable on the main thread
                            .observeOn(AndroidSchedulers.mainThread())
                            .share()
                    }
                    logger.d("Caching observable for url: $url, ${observableCache.size} cached")
                    // share lets every subscriber of the cached Observable receive the one result.
                    // Storing it here is what lets later requests find it.
                    observableCache[url] = createdObservable
                    drawableObservable = createdObservable
                }
            }
            // The drawable is set on this view for each subscriber, and then the view is emitted
            // in its place.
            return drawableObservable.doOnNext { drawable: Drawable -> onGifLoaded(imageView, url, drawable) }
                .map<View> {
                    imageView
                }
        }

        /**
         * Shows the drawable. An animated drawable starts only if the media view, when there is
         * one, is a priority view and the image view is visible. The FlippingContainer ancestor is
         * told, and the progress is set to done.
         */
        private fun onGifLoaded(imageView: ImageView, url: String, drawable: Drawable) {
            logger.d("Got result for url: $url")
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var startAnimation = true
                val mediaView = mediaView
                if (mediaView != null) {
                    // A non-priority media view leaves the animation stopped.
                    startAnimation = mediaView.isPriority
                    DimensionUtils.findAncestor(mediaView, FlippingContainer::class.java)?.onAnimatedImageLoaded()
                    mediaView.setDownloadProgress(1f)
                }
                if (startAnimation) {
                    startAnimation = DimensionUtils.isViewVisible(imageView)
                }
                if (startAnimation) {
                    drawable.start()
                }
            }
        }
    }

    /**
     * Ends an into subscription: errors are only printed, so a failed load leaves the view as it
     * was.
     */
    internal class ErrorLoggingCallback : ResultSubscriber<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Reports the gif download progress to a media view on the UI thread. It is called from the
     * decoding thread through setProgress.
     */
    class GifProgressRunnable(
        mediaView: FLMediaView?,
        imageViewWithTag: ImageView?
    ) : Runnable {

        private var progress = 0f
        private var mediaView: FLMediaView? = mediaView
        private var imageView: ImageView? = imageViewWithTag

        init {
            // A later request for the same view overwrites this tag, and that replaces this
            // runnable.
            imageViewWithTag?.setTag(R.id.gif_progress_runnable, this)
        }

        fun setProgress(progress: Float) {
            mediaView?.let {
                val imageView = imageView
                // Updates only while this runnable is still the view's tag. Once it has been
                // replaced, it drops both view references and stays silent.
                if (imageView?.getTag(R.id.gif_progress_runnable) === this) {
                    this.progress = progress
                    // This posts the runnable itself, so run applies the latest progress on the UI
                    // thread.
                    FlipboardManager.instance.runOnUiThread(this)
                } else {
                    this.mediaView = null
                    this.imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }
}
