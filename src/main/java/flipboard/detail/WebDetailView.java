/*
 * Drives an FLWebView that shows a feed item's web page inside a detail activity. The constructor
 * configures settings and clients, then loads the item URL. Client callbacks keep currentUrl and
 * progress current, forward progress and errors to the listener, and inject the reader scripts
 * once a page finishes. While the view is attached, clearCacheRunnable compares progress at
 * intervals and, when loading advances too slowly, clears the cache and reloads once; a page
 * finish or error cancels it. showReaderView presents the parsed ReaderDocument in a bottom sheet
 * whose link events load back into this web view.
 */
package flipboard.detail;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.feed.ArticleWebViewClient;
import app.feed.Logger;
import app.feed.ReaderEduHelper;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipboardWebChromeClient;
import flipboard.gui.ReaderBottomSheetDialog;
import flipboard.gui.ReaderWebViewClient;
import flipboard.gui.UrlHolder;
import flipboard.model.FeedItem;
import flipboard.model.ReaderDocument;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;

import app.feed.item.ContentItem;
import app.feed.item.UrlItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import json.JsonMapper;

import okio.Okio;

import com.google.gson.JsonParseException;

import rx.ResultSubscriber;
import rx.ViewDetachTransformer;

public class WebDetailView {
    private DetailActivity activity;
    private long lastBackPressTime;
    /**
     * Set on the first injection, so the reader scripts run at most once per instance even when
     * later pages finish.
     */
    private boolean readerScriptInjected = false;
    private String readabilityScript;
    private String readerHtml;
    private ReaderDocument readerDocument;
    private ReaderBottomSheetDialog readerFragment;
    private final FeedItem feedItem;
    private boolean readerEnabled = ReaderEduHelper.isReaderEnabled();
    private final boolean webViewCacheEnabled = FlipboardSettings.getConfig().getEnableWebViewReloadCache();
    /**
     * Latest load progress from the chrome client, with 100 stored as 0; errors also reset it to
     * 0.
     */
    private int progress;
    private String currentUrl;
    private WebViewListener listener;
    /**
     * Progress seen at the previous cache check; the next check measures the advance from this
     * value.
     */
    private int cacheCheckProgress = 0;
    private Handler handler = new Handler();
    private boolean cacheCleared = false;
    private Runnable clearCacheRunnable = new Runnable() {
        @Override
        public void run() {
            // A check ends without rescheduling when the reset has already happened, the feature
            // is off, or progress has not advanced since the last check. That last case includes a
            // finished load, which is stored as 0.
            int progressDiff = WebDetailView.this.progress - WebDetailView.this.cacheCheckProgress;
            if (WebDetailView.this.cacheCleared || !WebDetailView.this.webViewCacheEnabled || progressDiff <= 0) {
                return;
            }
            int progressLimit = FlipboardSettings.getConfig().getWebViewClearCacheProgressLimit();
            // An advance at or under the configured limit counts as too slow. With a limit of 10,
            // moving from 0 to 8 clears the cache, blanks the page and reloads currentUrl, and
            // cacheCleared stops any repeat. Moving from 0 to 40 instead records 40 and schedules
            // another check after the configured timeout.
            if (progressDiff <= progressLimit) {
                WebDetailView.this.webView.clearCache(true);
                WebDetailView.this.webView.loadUrl("about:blank");
                WebDetailView.this.webView.loadUrl(WebDetailView.this.currentUrl);
                WebDetailView.this.cacheCleared = true;
                Bundle params = new Bundle();
                params.putString("url", WebDetailView.this.currentUrl);
                FlipboardManager.getInstance().getAnalytics().logEvent("web_detail_view_reset", params);
                return;
            }

            WebDetailView.this.cacheCheckProgress = WebDetailView.this.progress;
            WebDetailView.this.handler.postDelayed(WebDetailView.this.clearCacheRunnable, FlipboardSettings.getConfig().getWebViewClearCacheTimeout());
        }
    };
    private final FLWebView webView;
    private View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // The first cache check runs one timeout after attach. Detaching cancels any pending
            // check and stops the load.
            if (WebDetailView.this.webViewCacheEnabled) {
                WebDetailView.this.handler.postDelayed(WebDetailView.this.clearCacheRunnable, FlipboardSettings.getConfig().getWebViewClearCacheTimeout());
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (WebDetailView.this.webViewCacheEnabled) {
                WebDetailView.this.handler.removeCallbacks(WebDetailView.this.clearCacheRunnable);
            }
            if (WebDetailView.this.webView != null) {
                WebDetailView.this.webView.stopLoading();
            }
        }
    };
    private static final Logger log = Logger.getLogger("webdetailview");
    private ArticleWebViewClient.PageEventListener callback;

    /** The progress bar's view of a load: started (also after an error, to reset) and progress. */
    public interface ProgressListener extends WebViewListener {
        void onLoadStarted();

        void onProgressChanged(int progress);

        @Override
        default void onError() {
            onLoadStarted();
        }

        @Override
        default void onProgress(int i) {
            onProgressChanged(i);
        }
    }

    /**
     * Receives load errors and raw progress values (0 to 100) from the web view clients; there is
     * one listener at a time, set by setProgressListener.
     */
    public interface WebViewListener {
        void onError();

        void onProgress(int i);
    }

    final FlipboardManager appSession = FlipboardManager.getInstance();

    public WebDetailView(DetailActivity activity, FLWebView webView, FeedItem feedItem, ArticleWebViewClient.PageEventListener callback) {
        this.webView = webView;
        this.feedItem = feedItem;
        this.activity = activity;
        this.callback = callback;
        String itemUrl = feedItem.getWebUrl();
        // Status items and items without a web URL get no scripts, no web view setup and no load.
        if (!feedItem.isStatus() && itemUrl != null) {
            loadScripts(activity.getAssets());
            setUpWebView();
            loadUrl(itemUrl);
        }
    }

    /**
     * Sets up the web view with no feed item and no initial load. Because feedItem is null, reader
     * injection never runs, and callers load pages through loadUrl.
     */
    public WebDetailView(DetailActivity activity, FLWebView webView, ArticleWebViewClient.PageEventListener callback) {
        this.webView = webView;
        this.feedItem = null;
        this.activity = activity;
        this.callback = callback;
        loadScripts(activity.getAssets());
        setUpWebView();
    }

    /**
     * Error handler for the reader bridge stream in showReaderView; it dismisses the sheet.
     */
    private void dismissOnError(Throwable error) {
        this.readerFragment.dismiss();
    }

    private void setUpWebView() {
        final String sectionRemoteId;
        if (this.activity.getSection() != null) {
            sectionRemoteId = this.activity.getSection().getRemoteId();
        } else {
            sectionRemoteId = null;
        }
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        this.webView.setScrollBarStyle(0);
        // Both clients get the section's remote id, or null when the activity has no section.
        this.webView.setWebChromeClient(new FlipboardWebChromeClient(sectionRemoteId, this.feedItem) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The listener gets the raw value, while the stored progress treats 100 as 0, so a
                // finished page never looks like slow progress to the cache check.
                WebDetailView.this.progress = newProgress == 100 ? 0 : newProgress;
                if (WebDetailView.this.listener != null) {
                    WebDetailView.this.listener.onProgress(newProgress);
                }
            }
        });
        ArticleWebViewClient client = new ArticleWebViewClient(this.activity, sectionRemoteId, this.feedItem) {
            @Override
            public void onUrlHandled() {
                // When the client handles a URL itself, the detail activity is closed.
                WebDetailView.this.activity.finish();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                ArticleWebViewClient.LOG.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ArticleWebViewClient.LOG.debug("page finished %s", url);
                // Records the URL the page actually finished on, which is the one a cache reset
                // reloads.
                WebDetailView.this.currentUrl = url;
                super.onPageFinished(view, url);
                // A finished load makes the pending reset unnecessary, and the finished page is
                // where the reader scripts are evaluated.
                WebDetailView.this.cancelCacheReset();
                WebDetailView.this.injectReadability(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ArticleWebViewClient.LOG.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ArticleWebViewClient.LOG.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load cancels the pending reset, zeroes progress and tells the listener;
                // for a ProgressListener this becomes onLoadStarted.
                WebDetailView.this.cancelCacheReset();
                WebDetailView.this.progress = 0;
                if (WebDetailView.this.listener != null) {
                    WebDetailView.this.listener.onError();
                }
            }
        };
        if (this.callback != null) {
            client.setListener(this.callback);
        }
        this.webView.setFlWebViewClient(client);
        // The web view's referrer is set only when the item converts to a UrlItem.
        if (this.feedItem != null) {
            ContentItem<FeedItem> item = ValidItemConverterKt.toValidItem(this.feedItem, false);
            if (item instanceof UrlItem) {
                this.webView.referrer = (UrlItem) item;
            }
        }
        this.webView.addOnAttachStateChangeListener(this.attachStateListener);
    }

    /**
     * Reads the three reader assets as UTF-8. Readability.js and reader-extract.js are joined with
     * a newline so they run as one script. The fields are assigned only after all three reads, so
     * on an IOException both stay unset and only a debug line is logged.
     */
    private void loadScripts(AssetManager assetManager) {
        try {
            InputStream readabilityStream = assetManager.open("Readability.js");
            InputStream readerExtractStream = assetManager.open("reader-extract.js");
            InputStream readerHtmlStream = assetManager.open("reader.html");
            String readabilityString = Okio.buffer(Okio.source(readabilityStream)).readByteString().string(StandardCharsets.UTF_8);
            String readerExtractString = Okio.buffer(Okio.source(readerExtractStream)).readByteString().string(StandardCharsets.UTF_8);
            String readerHtmlString = Okio.buffer(Okio.source(readerHtmlStream)).readByteString().string(StandardCharsets.UTF_8);
            this.readabilityScript = readabilityString + "\n" + readerExtractString;
            this.readerHtml = readerHtmlString;
        } catch (IOException iOException) {
            log.debug("Can't open readability related files");
        }
    }

    private void injectReadability(WebView view) {
        // Skips when there is no view or feed item, reader mode is off, or the scripts have
        // already run.
        if (view == null || this.feedItem == null || !this.readerEnabled || this.readerScriptInjected) {
            return;
        }
        this.readerScriptInjected = true;
        view.evaluateJavascript(this.readabilityScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    // The script's result string is parsed into readerDocument, and the callback
                    // is told whether it holds a usable document. A parse failure leaves
                    // readerDocument unchanged and is only logged.
                    WebDetailView.this.readerDocument = JsonMapper.fromJson(s, ReaderDocument.class);
                    if (WebDetailView.this.callback != null) {
                        WebDetailView.this.callback.onPrepare(WebDetailView.this.hasReaderDocument());
                    }
                } catch (JsonParseException finylParsingException) {
                    WebDetailView.log.debug("Error parsing the reader json to ReaderDocument class");
                }
            }
        });
    }

    /**
     * True only when the document, its payload and the payload's document are all non-null.
     */
    private boolean hasReaderDocument() {
        return (this.readerDocument == null || this.readerDocument.getPayload() == null || this.readerDocument.getPayload().getDocument() == null) ? false : true;
    }

    /**
     * A link chosen in the reader sheet closes the sheet and opens in the main web view.
     */
    private void loadReaderUrl(final UrlHolder urlHolder) {
        this.readerFragment.dismiss();
        loadUrl(urlHolder.getUrl());
    }

    public void showReaderView() {
        boolean commentary = this.activity.launchedByFlipboard;
        String cmsData = this.activity.navFrom;
        // The sheet is created and shown only when the item has an id and the activity has a
        // section; otherwise readerFragment keeps its previous value.
        if (this.feedItem.getId() != null && this.activity.section != null) {
            this.readerFragment = ReaderBottomSheetDialog.newInstance(this.readerDocument, this.readerHtml, this.feedItem.getId(), this.activity.section.getRemoteId(), commentary, cmsData);
            this.readerFragment.show(this.activity.getSupportFragmentManager(), "reader_view_fragment");
        }
        // Each URL event from the reader bridge closes the sheet and loads that URL here, and an
        // error on the stream dismisses the sheet. The subscription is bound to readerFragment
        // through ViewDetachTransformer.
        ReaderWebViewClient.Companion.getBridgeEvents()
                .doOnNext(urlHolder -> loadReaderUrl(urlHolder))
                .doOnError(throwable -> dismissOnError(throwable))
                .compose(ViewDetachTransformer.bindTo(this.readerFragment))
                .subscribe(new ResultSubscriber<>());
    }

    public void loadUrl(String url) {
        log.debug("load url in webdetailView %s", url);
        // Stored before loading, so a cache reset that happens before the page finishes reloads
        // this URL.
        this.currentUrl = url;
        this.webView.loadUrl(url);
    }

    public boolean goBack() {
        long timeNow = SystemClock.uptimeMillis();
        // Debounces back presses: it refuses while a touch is moving or within 400 ms of the last
        // press that passed this check. Presses at 1000 and 1300 ms make the second return false.
        // The timestamp updates even when the web view then has no history to go back to.
        if (this.appSession.isTouchMoving() || timeNow - this.lastBackPressTime < 400) {
            return false;
        }
        this.lastBackPressTime = timeNow;
        if (this.webView == null || !this.webView.canGoBack()) {
            return false;
        }
        this.webView.goBack();
        return true;
    }

    void cancelCacheReset() {
        // Removal of the pending check goes through appSession.runOnMainThreadNow and does nothing
        // when the cache-reset feature is off.
        this.appSession.runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                if (!WebDetailView.this.webViewCacheEnabled) {
                    return;
                }
                WebDetailView.this.handler.removeCallbacks(WebDetailView.this.clearCacheRunnable);
            }
        });
    }

    /**
     * Replaces any earlier listener; null is allowed because every use checks for it.
     */
    public void setProgressListener(WebViewListener listener) {
        this.listener = listener;
    }

    /**
     * The last URL passed to loadUrl or reported by onPageFinished, and null before either.
     */
    public String getUrl() {
        return this.currentUrl;
    }

    public String getCurrentUrl() {
        return getUrl();
    }

    /** Goes back in the web view's history; false when it could not (see goBack). */
    public boolean goBackIfPossible() {
        return goBack();
    }

    /** Opens the reader view of the page. */
    public void toggleReaderMode() {
        showReaderView();
    }

    /**
     * Returns null only when the web view is null.
     */
    public ArticleWebViewClient getWebViewClient() {
        if (this.webView != null) {
            return this.webView.getFlWebViewClient();
        }
        return null;
    }

    public FLWebView getWebView() {
        return this.webView;
    }
}
