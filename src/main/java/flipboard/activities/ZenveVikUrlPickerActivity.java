/*
 * Lets the user type a web address or search terms, loads the result in a WebView and posts the
 * page's current URL, with a comment, to the magazine named by the "remoteId" extra. Pressing
 * Enter in the URL field calls loadUrlOrSearch, which shows the page and the fading preview panel
 * and enables the send button. The WebView clients then drive the progress bar and keep the URL
 * field in step with the loaded page.
 */
package flipboard.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.util.DimensionUtils;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FlipboardWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.regex.Matcher;

import app.feed.ArticleWebViewClient;
import kj.ImageLoader;
import app.feed.SocialHelper;

import app.R;
import okhttp3.HttpUrl;

public class ZenveVikUrlPickerActivity extends FlipboardActivity {
    FLEditText urlEditText;
    FLWebView webView;
    private FLEditText commentEditText;
    private FLTextView sendButton;
    ProgressBar loadProgressBar;
    LinearLayout previewPanel;
    /**
     * Looked up once in onCreate from the current user's magazines by the passed remote id;
     * submitPost uses it as is.
     */
    private Magazine targetMagazine;

    private void enableSendButton() {
        sendButton.setEnabled(true);
        sendButton.setBackgroundResource(R.drawable.button_pill_blue_selector);
        sendButton.setTextColor(ContextCompat.getColor(this, R.color.text_primary_inverse));
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new FlipboardWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (loadProgressBar.getVisibility() != View.VISIBLE) {
                    loadProgressBar.setVisibility(View.VISIBLE);
                }

                // newProgress runs from 0 to 100 and is multiplied by 100 before reaching the bar;
                // for example, 45 is set as 4500.
                loadProgressBar.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new ArticleWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadProgressBar.setVisibility(View.INVISIBLE);

                // The panel animates in only when it is not already visible, so later page loads
                // leave it alone.
                if (previewPanel.getVisibility() != View.VISIBLE) {
                    showPreviewPanel();
                }

                // Rewrites the field with the page's final URL, so after redirects it shows the
                // address that will be posted.
                urlEditText.setText(webView.getUrl());
            }
        });
    }

    void loadUrlOrSearch(String urlRaw) {
        String url;
        final Matcher matcher = Patterns.WEB_URL.matcher(urlRaw);
        // Input counts as an address only when the WEB_URL pattern matches the whole string; a
        // match on just part of it, such as a domain inside a sentence, falls through to a search.
        if (matcher.find() && matcher.group().equals(urlRaw)) {
            url = (!urlRaw.contains("://")) ? "http://" + urlRaw : urlRaw;
        } else {
            // Anything else becomes a Google search with the text as the q parameter, encoded by
            // HttpUrl.
            url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("www.google.com")
                    .addPathSegment("search")
                    .addQueryParameter("q", urlRaw)
                    .build()
                    .toString();
        }
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        loadProgressBar.setVisibility(View.VISIBLE);
        // Shows the resolved address at once; onPageFinished later replaces it with the loaded
        // URL.
        urlEditText.setText(url);
        showPreviewPanel();
        enableSendButton();
    }

    public void submitPost() {
        final String description = commentEditText.getText().toString();
        // Posts whatever the WebView currently shows, which can differ from the typed address
        // after redirects or link taps.
        SocialHelper.shareToMagazine(this, targetMagazine, webView.getUrl(), description);
    }

    void showPreviewPanel() {
        previewPanel.setAlpha(0.0f);
        previewPanel.setVisibility(View.VISIBLE);
        ViewCompat.animate(previewPanel)
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }

    @Override
    public String getScreenName() {
        return "flip_compose_web_view";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.an_activity_flip_compose_url_picker);
        urlEditText = (FLEditText) findViewById(R.id.flip_compose_search_entry);
        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        webView = (FLWebView) findViewById(R.id.flip_compose_web_view);
        loadProgressBar = (ProgressBar) findViewById(R.id.flip_compose_load_progress_bar);
        sendButton = (FLTextView) findViewById(R.id.flip_compose_url_send_button);
        sendButton.setOnClickListener(v -> submitPost());

        previewPanel = (LinearLayout) findViewById(R.id.flip_compose_url_preview_container);
        commentEditText = (FLEditText) findViewById(R.id.flip_compose_url_comment);
        ImageView avatarView = (ImageView) findViewById(R.id.flip_compose_author_icon);
        TriangleView triangleView = (TriangleView) findViewById(R.id.flip_compose_triangle_view);
        setupToolbar(toolbar);

        final String remoteId = getIntent().getStringExtra("remoteId");
        targetMagazine = FlipboardManager.getInstance().getCurrentUser().findMagazineByRemoteId(remoteId);

        setupWebView();
        triangleView.setFillColor(ContextCompat.getColor(this, R.color.gray_dark));

        final Account account = FlipboardManager.getInstance().getCurrentUser().findAccountByService("flipboard");
        if (account != null) {
            ImageLoader.newRequestBuilder(this)
                    .circleCrop()
                    .load(account.getAvatarUrl())
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(avatarView);
        }

        // Enter is consumed whether or not the field has text, and an empty field loads nothing.
        // Other keys are passed on.
        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String url = urlEditText.getText().toString();
                    if (url.length() != 0) {
                        loadUrlOrSearch(url);
                        DimensionUtils.hideSoftKeyboard(ZenveVikUrlPickerActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
