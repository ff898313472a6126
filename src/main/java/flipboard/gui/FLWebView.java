/*
 * Web view for articles that sets up JavaScript, dark mode, the user agent and account cookies
 * when built, then routes loads through the main thread with extra request headers. A URL whose
 * scheme is outside ALLOWED_SCHEMES goes to another app when one can open it. The rest load with
 * an app header, the locale and a referrer taken from the referrer item or the URL. Touch handling
 * records where a gesture began, so a move listener gets both finger and scroll distances. Window
 * visibility pauses or resumes the page, and NullPointerExceptions from the platform view during
 * loads and touches are logged instead of crashing.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import androidx.collection.ArrayMap;

import app.feed.item.ContentItem;

import app.feed.ArticleWebViewClient;
import app.feed.CrashReportingKt;
import app.feed.Logger;
import app.feed.ShareHelper;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import referrer.ReferrerUtils;

import app.R;

import app.util.AndroidUtilsKt;
import app.util.DimensionUtils;
import app.util.MathUtils;
import app.util.StringFormatter;

import app.webview.NestedScrollWebView;
import okhttp3.HttpUrl;

public class FLWebView extends NestedScrollWebView {
    /**
     * Schemes the view loads itself; for any other scheme, loadUrl first tries to hand the URL to
     * an app that can open it.
     */
    public static final List<String> ALLOWED_SCHEMES =
            MathUtils.listOf(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});
    public static final List<String> APP_SCHEMES = MathUtils.listOf(new String[]{"market", "android-app"});
    private static final Logger LOG = Logger.getLogger("FLWebView");
    private final FlipboardManager appServices = FlipboardManager.getInstance();
    /**
     * Optional; receives each onOverScrolled call after the base class handled it.
     */
    public OnOverScrollListener scrollListener;
    /**
     * When set, the Referer header is built from this item instead of from the URL.
     */
    public ContentItem referrer;
    private ArticleWebViewClient webViewClient;
    /**
     * Raw screen Y and scroll Y captured on ACTION_DOWN and reset to 0 on ACTION_UP.
     */
    private float touchStartY;
    private float touchStartScrollY;
    private OnTouchMoveListener touchMoveListener;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureWebView();
    }

    private void configureWebView() {
        setWebChromeClient(new FlipboardWebChromeClient());
        WebSettings settings = getSettings();
        // JavaScript is on only when the remote config enables it, while DOM storage is always on.
        if (FlipboardSettings.getConfig().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(ShareHelper.buildUserAgent(settings.getUserAgentString()));
        settings.setNeedInitialFocus(false);
        if (androidx.webkit.WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            boolean isInDarkTheme = AndroidUtilsKt.isInDarkTheme(getContext());
            // 2 forces dark rendering, 0 turns it off
            androidx.webkit.WebSettingsCompat.setForceDark(settings, isInDarkTheme ? 2 : 0);
        }

        // Either the remote config flag or the local preference is enough to let force dark apply
        // to every page.
        boolean allowDarkModeForAllPages =
                FlipboardSettings.getConfig().getAllowWebViewDarkModeForAllWebPages()
                        || FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_allow_web_view_force_dark_mode", false);
        if (!allowDarkModeForAllPages) {
            if (androidx.webkit.WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
                // only darken pages that provide their own dark theme
                androidx.webkit.WebSettingsCompat.setForceDarkStrategy(settings, 1);
            }
        }
        LOG.debug("init webview with user-agent: %s", settings.getUserAgentString());
        // Each account's cookies are written to the shared CookieManager under their domain and
        // flushed per account. On any failure, an error dialog is shown, the hosting activity
        // finishes and the download listener is not installed. That path needs the context to be a
        // FlipboardActivity.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
            for (Account account : appServices.getCurrentUser().accounts.values()) {
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        String cookieString = StringFormatter.format("", cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                    cookieManager.flush();
                }
            }
        } catch (Exception e) {
            Logger.main.errorThrowable(e);
            CrashReportingKt.recordException(e, "Error with init");
            DialogHelper.showError((FlipboardActivity) getContext(), getContext().getResources().getString(R.string.webViewErrorMessage));
            ((FlipboardActivity) getContext()).finish();
            return;
        }
        // Downloads are not handled in the page; the URL goes to whatever app handles ACTION_VIEW.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Off the main thread, it re-posts through the overridden loadDataWithBaseURL, which calls
     * back in here on the main thread. On the main thread, a NullPointerException from the base
     * call is logged and reported in an error dialog.
     */
    private void loadDataSafely(final String baseUrl, final String data, final String mimeType, final String encoding,
                                final String historyUrl, final boolean retry) {
        if (!appServices.isMainThread()) {
            appServices.runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
        } else {
            try {
                super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            } catch (NullPointerException e) {
                Logger.main.errorThrowable(e);
                CrashReportingKt.recordException(e, "Error with loadDataWithBaseURL");
                DialogHelper.showError((FlipboardActivity) getContext(), getContext().getResources().getString(R.string.webViewErrorMessage));
            }
        }
    }

    public ArticleWebViewClient getFlWebViewClient() {
        return webViewClient;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Every data load goes through loadDataSafely so that it runs on the main thread.
        loadDataSafely(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    @Override
    public void loadUrl(final String url) {
        // Use system to open non-web and non-flipboard links and return to our app
        Uri uri = Uri.parse(url);
        // If no installed app can resolve the intent, loading falls through to the web view.
        if (!ALLOWED_SCHEMES.contains(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (DimensionUtils.canResolveIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // Off the main thread the whole call is re-posted, so the scheme check above runs again
        // there.
        if (!appServices.isMainThread()) {
            appServices.runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        } else {
            Map<String, String> headers = new ArrayMap<>();

            // Identifies the app with its global id, device model and OS version.
            headers.put("X-Flipboard-App", StringFormatter.format("", FlipboardManager.getInstance().getGlobalId(),
                    FlipboardManager.getInstance().getDeviceModel(), FlipboardManager.getInstance().getOsVersion()));
            headers.put("Accept-Language", Locale.getDefault().toString());

            // only allow auto play videos for some domains
            HttpUrl httpUrl = HttpUrl.parse(url);
            // Autoplay is allowed only for hosts in the configured list. HttpUrl.parse returns
            // null for non-http(s) or malformed URLs, so those require a user gesture.
            getSettings().setMediaPlaybackRequiresUserGesture(httpUrl == null ||
                    !FlipboardSettings.getConfig().getDomainsToAllowAutoPlayInWebView()
                            .contains(httpUrl.host()));

            try {
                // Override the referrer with the url that this webView was put in context of
                headers.put("Referer", (null == referrer ? ReferrerUtils.fromUrl(url) : ReferrerUtils.fromItem(referrer)));
                super.loadUrl(url, headers);
            } catch (NullPointerException e) {
                LOG.errorThrowable(e);
                CrashReportingKt.recordException(e, "Error with loadUrl");
                DialogHelper.showError((FlipboardActivity) getContext(), getContext().getResources().getString(R.string.webViewErrorMessage));
            }
            // Focus is requested even when the load failed and the error dialog was shown.
            requestFocus();
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (scrollListener != null) {
            scrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Tracks only action index 0. On move, it reports finger travel and scroll change since
        // the down event. E.g. a start at raw Y 800 with scroll 0 and a move at 650 with scroll
        // 150 give yDiff -150 and scrollYDiff 150.
        if (ev.getActionIndex() == 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = ev.getRawY();
                    touchStartScrollY = getScrollY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMoveListener != null) {
                        if (touchStartY >= 0) {
                            touchMoveListener.onTouchMove(this, ev, ev.getRawY() - touchStartY, getScrollY() - touchStartScrollY);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchStartY = 0;
                    touchStartScrollY = 0;
                    break;
            }
        }
        // A NullPointerException from the base handler is logged, and the event is then reported
        // as consumed.
        try {
            return super.onTouchEvent(ev);
        } catch (NullPointerException e) {
            Logger.main.errorThrowable(e);
        }
        return true;
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // GONE pauses the page and VISIBLE resumes it; INVISIBLE leaves it as it is.
        if (visibility == GONE) {
            onPause();
            LOG.debug("visibility GONE, pausing FLWebView");
        } else if (visibility == VISIBLE) {
            onResume();
            LOG.debug("visibility VISIBILE, resuming FLWebView");
        }
    }

    /**
     * Use this instead of setWebViewClient so that getFlWebViewClient returns the client actually
     * installed.
     */
    public void setFlWebViewClient(ArticleWebViewClient client) {
        super.setWebViewClient(client);
        webViewClient = client;
    }

    public void setTouchListener(OnTouchMoveListener moveListener) {
        touchMoveListener = moveListener;
    }

    @Override
    public void stopLoading() {
        // Asserts that the call is on the UI thread before stopping the load.
        ShareHelper.assertUiThread("FLWebView:stopLoading");
        super.stopLoading();
    }

    public interface OnOverScrollListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public interface OnTouchMoveListener {
        void onTouchMove(FLWebView view, MotionEvent event, float yDiff, float scrollYDiff);
    }

}
