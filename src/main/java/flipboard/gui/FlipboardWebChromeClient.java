/*
 * Controls how pages in a WebView may open windows and show JavaScript dialogs. Alerts, confirms
 * and prompts from pages whose host ends in flipboard.com get the default handling; others are
 * cancelled and reported as a blocked usage event with the query string removed. New-window
 * requests go through handleUrl, which a remote config flag switches between handling inside the
 * app and handing the URL to an external activity. A fallback video poster, Crashlytics logging of
 * console errors for listed debug users, and immediate closing of custom views complete it.
 */
package flipboard.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

import app.experiments.RemoteConfigFlags;
import app.util.DimensionUtils;

import app.R;

public class FlipboardWebChromeClient extends WebChromeClient {

    private String sourceUrl;
    private FeedItem feedItem;

    public FlipboardWebChromeClient() {
        this(null, null);
    }

    protected FlipboardWebChromeClient(String sourceUrl, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.sourceUrl = sourceUrl;
    }

    private static boolean isFlipboardHost(String urlString) {
        if (urlString != null) {
            // A null URL or one without a host is treated as not a flipboard.com page.
            String host = Uri.parse(urlString).getHost();
            if (host != null) {
                if (host.endsWith("flipboard.com")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void submitBlockedUrlEvent(String url, String type) {
        // Everything from the first question mark on is dropped, so a/b?x=1 is logged as a/b.
        String strippedUrl = url != null ? url.split("\\?")[0] : null;
        UsageEvent eventBlock = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        eventBlock.set(UsageEvent.CommonEventData.url, strippedUrl);
        eventBlock.set(UsageEvent.CommonEventData.display_style, type);
        eventBlock.submit();
    }

    private void handleUrl(String url, Context context, WebView webView) {
        // With the flag on, mailto links go to an email app when one resolves, else an error is
        // shown; other URLs go to FlipboardUrlHandler and are loaded in the original WebView when
        // it does not handle them.
        if(RemoteConfigFlags.shouldOpenPopupInOriginalWebView()) {
            if(url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse(url));
                if(DimensionUtils.isIntentResolvable(context, i)) {
                    context.startActivity(i);
                } else {
                    // The cast requires the WebView's context to be a FlipboardActivity.
                    DialogHelper.showError((FlipboardActivity)context, context.getString(R.string.no_email_app));
                }
            } else {
                if(!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "articleDetailView", null)) {
                    webView.loadUrl(url);
                }
            }
        } else {
            // With the flag off every URL, mailto included, is offered to the system as
            // ACTION_VIEW.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No installed app handles this URL, so the request is ignored.
            }
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap bm = super.getDefaultVideoPoster();
        // Falls back to a bundled bitmap when the platform supplies none.
        if (bm == null) {
            return BitmapFactory.decodeResource(FlipboardManager.getInstance().getResources(), R.drawable.default_video_poster);
        } else {
            return bm;
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Only error-level messages, and only for users whose uid is in the configured debug
            // list, are logged; every message still reaches super.
            if (FlipboardSettings.getConfig().getDebugUsers().contains(FlipboardManager.getInstance().getCurrentUser().uid)) {
                FirebaseCrashlytics.getInstance().log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        boolean result = false;
        // The hit test result describes what the user last touched; its extra holds the URL when a
        // link was tapped.
        final android.webkit.WebView.HitTestResult hitTestResult = view.getHitTestResult();
        if (hitTestResult != null) {
            String url = hitTestResult.getExtra();
            result = true;
            // With a URL the link is handled directly and resultMsg is never sent, so no window
            // opens, while true still reports the request as handled.
            if(url != null) {
                handleUrl(url, view.getContext(), view);
            } else {
                // Without a URL a throwaway WebView is handed back as the new window; its first
                // navigation is caught, passed to handleUrl with the original view, and the
                // throwaway is destroyed.
                WebView webView = new WebView(view.getContext());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        handleUrl(url, view.getContext(), view);
                        webView.destroy();
                        return true;
                    }
                });

                android.webkit.WebView.WebViewTransport transport = (android.webkit.WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webView);
                resultMsg.sendToTarget();
            }
        }
        // Stays false when there is no hit test result, which refuses the new window.
        return result;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsAlert(view, url, message, result);
        }

        // Cancelling answers the page's call and true tells the WebView no dialog is needed;
        // confirm and prompt below follow the same pattern.
        submitBlockedUrlEvent(url, "alert");
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsConfirm(view, url, message, result);
        }

        submitBlockedUrlEvent(url, "confirm");
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isFlipboardHost(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        submitBlockedUrlEvent(url, "prompt");
        result.cancel();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Custom views are dismissed right away.
        callback.onCustomViewHidden();
    }
}
