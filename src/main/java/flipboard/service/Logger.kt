/*
 * Wraps a Retrofit client for the FLAP API in Rx calls, with an OkHttp chain that adds user,
 * device and locale query parameters to every request. Each public method calls `client`, sets a
 * scheduler and hands the response to a private companion helper. The helpers filter search
 * categories, write board root topics into local sections, attach commentary to feed items, report
 * like events or prepare bitmaps for upload. The interceptors and several helpers read shared
 * state from FlipboardManager.instance, such as the current user, the network manager and device
 * ids, each time they run. The aliases boardsApi, service, assets and getLoginService all return
 * the same lazily built client.
 */
package flipboard.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import androidx.exifinterface.media.ExifInterface
import app.bridge.LocaleManager
import app.R
import dialogs.AlertDialogFragment
import kj.ImageLoader
import app.feed.ImageUpload
import app.feed.ShareHelper
import app.feed.recordException as reportToServer
import json.JsonMapper as JsonSerializer
import json.readAll
import app.rx.IterableFlattener
import app.settings2.InternalToolsFragment
import tracking.UsageTracker.createEvent as createUsageEvent
import app.util.DimensionUtils
import app.util.StringFormatter
import app.util.UrlDecoder
import app.util.isNotNullOrEmpty as hasElements
import app.util.observeOnComputation
import app.util.observeOnIo
import app.util.observeOnMainThread
import app.util.subscribeOnComputation
import app.util.subscribeOnIo
import device.DeviceProfile
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import kotlin.Pair

/**
 * The instance holds only interceptors and lazily built values, so one instance can serve every
 * caller; companion helpers that need client or rotateBitmap are passed the instance.
 */
open class Logger {

    /**
     * Stateless helpers used as Rx operator bodies; a helper that throws turns the response into
     * an onError for the calling chain.
     */
    companion object {
        /**
         * A null stream becomes an empty list, and only categories whose item list is non-null and
         * non-empty are kept; categories with null, 0 and 3 items yield just the one with 3.
         */
        private fun nonEmptySearchCategories(searchResultStream: SearchResultStream): List<SearchResultCategory> {
            return searchResultStream.stream.orEmpty().filter { category -> !category.searchResultItems.isNullOrEmpty() }
        }

        /**
         * Throwing here makes the map in shortenSectionLink emit onError, which that method turns
         * into an error dialog; on success either element of the pair may still be null.
         */
        private fun sectionLinkFrom(response: ShortenSectionResponse): Pair<String?, String?> {
            if (!response.success) {
                throw RuntimeException(response.errormessage)
            }
            return Pair(response.result, response.permalink)
        }

        /**
         * Shows the same generic title and message whatever the throwable is; it touches the
         * fragment manager, so shortenSectionLink switches to the main thread before its
         * doOnError.
         */
        private fun showErrorDialog(activity: FlipboardActivity, throwable: Throwable) {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(R.string.error_title)
            dialog.setMessageRes(R.string.error_message)
            dialog.show(activity.supportFragmentManager, "error")
        }

        /**
         * Only TimeoutException, as raised by the 10-second timeout in shortenUrl, is sent to the
         * server; every error still reaches the subscriber.
         */
        private fun reportTimeout(throwable: Throwable) {
            if (throwable is TimeoutException) {
                reportToServer(throwable)
            }
        }

        /**
         * Runs in doOnNext on the IO thread, so the caller's bundle is filled before the result is
         * observed on the main thread; a failed response leaves the bundle untouched.
         */
        private fun putReferenceLink(args: Bundle?, response: ShortenURLResponse) {
            if (response.success && args != null) {
                args.putString("flipboard.extra.reference.link", response.result)
            }
        }

        /**
         * The first argument is the link shortened without an item id and the second the one with
         * it, matching the argument order in shortenUrlBothLinks; success flags are not checked
         * here.
         */
        private fun zipShortLinks(
            result1: ShortenURLResponse,
            result2: ShortenURLResponse
        ): ShortenURLMultipleLinkResponse {
            return ShortenURLMultipleLinkResponse(result1.result, result2.result)
        }

        /**
         * Runs in likeItem's doOnNext, so the IOException below becomes onError and triggers
         * revertLiked; a reply with success true but a code other than 200 is also treated as
         * failure.
         */
        private fun reportLikeUsage(
            liked: Boolean,
            section: Section,
            contentItem: FeedItem,
            isPromotedItem: Boolean,
            navFrom: String,
            filter: UsageEvent.Filter?,
            result: FlapObjectResult<Any>
        ) {
            if (!result.success || result.code != 200) {
                throw IOException(result.errormessage)
            }
            val event = createUsageEvent(
                UsageEvent.EventCategory.item,
                if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                section,
                contentItem,
                contentItem.service
            )
            // For items that are sections, the section's remote id is recorded under the method
            // field.
            if (contentItem.isSection) {
                event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
            }
            // The promoted flag is only set on likes, never on unlikes.
            if (liked && isPromotedItem) {
                event.set(UsageEvent.CommonEventData.promoted, true)
            }
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            if (filter != null) {
                event.set(UsageEvent.CommonEventData.filter, filter)
            }
            event.submit(true)
            val adMetricValues = contentItem.adMetricValues
            // Ad metrics are logged only for likes of items that carry ad metric values.
            if (liked && adMetricValues != null) {
                AdManager2.logAdMetricDefault(adMetricValues.like, contentItem.flintAd, true, false)
            }
            // The local like count changes only after the server has confirmed the like or unlike.
            FlipboardManager.instance.currentUser.updateLocalLikeCount(liked)
        }

        /**
         * Undoes the optimistic setLiked from likeItem by restoring the opposite state.
         */
        private fun revertLiked(contentItem: FeedItem, liked: Boolean, throwable: Throwable) {
            contentItem.setLiked(!liked)
        }

        /**
         * A blocking call; fetchFileWithEtag runs it on the IO scheduler, and any IOException it
         * throws becomes onError.
         */
        private fun executeCall(call: Call<ResponseBody>): retrofit2.Response<ResponseBody> {
            return call.execute()
        }

        /**
         * Reads the image's dimensions, rejects files that cannot be decoded and streams the file
         * to uploadImage with those dimensions and the target URL.
         */
        private fun uploadImageFile(logger: Logger, image: ImageUpload): ObservableSource<FlapObjectResult<String>> {
            val file = File(image.filePath)
            val absolutePath = file.absolutePath
            val options = BitmapFactory.Options()
            // only the bounds are read to validate the image
            options.inJustDecodeBounds = true
            // Decoding a missing or unreadable file leaves outWidth and outHeight non-positive,
            // which the check below turns into an error.
            BitmapFactory.decodeFile(absolutePath, options)
            val outWidth = options.outWidth
            val outHeight = options.outHeight
            // The exception is thrown inside flatMap in uploadImageToServer, so it reaches the
            // subscriber as onError rather than crashing the caller.
            if (!file.exists() || outWidth <= 0 || outHeight <= 0) {
                throw IllegalArgumentException(
                    "Image file was invalid: exists=" + file.exists() + ", size = " + outWidth + "" + outHeight
                )
            }
            // An unknown MIME type falls back to JPEG.
            val mimeType = UrlDecoder.getMimeType(file) ?: "image/jpeg"
            val requestBody = file.asRequestBody(mimeType.toMediaType())
            return logger.client.uploadImage(outWidth, outHeight, image.url, requestBody)
        }

        /**
         * A response must carry at least one of the two server marker headers. A response lacking
         * both, such as a page served by a network login portal, is rejected, and the rejection
         * reaches the subscriber as onError.
         */
        private fun checkFlipboardHeaders(response: retrofit2.Response<ResponseBody>) {
            if (!response.headers().names().contains("X-Flipboard-Server") &&
                !response.headers().names().contains("x-amz-meta-flipboard")
            ) {
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
        }

        /**
         * First step of loadAndUploadImage: reserves an upload URL and keeps the bitmap alongside
         * it for the following steps.
         */
        private fun uploadBitmap(logger: Logger, bitmap: Bitmap): ObservableSource<Pair<String?, Bitmap>> {
            return logger.client.reserveUrl().map { result -> pairUrlWithBitmap(bitmap, result) }
        }

        /**
         * An unsuccessful reservation fails the chain; a successful one may still carry a null
         * URL, which is passed on.
         */
        private fun pairUrlWithBitmap(bitmap: Bitmap, result: FlapObjectResult<String>): Pair<String?, Bitmap> {
            if (!result.success) {
                throw RuntimeException(result.errormessage)
            }
            return Pair(result.result, bitmap)
        }

        /**
         * Reads the orientation from a fresh stream of the source URI, because the decoded bitmap
         * carries no EXIF data. It then rotates the bitmap upright and compresses it to JPEG bytes
         * at quality 100. A null stream or an orientation outside 3, 6 and 8 leaves the bitmap
         * unrotated.
         */
        private fun rotateBitmapByExif(
            context: Context,
            imageUri: Uri,
            logger: Logger,
            urlAndBitmap: Pair<String?, Bitmap>
        ): Triple<String?, Bitmap, ByteArray> {
            val (url, original) = urlAndBitmap
            var bitmap = original
            val stream = context.contentResolver.openInputStream(imageUri)
            stream?.use {
                // rotate the bitmap upright according to its EXIF orientation
                when (ExifInterface(it).getAttributeInt("Orientation", 0)) {
                    // EXIF orientation 3 is a 180-degree turn, 6 is 90 degrees and 8 is 270
                    // degrees; mirrored orientations fall through unchanged.
                    3 -> bitmap = logger.rotateBitmap(bitmap, 180.0f)
                    6 -> bitmap = logger.rotateBitmap(bitmap, 90.0f)
                    8 -> bitmap = logger.rotateBitmap(bitmap, 270.0f)
                }
            }
            val outputStream = ByteArrayOutputStream()
            // The bytes come from the rotated bitmap, so they match the width and height that
            // uploadBitmapWithBytes sends with them.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            return Triple(url, bitmap, outputStream.toByteArray())
        }

        /**
         * For each board with a non-empty remoteid and boardId, finds or creates the local
         * section, stores its root topic and saves it. Any other board is reported with its JSON
         * and skipped.
         */
        private fun updateBoardRoots(boardsResponse: BoardsResponse) {
            for (tocSection in boardsResponse.results) {
                if (tocSection.remoteid.isNotEmpty()) {
                    val boardId = tocSection.boardId
                    if (!boardId.isNullOrEmpty()) {
                        val section = FlipboardManager.instance.currentUser.findOrCreateSection(
                            tocSection.remoteid,
                            tocSection.feedType,
                            tocSection.title,
                            tocSection.service,
                            null,
                            false
                        )
                        val meta = section.meta
                        // A board without a root topic gets a fixed placeholder, so rootTopic is
                        // never null after this step.
                        meta.rootTopic = tocSection.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                        section.saveSection()
                        // Skips the report below, which is reached only when an id check fails.
                        continue
                    }
                }
                reportToServer(
                    IllegalStateException("board remoteid or boardId should not be null or empty"),
                    JsonSerializer.toJson(tocSection)
                )
            }
        }

        /**
         * Final step of loadAndUploadImage: uploads the JPEG bytes to the reserved URL, using the
         * rotated bitmap's dimensions.
         */
        private fun uploadBitmapWithBytes(
            logger: Logger,
            uploadData: Triple<String?, Bitmap, ByteArray>
        ): ObservableSource<Pair<String, Bitmap>> {
            val (url, bitmap, bitmapByteArray) = uploadData
            val requestBody = bitmapByteArray.toRequestBody("image/jpeg".toMediaType())
            return logger.client.uploadImage(bitmap.width, bitmap.height, url, requestBody)
                .map { result -> pairUploadedUrlWithBitmap(bitmap, result) }
        }

        private fun pairUploadedUrlWithBitmap(bitmap: Bitmap, result: FlapObjectResult<String>): Pair<String, Bitmap> {
            // Only a null URL fails here; the success flag is not consulted.
            val url = result.result ?: throw RuntimeException(result.errormessage)
            return Pair(url, bitmap)
        }

        /**
         * Uses only the first board in the response; an empty result list makes first() throw
         * inside doOnNext, which becomes onError.
         */
        private fun updateSectionRoot(section: Section, boardsResponse: BoardsResponse) {
            val meta = section.meta
            meta.rootTopic = (boardsResponse.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board")
            section.saveSection()
        }

        private fun communitiesOrEmpty(communityListResult: CommunityListResult): List<Magazine> {
            return communityListResult.communities ?: emptyList()
        }

        /**
         * Invalid items are dropped first; if no valid item has the id, first() throws
         * NoSuchElementException, which fetchUserComms reports through logError.
         */
        private fun findUserComms(userCommsId: String, userCommsResponse: UserCommsResponse): UserCommsItem {
            return userCommsResponse.results.filter { it.isValid() }.first { it.id == userCommsId }
        }

        private fun logError(throwable: Throwable) {
            reportToServer(throwable)
        }

        /**
         * A null result or null or empty items gives false, so fetchCommentary's filter drops the
         * result before commentaryItems reads its items.
         */
        private fun hasCommentary(result: CommentaryResult<FeedItem>?): Boolean {
            return !result?.items.isNullOrEmpty()
        }

        private fun commentaryItems(result: CommentaryResult<FeedItem>): ObservableSource<CommentaryResult.Item<FeedItem>> {
            return Observable.fromIterable(result.items)
        }

        /**
         * Commentary whose id was not among the requested social ids is ignored; matching items
         * get the new commentary.
         */
        private fun setCommentaryOnItem(
            feedItemsBySocialId: ArrayMap<String, FeedItem>,
            item: CommentaryResult.Item<FeedItem>
        ) {
            val feedItem = feedItemsBySocialId[item.id]
            if (feedItem != null) {
                feedItem.setNewCommentary(item, true)
            }
        }

        /**
         * Only timeouts from lengthenUrl's 10-second limit are reported; every error still
         * propagates.
         */
        private fun reportLengthenTimeout(throwable: Throwable) {
            if (throwable is TimeoutException) {
                reportToServer(throwable)
            }
        }

        /**
         * Keeps only topic and magazine categories; unlike the other category filters, empty
         * categories are kept.
         */
        private fun searchCategoriesFilter(searchResultStream: SearchResultStream): List<SearchResultCategory> {
            return searchResultStream.stream.orEmpty().filter { category ->
                category.category == SearchResultItem.FEED_TYPE_TOPIC || category.category == SearchResultItem.FEED_TYPE_MAGAZINE
            }
        }

        /**
         * Serialises the state's data to JSON, URL-encodes it into a form body with one "data"
         * field, gzip-wraps it and sends it with the user id and revision; the request subscribes
         * on the IO scheduler.
         */
        private fun putUserState(logger: Logger, state: UserState): ObservableSource<UserState> {
            val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
            val body = "data=" + UrlDecoder.encode(JsonSerializer.toJson(state.state.data))
            val requestBody = body.toByteArray(Charsets.UTF_8).toRequestBody(mediaType)
            val wrappedBody = GzipRequestBody(requestBody)
            return logger.client.putUserState(state.userid, state.revision, wrappedBody).subscribeOn(Schedulers.io())
        }

        /**
         * Parses the body as a stream of SearchResultItem objects, and readAll collects them all
         * into a list before searchFullText flattens them.
         */
        private fun parseSearchResults(responseBody: ResponseBody): List<SearchResultItem> {
            val iterator = JsonSerializer.fromJsonStreaming(responseBody.byteStream(), SearchResultItem::class.java)
            return iterator.readAll()
        }

        /**
         * Both categoryList and categoryTitle must be non-blank; a null item gives false.
         */
        private fun hasCategoryInfo(resultItem: SearchResultItem?): Boolean {
            val categoryList = resultItem?.categoryList
            return !categoryList.isNullOrBlank() && !resultItem?.categoryTitle.isNullOrBlank()
        }

        /**
         * Same rule as nonEmptySearchCategories, expressed through hasElements.
         */
        private fun categoriesWithItems(searchResultStream: SearchResultStream): List<SearchResultCategory> {
            return searchResultStream.stream.orEmpty().filter { category -> category.searchResultItems.hasElements() }
        }

        /**
         * Streams the body into a list of SectionSearchResponse, one per JSON object.
         */
        private fun parseSectionSearch(responseBody: ResponseBody): List<SectionSearchResponse> {
            val iterator = JsonSerializer.fromJsonStreaming(responseBody.byteStream(), SectionSearchResponse::class.java)
            return iterator.readAll()
        }

        /**
         * A null response or one with no search items gives false, so searchByType drops it.
         */
        private fun hasSearchItems(response: SectionSearchResponse?): Boolean {
            return !response?.searchResultItems.isNullOrEmpty()
        }
    }

    /**
     * Retrofit requires a base URL ending in "/", so one is appended when missing; "x/v1" becomes
     * "x/v1/" and "x/v1/" is left as it is.
     */
    private fun createApiClientBuilder(httpClient: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        builder.client(httpClient)
        val baseUrl = ServerUrls.getFlapUrl()
        builder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
        // Uses the app's shared Gson instance, so responses parse with the same settings as the
        // rest of the JSON code.
        builder.addConverterFactory(GsonConverterFactory.create(JsonSerializer.getGson()))
        return builder
    }

    /**
     * Lazy, so it is computed once; the navigation mode seen at first access is sent on every
     * later request.
     */
    val device: String by lazy {
        StringFormatter.format(
            "",
            FlipboardManager.instance.navigationMode,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.SDK_INT
        )
    }

    val model: String by lazy {
        StringFormatter.format("", Build.MANUFACTURER, Build.MODEL)
    }

    /**
     * Cuts the build number at its first space (only when the space is not at index 0), then
     * appends the version name; "1234 beta" and version "5.0" give "1234.5.0".
     */
    val userAgent: String by lazy {
        val buildNumber = FlipboardManager.instance.buildNumber.toString().let { buildNum ->
            val spaceIndex = buildNum.indexOf(' ')
            if (spaceIndex > 0) buildNum.substring(0, spaceIndex) else buildNum
        }
        "$buildNumber.${FlipboardManager.instance.versionName}"
    }

    /**
     * Adds userid only when the URL lacks one, always adds jobid, udid and tuuid, and replaces a
     * "{uid}" path segment with the URL's own userid or else the current user's uid.
     */
    private class UserParamInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            var originalUrl = chain.request().url
            var userId = originalUrl.queryParameter("userid")

            // One request id per request; the same id goes into the jobid parameter and the
            // tracing header.
            val jobId = FlipboardManager.instance.networkManager.getRequestId()
            val currentUser = FlipboardManager.instance.currentUser
            val uid = currentUser.uid

            val builder = originalUrl.newBuilder()
            // A userid already in the URL is kept, and it is also the value put into the path
            // below.
            if (userId == null) {
                builder.addQueryParameter("userid", uid)
            }

            builder.addQueryParameter("jobid", jobId)
            builder.addQueryParameter("udid", FlipboardManager.instance.getUdid())
            builder.addQueryParameter("tuuid", FlipboardManager.instance.getTuuid())

            // a "{uid}" path segment is replaced with the user id
            if (originalUrl.pathSegments.indexOf("{uid}") > 0) {
                if (userId == null) {
                    userId = uid
                }
                // The id is written as an already-encoded segment, so it is inserted without
                // further escaping.
                builder.setEncodedPathSegment(originalUrl.pathSegments.indexOf("{uid}"), userId!!)
            }

            originalUrl = builder.build()
            // Only the URL changes; the method, headers and body of the original request are kept.
            val requestBuilder = chain.request().newBuilder().url(originalUrl)

            val udid = FlipboardManager.instance.getUdid()
            // The tracing header is sent only when a udid exists and the internal tools switch is
            // on.
            if (udid != null && InternalToolsFragment.isForceEnableServerTracing()) {
                requestBuilder.addHeader("jaeger-debug-id", "$udid-$jobId")
            }

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Appends device, locale and app parameters and may override the User-Agent header. It reads
     * userAgent and device from this instance, so both lazy values are built on the first request.
     */
    private val headerInterceptor = Interceptor { chain ->
        val currentUrl = chain.request().url
        // The app parameter depends on whether an account exists, checked per request.
        val appName = if (FlipboardManager.instance.hasAccount()) "briefingplus" else "flipboard"

        val builder = currentUrl.newBuilder()
        builder.addQueryParameter("", this.userAgent)
        builder.addQueryParameter("device", this.device)

        // locale and lang are added only when absent, so a value the caller set wins; OkHttp's
        // addQueryParameter appends rather than replaces, so the parameters below are always
        // added.
        if (currentUrl.queryParameter("locale") == null) {
            builder.addQueryParameter("locale", LocaleManager.getEffectiveLocale())
        }
        if (currentUrl.queryParameter("lang") == null) {
            builder.addQueryParameter("lang", Locale.getDefault().language)
        }
        builder.addQueryParameter("locale_cg", ContentGuideManager.getContentGuideLocale())
        builder.addQueryParameter(
            "screensize",
            StringFormatter.format("", FlipboardManager.instance.getDisplayDiagonal())
        )
        builder.addQueryParameter("app", appName)
        if (DeviceProfile.isDebug()) {
            builder.addQueryParameter("variant", "")
        }
        val newUrl = builder.build()

        val requestBuilder = chain.request().newBuilder().url(newUrl)
        // The User-Agent header is replaced only when a default user agent string is available;
        // otherwise the header from the chain is left unchanged.
        val defaultUserAgentString = DimensionUtils.getUserAgentInfo(FlipboardManager.instance.context).first
        if (defaultUserAgentString != null) {
            val userAgentString = ShareHelper.buildUserAgent(defaultUserAgentString)
            requestBuilder.header("User-Agent", userAgentString)
        }

        chain.proceed(requestBuilder.build())
    }

    /**
     * One shared instance is inserted into both client builds below.
     */
    private val userParamInterceptor = UserParamInterceptor()

    /**
     * Reads only the first object of the peeked body; if it asks for a user reset, the current
     * user is reset. The iterator is closed after that single read.
     */
    private fun processUserResponse(peekBody: ResponseBody) {
        val iterator = JsonSerializer.fromJsonStreamingGson(peekBody.byteStream(), ResetUserResponse::class.java)
        if (iterator.hasNext() && iterator.next().isResetUser) {
            FlipboardManager.instance.resetUser()
        }
        iterator.close()
    }

    /**
     * peekBody copies up to 5000 bytes without consuming the body, so Retrofit still converts the
     * full response downstream. A longer body may be cut and fail to parse, and any exception from
     * the check is caught, so the response is returned unchanged either way.
     */
    private val resetUserInterceptor = Interceptor { chain ->
        val proceed = chain.proceed(chain.request())
        val body = proceed.body
        if (body != null) {
            try {
                this@Logger.processUserResponse(proceed.peekBody(5000L))
            } catch (e: Exception) {
            }
        }
        proceed
    }

    /**
     * Both interceptors go in at index 0, so headerInterceptor runs first, then
     * userParamInterceptor, then the network manager's own interceptors; this client has no cookie
     * jar and no reset interceptor.
     */
    val okHttpClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(0, this.userParamInterceptor)
        interceptors.add(0, this@Logger.headerInterceptor)

        builder.build()
    }

    /** The boards calls of [client], under the name the board screens use. */
    val boardsApi: FlipboardApi get() = client

    /**
     * Built on first access with the same leading interceptors plus the cookie store. The reset
     * interceptor is appended after all other application interceptors, and the config flag is
     * read only once, when the client is first built.
     */
    val client: FlipboardApi by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(0, this.userParamInterceptor)
        interceptors.add(0, this@Logger.headerInterceptor)
        builder.cookieJar(FlipboardManager.instance.getCookieHelper().getCookieStore().get())

        if (FlipboardSettings.config.enableResetUserInterceptor) {
            interceptors.add(this@Logger.resetUserInterceptor)
        }

        val retrofit = createApiClientBuilder(builder.build()).build()
        retrofit.create(FlipboardApi::class.java)
    }

    /** The FLAP API under the names some callers use. */
    val service: FlipboardApi get() = client
    val assets: FlipboardApi get() = client

    /** The login calls (loginWithToken…) of [client]. */
    fun getLoginService(): FlipboardApi = client

    /** The app version sent with requests and reports, e.g. "4.3.0-5318" ("b" ends a Briefing build). */
    val appVersion: String
        get() = FlipboardManager.instance.let {
            // A getter, not lazy, so the version string is rebuilt on every access.
            flipboard.toolbox.usage.UsageManager.constructAppVersionString(it.versionName, it.buildNumber, it.isBoxer, false)
        }

    /** The content guide calls. */
    val contentGuideApi: ContentGuideApi get() = ContentGuideApi

    /**
     * Calls go through FlipboardManager.instance.flapClient rather than the enclosing instance.
     */
    object ContentGuideApi {
        /** The guide of the TV (premium) home: the content guide fetched with premium=1. */
        fun fetchPremiumContentGuide(): Observable<flipboard.model.ConfigContentGuide> =
            FlipboardManager.instance.flapClient.client.getContentGuide()
    }

    /**
     * Returns a new bitmap, with width and height swapped for 90 and 270 degrees, and filtering
     * smooths the resample; the input bitmap is not recycled.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply {
            postRotate(degrees)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Each response writes root topics into local sections before it is emitted; no scheduler is
     * set, so the work runs wherever the caller subscribes.
     */
    fun fetchAllBoards(): Observable<BoardsResponse> {
        return client.getBoards().doOnNext { boardsResponse -> updateBoardRoots(boardsResponse) }
    }

    /**
     * Stores the root topic of the first returned board on the given section before emitting the
     * response.
     */
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        return client.getBoardsByIds(section.boardRemoteId).doOnNext { boardsResponse ->
            updateSectionRoot(section, boardsResponse)
        }
    }

    /**
     * A user without a uid gets an empty list with no request; otherwise a null community list
     * becomes empty as well.
     */
    fun fetchCommunities(): Observable<List<Magazine>> {
        val flipboardManager = FlipboardManager.instance
        val currentUser = flipboardManager.currentUser
        return if (currentUser.hasUid()) {
            flipboardManager.flapClient.client.getMemberCommunities(currentUser.uid)
                .subscribeOnIo()
                .map { communityListResult -> communitiesOrEmpty(communityListResult) }
        } else {
            Observable.just(emptyList<Magazine>())
        }
    }

    /**
     * Errors, including no valid item with the id, are reported to the server and then passed on.
     */
    fun fetchUserComms(userCommsId: String): Observable<UserCommsItem> {
        return client.getEduUsersById(userCommsId)
            .subscribeOnIo()
            .map { userCommsResponse -> findUserComms(userCommsId, userCommsResponse) }
            .doOnError { throwable -> logError(throwable) }
    }

    /**
     * The counts go into the feed path; topicCount 5 and magazineCount 3 give
     * "...magazineMoreFollow.limit=3:topicMoreFollow.limit=5". No scheduler is set.
     */
    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> =
        client.refreshFeedStream("auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount:topicMoreFollow.limit=$topicCount")

    /**
     * Gathers the social ids of the items and their cross-posts, mapping each id to its object,
     * and fetches all commentary in one request. Each returned entry is applied to its item before
     * the whole list is emitted. Items without a social id get nothing; two items with one
     * cross-post between them request up to three ids.
     */
    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item<FeedItem>>> {
        if (items.isEmpty()) {
            return Single.just(emptyList<CommentaryResult.Item<FeedItem>>())
        }

        val feedItemsBySocialId = ArrayMap<String, FeedItem>()
        val socialIds: MutableList<String> = ArrayList<String>()

        for (item in items) {
            val socialActivityId = item.socialActivityId
            if (socialActivityId != null) {
                // If an id appears twice, the map keeps the last object and the list holds the id
                // twice.
                feedItemsBySocialId.put(socialActivityId, item)
                socialIds.add(socialActivityId)
            }

            val crossPosts = item.crossPosts
            if (crossPosts != null) {
                for (crossPost in crossPosts) {
                    val crossPostSocialId = crossPost.socialActivityId
                    if (crossPostSocialId != null) {
                        feedItemsBySocialId.put(crossPostSocialId, crossPost)
                        socialIds.add(crossPostSocialId)
                    }
                }
            }
        }

        val observable = client.getCommentary(socialIds, true)
        // Empty results are filtered out, so toList emits an empty list when nothing comes back.
        return observable.subscribeOnIo()
            .filter { result -> hasCommentary(result) }
            .flatMap { result -> commentaryItems(result) }
            .doOnNext { item -> setCommentaryOnItem(feedItemsBySocialId, item) }
            .toList()
    }

    /**
     * The 10-second timeout comes before doOnError, so timeouts are reported; every error is still
     * passed on.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return client.lengthenUrl(url)
            .subscribeOnIo()
            .timeout(10L, TimeUnit.SECONDS)
            .doOnError { throwable -> reportLengthenTimeout(throwable) }
    }

    /**
     * Keeps only topic and magazine categories from the response.
     */
    fun searchSections(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return client.searchSectionsByCount(searchQuery, resultCount)
            .subscribeOnIo()
            .map { searchResultStream -> searchCategoriesFilter(searchResultStream) }
    }

    /**
     * Starting from just() on the computation scheduler keeps JSON serialisation off the caller's
     * thread, and the request itself subscribes on IO.
     */
    fun updateUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState)
            .subscribeOnComputation()
            .flatMap { state -> putUserState(this, state) }
    }

    /**
     * Parses the whole body into items, flattens the list into single items, keeps those with
     * category info and collects them into one list.
     */
    fun searchFullText(searchQuery: String): Single<List<SearchResultItem>> {
        return client.searchSectionsSimple(searchQuery)
            .subscribeOnIo()
            .map { responseBody -> parseSearchResults(responseBody) }
            .flatMap(IterableFlattener())
            .filter { resultItem -> hasCategoryInfo(resultItem) }
            .toList()
    }

    /**
     * A null count leaves the result size to the server; categories without items are dropped.
     */
    fun searchCategories(searchQuery: String): Observable<List<SearchResultCategory>> {
        return client.searchSectionsByCount(searchQuery, null)
            .subscribeOnIo()
            .map { searchResultStream -> categoriesWithItems(searchResultStream) }
    }

    /**
     * Emits each parsed response that has search items, one at a time rather than as a list.
     */
    fun searchByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return client.searchSectionsMedium(searchQuery, searchType)
            .subscribeOnIo()
            .map { responseBody -> parseSectionSearch(responseBody) }
            .flatMap(IterableFlattener())
            .filter { response -> hasSearchItems(response) }
    }

    /**
     * Emits the categories of the chosen type that contain items.
     */
    fun searchSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return client.searchSections(searchQuery, searchType)
            .subscribeOnIo()
            .map { searchResultStream -> nonEmptySearchCategories(searchResultStream) }
    }

    /**
     * invite adds the "inviteToContribute" flag. Errors open a dialog on the main thread and are
     * still passed to the subscriber, and the chain is bound to the activity's lifecycle.
     */
    fun shortenSectionLink(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String?, String?>> {
        val shortenSectionCall = client.shortenSection(
            sectionId,
            title,
            imageUrl,
            if (invite) "inviteToContribute" else null,
            rootTopicId
        )

        val observable = shortenSectionCall.subscribeOnIo()
            .map { shortenSectionResponse -> sectionLinkFrom(shortenSectionResponse) }

        return observable.observeOnMainThread()
            .doOnError { throwable -> showErrorDialog(activity, throwable) }
            .compose(activity.lifecycle().bindTransformer())
    }

    fun shortenUrl(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLResponse> {
        // The order matters: timeout comes before doOnError so timeouts are reported, and doOnNext
        // fills the bundle on the IO thread before the switch to the main thread.
        val observable = client.shortenUrl(url, itemId)
            .subscribeOnIo()
            .timeout(10L, TimeUnit.SECONDS)
            .doOnError { throwable -> reportTimeout(throwable) }
            .doOnNext { shortenURLResponse -> putReferenceLink(args, shortenURLResponse) }
        return observable.observeOnMainThread()
            .compose(activity.lifecycle().bindTransformer())
    }

    fun shortenUrlBothLinks(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLMultipleLinkResponse> {
        // Two independent requests are made, and either failing fails the zip. Both write into
        // args, so the bundle holds the link from whichever successful response is handled last.
        return Observable.zip(
            this.shortenUrl(activity, args, url, null),
            this.shortenUrl(activity, args, url, itemId)
        ) { result1, result2 -> zipShortLinks(result1, result2) }
    }

    /**
     * Likes or unlikes [contentItem]; the like state is reverted if the request fails.
     */
    fun likeItem(
        contentItem: FeedItem,
        section: Section,
        flipboardSocialId: String,
        shouldLike: Boolean,
        navFrom: String,
        isPromotedItem: Boolean,
        filter: UsageEvent.Filter?
    ): Observable<FlapObjectResult<Any>> {
        // The item is updated optimistically before the request; a server reply that is not
        // success with code 200 also reverts it, because reportLikeUsage throws.
        contentItem.setLiked(shouldLike)

        val observable = if (shouldLike) client.likeItem(flipboardSocialId) else client.unlikeItem(flipboardSocialId)

        return observable.subscribeOnIo()
            .doOnNext { flapResult ->
                reportLikeUsage(
                    shouldLike,
                    section,
                    contentItem,
                    isPromotedItem,
                    navFrom,
                    filter,
                    flapResult
                )
            }
            .doOnError { throwable -> revertLiked(contentItem, shouldLike, throwable) }
    }

    /**
     * Decodes the image to fit inside maxDimension on each side, then reserves an upload URL on
     * IO. The bitmap is rotated and compressed on the computation scheduler, then uploaded on IO.
     * The uploaded URL is emitted with the rotated bitmap, and a failure at any step fails the
     * whole chain.
     */
    fun loadAndUploadImage(context: Context, imageUri: Uri, maxDimension: Int): Observable<Pair<String, Bitmap>> {
        val reserved = ImageLoader.newRequestBuilder(context).fitCenter()!!.withItemImageUrl(imageUri.toString()).resizeToBitmap(maxDimension, maxDimension)
            .observeOnIo()
            .flatMap { bitmap -> uploadBitmap(this, bitmap) }
        val rotated = reserved.observeOnComputation()
            .map { urlAndBitmap -> rotateBitmapByExif(context, imageUri, this, urlAndBitmap) }
        return rotated.observeOnIo()
            .flatMap { uploadData -> uploadBitmapWithBytes(this, uploadData) }
    }

    fun fetchFileWithEtag(
        fileName: String,
        storedETag: String?,
        storedLastModified: String?
    ): Observable<retrofit2.Response<ResponseBody>> {
        // The conditional Call is created on the caller's thread, but it is executed on the IO
        // scheduler in the map step.
        val observable = Observable.just(
            client.getStaticFileConditional(fileName, storedETag, storedLastModified, null, null)
        )

        return observable.subscribeOnIo()
            .map { call -> executeCall(call) }
            .doOnNext { response -> checkFlipboardHeaders(response) }
    }

    fun uploadImageToServer(imageToUpload: ImageUpload): Observable<FlapObjectResult<String>> {
        // Starting from just() with subscribeOnIo makes file checks, bounds decoding and the
        // upload all run on the IO scheduler.
        return Observable.just(imageToUpload).subscribeOnIo().flatMap { image -> uploadImageFile(this, image) }
    }

    fun flagComment(
        section: Section,
        item: FeedItem,
        commentId: String,
        commentAuthorId: String,
        type: String
    ): Observable<FlipboardBaseResponse> {
        val feedItem = item.getSectionIdToReportWhenFlagged()
        // The item's own section id for reports is used when present; otherwise the id falls back
        // to the section's remoteId.
        val feedItemSectionId = feedItem ?: section.remoteId
        return client.flagItemWithDetails(
            item.socialActivityId,
            feedItemSectionId,
            item.sourceURL,
            type,
            commentId,
            commentAuthorId
        ).subscribeOnIo()
    }
}
