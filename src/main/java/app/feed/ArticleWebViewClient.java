/*
 * Drives an article WebView. It serves some requests from local caches and routes links that leave
 * the web (intent, app, mail, in-app and video links) to activities or handlers. It shows alerts
 * for main-page load errors and measures how long a page stays visible. Page-start and page-finish
 * callbacks feed a PageEventListener given through setListener, while markPaused and markResumed
 * shift the open visible span so paused time is not counted. A pageTrackingEnabled flag starts set
 * and is cleared for good once a finished page is not a deep-link or redirect page; it gates
 * onUrlHandled and the navigation-complete report.
 */
package app.feed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.DimensionUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.DialogHelper;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardSettings;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import app.R;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

import json.JsonMapper;
import kj.ImageLoader;

public class ArticleWebViewClient extends WebViewClient {

    /**
     * Callbacks raised by this client; each one is made only when a listener has been set.
     */
    public interface PageEventListener {
        void onVisibilityChanged(boolean isAtTop);

        void onNavigationComplete();

        /**
         * Report duration of time when this view is "visible".
         *
         * @param durationMs Duration in ms
         */
        void onVisibleDurationReported(long durationMs);

        /**
         * isDomainMainUrl is true whenever isOriginalUrlForeign is false: when the original URL or
         * the item is null, or when the original URL equals the item's source or AMP URL.
         */
        void onPageLoadStarted(String url, boolean isDomainMainUrl);

        /** The reader script has run; tells whether the page gave a reader document. */
        default void onPrepare(boolean hasReaderDocument) {
            // By default a page with a reader document is reported as being at the top, and a page
            // without one as not.
            onVisibilityChanged(hasReaderDocument);
        }
    }

    public static final Logger LOG = Logger.create("FLWebViewClient");

    /**
     * Matched with find(), so a URL that merely contains a youtube.com watch link, or a vimeo.com
     * path ending in digits, is sent to the video player; the unescaped dots match any character.
     */
    private static final Pattern VIDEO_URL_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");

    protected Context context;

    private final FeedItem item;
    private boolean pageTrackingEnabled = true;

    private String baseUrl;
    private PageEventListener listener;
    private boolean showErrors;

    /**
     * Epoch millis at which the current visible span began, or -1 while no span is open; a span
     * opens when a foreign page fully loads and closes at the next fully loaded page.
     */
    private long visibleStartTime = -1;
    private long totalVisibleTime = 0;
    /**
     * -1 while not paused; otherwise the time markPaused was last called.
     */
    private long pauseStartTime = -1;
    private final boolean debugEnabled;
    private final boolean allowPreloadedContent;
    private final boolean allowSharingImages;

    public ArticleWebViewClient(Context c, String baseUrl, FeedItem feedItem) {
        this(c, baseUrl, feedItem, true);
    }

    private ArticleWebViewClient(Context c, String baseUrl, FeedItem feedItem, boolean showErrors) {
        // Dereferences the current user's uid, so a current user must exist when the client is
        // built; debug users get crash-log breadcrumbs and never have requests served from cache.
        debugEnabled = FlipboardSettings.getConfig().getDebugUsers().contains(FlipboardManager.getInstance().getCurrentUser().uid);
        context = c;
        this.showErrors = showErrors;
        this.baseUrl = baseUrl;
        this.item = feedItem;
        // The config flags are read once here, so later config changes do not affect an existing
        // client.
        allowPreloadedContent = FlipboardSettings.getConfig().getAllowUsingPreloadedArticleContent();
        allowSharingImages = FlipboardSettings.getConfig().getAllowSharingImageData();
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", JsonMapper.toJson(feedItem)));
        }
    }

    private static String charsetName(MediaType mt) {
        if (mt != null) {
            Charset cs = mt.charset();
            if (cs != null) {
                return cs.name();
            }
        }
        return null;
    }

    /**
     * Builds "type/subtype" without parameters, so "text/html; charset=utf-8" gives "text/html";
     * if the subtype is null, only the bare type is returned.
     */
    private static String contentType(MediaType mt) {
        if (mt != null) {
            String type = mt.type(), subtype = mt.subtype();
            if (type != null && subtype != null) {
                return type + "/" + subtype;
            } else {
                return type;
            }
        }
        return null;
    }

    /**
     * Tag for handled links: the URL's non-empty "from" query parameter, otherwise
     * "articleDetailView".
     */
    private static String getFromSource(Uri url) {
        if (url != null) {
            String fromParam = url.getQueryParameter("from");
            if (!TextUtils.isEmpty(fromParam)) {
                return fromParam;
            }
        }
        return "articleDetailView";
    }

    /**
     * A null original URL or a null item counts as not foreign, so both the page-start flag and
     * the navigation-complete check treat that case as the item's own page.
     */
    private boolean isOriginalUrlForeign(WebView view) {
        String originalUrl = view.getOriginalUrl();
        return originalUrl != null
                && item != null
                && !originalUrl.equals(item.getSourceURL())
                && !originalUrl.equals(item.getSourceAMPURL());
    }

    /**
     * Checks only the end of the encoded path, case-sensitively: "/a/photo.png?w=2" matches
     * because the query is not part of the path, but "/a/photo.JPG" does not.
     */
    private static boolean isImageUrl(HttpUrl url) {
        String path = url.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }

    /**
     * Images go through the image loader and everything else through the HTTP cache lookup; either
     * source may yield nothing. A response is built only for a non-empty body with a known content
     * type. Each hit bumps the shared counters and byte totals in FeedItemValidator, and null
     * means the WebView loads the resource itself.
     */
    private WebResourceResponse loadCachedResponse(HttpUrl u) {
        byte[] body = null;
        MediaType mt = null;
        boolean isImage = isImageUrl(u);
        if (isImage) {
            Pair<byte[], MediaType> p = ImageLoader.newRequestBuilder(context).load(u.toString()).fetchAsPair();
            if (p != null) {
                body = p.first;
                mt = p.second;
            }
        } else {
            Pair<byte[], MediaType> p = HttpCacheUtil.getCachedBytes(u.toString());
            if (p != null) {
                body = p.first;
                mt = p.second;
            }
        }
        String contentType = contentType(mt);
        String charset = charsetName(mt);
        if (body != null && contentType != null && body.length > 0) {
            boolean isImageContent = contentType.startsWith("image");
            // The counters are picked by the served content type, not by the URL, so a ".png" URL
            // that returns text/html is counted as a preload.
            AtomicInteger prefetchCount = isImageContent ? FeedItemValidator.shareImageCount : FeedItemValidator.preloadCount;
            AtomicLong prefetchByteSize = isImageContent ? FeedItemValidator.shareImageBytes : FeedItemValidator.preloadBytes;
            prefetchCount.incrementAndGet();
            prefetchByteSize.addAndGet(body.length);
            return new WebResourceResponse(contentType, charset, new ByteArrayInputStream(body));
        }
        return null;
    }

    public long getTotalVisibleTime() {
        return totalVisibleTime;
    }

    /**
     * Pairs with markResumed; calling it twice without resuming restarts the pause from the later
     * time.
     */
    public void markPaused() {
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Moves the open span's start forward by the paused time, so the duration measured later
     * excludes it: a span started at 1000 and paused from 5000 to 8000 gets a new start of 4000.
     * This does nothing unless markPaused ran first.
     */
    public void markResumed() {
        if (pauseStartTime >= 0) {
            long pausedDuration = System.currentTimeMillis() - pauseStartTime;
            LOG.debug("Site was paused for: %s ms", pausedDuration);
            if (visibleStartTime > -1) {
                visibleStartTime += pausedDuration;
            }
            pauseStartTime = -1;
        }
    }

    /**
     * The sign-out path logs out and casts the context to FlipboardActivity; every other path goes
     * to FlipboardUrlHandler, tagged by getFromSource. The view is not used here.
     */
    protected boolean handleFlipboardUrl(String path, Uri url, WebView view) {
        final boolean handled;

        if ("request-app-sign-out".equals(path)) {
            FlipboardManager.getInstance().logout((FlipboardActivity) context);
            handled = true;
        } else {
            handled = FlipboardUrlHandler.handleUrl(context, url, getFromSource(url), null);
        }

        return handled;
    }

    public void setListener(PageEventListener listener) {
        this.listener = listener;
    }

    /**
     * Hook that runs after a link has been handed to another app while pageTrackingEnabled is
     * still set; subclasses override it.
     */
    public void onUrlHandled() {
        // called after the user was sent to another app; empty by default
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        FlipboardManager.getInstance().getWebHelper().trackUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Closes the span only when progress is 100 and an item exists; a finish at lower progress
        // leaves the span open for a later finish.
        if (visibleStartTime > -1 && item != null) {
            // Only report final load - if webview finishes any internal urls, ignore them.
            if (view.getProgress() == 100) {
                long duration = System.currentTimeMillis() - visibleStartTime;
                totalVisibleTime += duration;
                if (listener != null) {
                    listener.onVisibleDurationReported(duration);
                }
                visibleStartTime = -1;
            }
        }

        // This runs before the flag is updated below, so the first finished page never counts as a
        // navigation. After that, each fully loaded page away from the item's own URLs reports
        // completion and opens a new visible span.
        if (!pageTrackingEnabled && isOriginalUrlForeign(view) && view.getProgress() == 100) {
            if (listener != null) {
                listener.onNavigationComplete();
            }
            visibleStartTime = System.currentTimeMillis();
        }

        // stays set only while every finished page is an Adjust deep-link or redirect page
        HttpUrl loadedUrl = HttpUrl.parse(url);
        // The &= makes the flag one-way: a single finished page on another host, or without those
        // query words, clears it, and nothing sets it again.
        pageTrackingEnabled &= (loadedUrl != null && "adjust.com".equals(loadedUrl.host()) && (loadedUrl.query().contains("deep_link") || loadedUrl.query().contains("redirect")));

        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getWebHelper().trackUrl(url);
        if (listener != null) {
            listener.onPageLoadStarted(url, !isOriginalUrlForeign(view));
        }
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    /**
     * Only the newer WebResourceError overload is overridden, so older API levels do not get this
     * alert handling.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        String failedUrl = request.getUrl().toString();

        LOG.debug("Error code: %d - %s - %s", errorCode, description, failedUrl);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", Integer.valueOf(errorCode), description));
        }
        // Only an error for the URL currently shown, not for a subresource, blanks the page and
        // shows an alert, choosing the offline message when there is no connection; the context
        // must be a FlipboardActivity.
        if (showErrors && failedUrl.equals(view.getUrl())) {
            view.loadUrl("about:blank");
            if (!FlipboardManager.getInstance().getWebHelper().isConnected()) {
                DialogHelper.showAlert((FlipboardActivity) context, context.getResources().getString(R.string.page_load_error_offline));
            } else {
                DialogHelper.showAlert((FlipboardActivity) context, context.getResources().getString(R.string.page_load_error));
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedHttpError: %s", errorResponse.getReasonPhrase()));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The super call keeps the platform default, which cancels the load; debug users also get
        // a breadcrumb.
        super.onReceivedSslError(view, handler, error);
        if (debugEnabled) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedSslError: %s", error.toString()));
        }
    }

    /**
     * The cache is tried when offline, when preloaded content is allowed, or when image sharing is
     * allowed and the path looks like an image. On a miss, or for debug users, this falls back to
     * the string overload, which by default returns null and lets the WebView fetch the resource.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String resourceUrl = request.getUrl().toString();
        HttpUrl u = null;
        // parse returns null for non-http(s) URLs such as data: ones, and those then skip the
        // cache.
        try {
            u = HttpUrl.parse(resourceUrl);
        } catch (Throwable t) {
            CrashReportingKt.recordException(t, null);
        }
        boolean isOffline = !FlipboardManager.getInstance().getWebHelper().isOnline();
        boolean isGetsensorContent = allowSharingImages && u != null && isImageUrl(u);
        boolean shouldIntercept = isOffline || allowPreloadedContent || isGetsensorContent;
        WebResourceResponse response = null;
        if (!debugEnabled && shouldIntercept && u != null) {
            // Any failure during the cache lookup is recorded and leaves the response null, so the
            // request is handled by the fallback below.
            try {
                response = loadCachedResponse(u);
            } catch (Throwable t) {
                CrashReportingKt.recordException(t, null);
            }
        }
        if (response == null) {
            response = super.shouldInterceptRequest(view, resourceUrl);
        }

        return response;
    }

    /**
     * Returns true to stop the WebView from loading the URL itself. The order is: file URLs are
     * blocked, then schemes outside ALLOWED_SCHEMES are dispatched, and only allowed schemes reach
     * the prefix, mail, in-app, video and installed-app checks. Returning false lets the WebView
     * navigate.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file://")) {
            return true;
        }

        final Uri uri = Uri.parse(url);
        final String urlScheme = uri.getScheme();
        // Cleared when the link stays in the WebView as a fallback or has an unknown scheme;
        // otherwise onUrlHandled runs below while pageTrackingEnabled is set.
        boolean isFinalUrl = true;
        if (!FLWebView.ALLOWED_SCHEMES.contains(urlScheme)) {
            if ("intent".equals(urlScheme)) {
                try {
                    // Adding BROWSABLE and clearing the component and selector means the intent
                    // can only reach activities that accept browsable links, never a specific
                    // component named inside the URL.
                    Intent fallbackIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    fallbackIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    fallbackIntent.setComponent(null);
                    fallbackIntent.setSelector(null);
                    // Check that the intent can be handled by some activity before launching it,
                    // otherwise fall back to the "browser_fallback_url" extra if there is one.
                    if (DimensionUtils.canResolveIntent(context, fallbackIntent)) {
                        context.startActivity(fallbackIntent);
                    } else {
                        String fallbackUrl = fallbackIntent.getStringExtra("browser_fallback_url");
                        String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
                        if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                            isFinalUrl = false;
                            view.loadUrl(fallbackUrl);
                        }
                    }
                } catch (URISyntaxException e) {
                    Logger.MAIN.errorThrowable(e);
                    // Something went wrong parsing "url", show an error message
                    DialogHelper.showAlert((FlipboardActivity) context, context.getString(R.string.open_link_error));
                }
            } else if (FLWebView.APP_SCHEMES.contains(urlScheme)) {
                DimensionUtils.openUri(context, uri);
            } else {
                // Unknown scheme: don't redirect.
                isFinalUrl = false;
            }
            if (isFinalUrl && pageTrackingEnabled) {
                // notify that the user stepped into another app
                onUrlHandled();
            }
            return true;
        }

        if (url.startsWith("flipboard:")) {
            // substring(10) drops the ten-character prefix checked above and passes the rest as
            // the path, such as "request-app-sign-out".
            handleFlipboardUrl(url.substring(10), uri, view);
            return true;
        }

        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/html");
            intent.setData(Uri.parse(url));

            // Returns true whether or not a mail app exists, so the WebView never tries to load a
            // mailto link; the alert appears only when showErrors is set.
            if (DimensionUtils.canResolveIntent(context, intent)) {
                context.startActivity(intent);
            } else if (showErrors) {
                DialogHelper.showAlert((FlipboardActivity) context, context.getString(R.string.no_email_app_error));
            }
            return true;
        }

        if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
            return true;
        }
        if (VIDEO_URL_PATTERN.matcher(url).find()) {
            // With no item, the video opens without section and item ids.
            String sourceId = item != null ? item.getSectionID() : null;
            String itemId = item != null ? item.getIdString() : null;
            ItemNavigator.startVideo(context, sourceId, null, itemId, null, url, "detail", false, false, null, null);
            return true;
        }
        // Looks for an installed app that can take this web URL, filtered by the configured intent
        // filter and blacklist; if launching throws, control falls through and the WebView loads
        // the URL.
        final Intent appIntent = DimensionUtils.findIntentForUrl(context,
                url,
                FlipboardManager.getInstance().getResources().getString(R.string.app_intent_filter), FlipboardSettings.getConfig().getWebViewAppIntentBlacklist());
        if (appIntent != null) {
            try {
                context.startActivity(appIntent);
                if (pageTrackingEnabled) {
                    onUrlHandled();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
