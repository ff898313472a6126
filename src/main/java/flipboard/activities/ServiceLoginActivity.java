/*
 * Drives a login to one named third-party service, and onCreate picks one of three paths: Google
 * sign-in for "youtube" when Play services is available, a native username and password form when
 * the service config's authenticationMode is "native", or otherwise a web view loading a
 * server-built login URL. All three paths end in onLoginSuccess, which hands the user info to
 * FlipboardManager.onServiceLogin together with a SocialLoginCallback. That callback later stores
 * the resulting section in this activity and opens it or finishes. The web path intercepts special
 * callback URLs to read the login result as JSON.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import flipboard.gui.DialogHelper;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.io.CookieStore;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginUi;
import flipboard.service.Section;
import flipboard.service.UserManager;
import flipboard.toolbox.usage.UsageEvent;

import util.ActivityNavigator;
import app.feed.SignInFlow;
import app.feed.Logger;

import app.util.DimensionUtils;
import app.util.StringFormatter;
import app.util.UrlDecoder;

import rx.ResultSubscriber;

import app.R;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import json.JsonMapper;

import io.reactivex.rxjava3.schedulers.Schedulers;

import signin.GoogleSignInHandler;
import signin.SignInResultListener;

/**
 * Logs the user into a third-party service, either through a web login page, a native login form or Google sign-in.
 */
public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher {
    public static Logger log = Logger.getLogger("servicelogin");

    /**
     * Written by SectionLoadRunnable once onServiceLogin reports a section, and read by
     * SocialLoginCallback when it opens that section.
     */
    Section section;
    /**
     * Taken from the extra_entry_section_id extra; when non-null, SocialLoginCallback opens this
     * id instead of the loaded section.
     */
    String sectionId;
    String serviceName;
    /**
     * Defaults to true when the extra is absent, and is only consulted when sectionId is null.
     */
    boolean viewSectionAfterSuccess;

    private final FlipboardManager appState = flipboardManager;
    private FLWebView webView;
    /**
     * Uptime in milliseconds of the last back press that was allowed to step the web view back,
     * compared in onBackPressed.
     */
    private long lastBackPressTime2;
    /**
     * Selects the subscribe login URL builder instead of the plain login URL builder in
     * loadLoginPage.
     */
    private boolean subscribe;
    private String usageOpenedFrom;
    /**
     * Optional value appended as a token query parameter to the web login URL.
     */
    private String loginToken;
    /**
     * Non-null only on the Google sign-in path; onActivityResult forwards results to it.
     */
    private GoogleSignInHandler loginHelper;

    // Native login stuff.
    private ConfigService serviceConfig;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Entry point extra passed to both login URL builders.
     */
    private String thanksEntryPoint;

    /**
     * Both fields register this activity as their TextWatcher, so afterTextChanged recomputes the
     * login button's enabled state on every edit; the button then runs performNativeLogin with the
     * same config.
     */
    private void showNativeLogin(final ConfigService config) {
        // show login ui
        setContentView(R.layout.service_login_native);

        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(config.getName());
        setupToolbar(toolbar);

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.addTextChangedListener(this);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.addTextChangedListener(this);

        // Keeps the soft keyboard open while the form is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performNativeLogin(config);
            }
        });
        // The login link leaves the form for the service_login screen through ActivityNavigator
        // rather than submitting credentials.
        findViewById(R.id.login_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.navigateTo(ServiceLoginActivity.this, "service_login");
            }
        });
    }

    /**
     * If the service configured for this login activity has tablet dialog dimensions, size the dialog
     * with the portrait or landscape values for the current orientation.
     */
    private void applyTabletDialogSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Sizing only happens when a portrait width or height is configured. In landscape the
        // landscape values are then used even though they are not checked here, and a zero in the
        // chosen orientation falls back to WRAP_CONTENT.
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            int width = 0;
            int height = 0;

            // Depending on what the orientation is, use different service config fields.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }

            // The first child of the content container is the view being resized; nothing changes
            // if either view is missing.
            ViewGroup root = (ViewGroup) getContentContainer();
            if (root != null) {
                View container = root.getChildAt(0);
                if (container != null) {
                    ViewGroup.LayoutParams params = container.getLayoutParams();

                    if (width == 0) {
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        // Config values are in dp and are converted to pixels, e.g. a width of 400
                        // on a screen with density 2 gives params.width 800.
                        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
                    }

                    if (height == 0) {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
                    }
                }
            }
        }
    }

    /**
     * Builds the web login screen in order: layout and window size, login URL, web view settings,
     * cookies, a WebViewClient that turns special URLs into login results, then a loading dialog
     * and the page load.
     */
    private void loadLoginPage() {
        // Phones fill the whole window, while tablets wrap the content as a dialog and then take
        // the configured dp size from applyTabletDialogSize.
        if (!FlipboardManager.getInstance().isTablet()) {
            setContentView(R.layout.service_login_web);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(R.layout.service_login_web_tablet);
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            applyTabletDialogSize();
        }
        // Sets the inherited orientationAllowed flag to false for the web login screen.
        orientationAllowed = false;

        // Captured as final so the WebViewClient can pass it to handleNytimesCallback.
        final UserManager user = appState.getCurrentUser();
        String loginUrl;
        if (subscribe) {
            loginUrl = appState.getFlapClient().buildSubscribeLoginUrl(user, serviceName, thanksEntryPoint);
        } else {
            loginUrl = appState.getFlapClient().buildLoginUrl(user, serviceName, thanksEntryPoint);
        }
        // The token is joined with & when the URL already has a query and with ? otherwise, so a
        // URL ending in ?a=1 becomes ?a=1&token=T, while one with no query gets ?token=T.
        if (loginToken != null) {
            if (loginUrl.contains("?")) {
                loginUrl = StringFormatter.format("%s&token=%s", loginUrl, loginToken);
            } else {
                loginUrl = StringFormatter.format("%s?token=%s", loginUrl, loginToken);
            }
        }

        log.info("login: %s -> %s", serviceName, loginUrl);
        webView = (FLWebView) findViewById(R.id.web_view);

        //noinspection deprecation
        WebSettings settings = webView.getSettings();
        // Passwords, form data and caches are not kept by the web view, so each login starts
        // without stored credentials or cached pages.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        // When the remote config asks for it, the regex rewrites every Safari token not already
        // preceded by "Mobile " into Mobile Safari, so a user agent ending in Safari/x reports
        // Mobile Safari/x, while one already containing Mobile Safari is left unchanged.
        if (FlipboardSettings.getConfig().getModifyUserAgentForTabletServiceLogin()) {
            String ua = settings.getUserAgentString();
            if (ua != null) {
                ua = ua.replaceAll("(?<!Mobile )Safari", "Mobile Safari");
                settings.setUserAgentString(ua);
            }
        }

        // Remove all cookies from the web view, then copy our Flipboard cookies into it.
        CookieManager manager = CookieManager.getInstance();
        //noinspection deprecation
        manager.removeAllCookies(null);
        manager.setAcceptCookie(true);
        // Each cookie from the app's cookie store is set under its own domain, with
        // cookie.toString() supplying the name, value and attributes; flush then persists them
        // before the page is loaded.
        for (Cookie cookie : ((CookieStore) FlipboardManager.getInstance().getCookieHelper().getCookieStore().get()).getCookies()) {
            //noinspection deprecation
            manager.setCookie(cookie.domain(), cookie.toString());
        }
        //noinspection deprecation
        manager.flush();

        // Kept so the anonymous WebViewClient can pass this activity to LoginUi.
        final ServiceLoginActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.info("page start: %s", url);

                // Cookie tracking runs only while the activity is resumed, so pages loading in the
                // background are not tracked.
                if (resumed) {
                    FlipboardManager.getInstance().getCookieHelper().trackPageStart(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", url);
                if (resumed) {
                    // Each navigation shows a loading dialog in shouldOverrideUrlLoading, and this
                    // dismisses it by its loading tag once a page completes.
                    LoginUi.dismissDialogAsync((FlipboardActivity) activity, "loading");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the web view not to load the URL, so every navigation is
                // dropped while the activity is not resumed.
                if (!resumed) {
                    return true;
                }

                log.info("loading: %s", url);
                LoginUi.showLoadingDialog((FlipboardActivity) activity);
                final String flipboardScheme = "flipboard://yoyo?json=";
                final String openURLScheme = "flipboard://openUrl?url=";
                // The yoyo URL carries URL-encoded JSON for a UserInfo after the prefix. On
                // success it goes to onLoginSuccess with userInfo.get(). Error code 1103 is logged
                // as a cancellation and just closes the screen. Any other failure shows an error
                // dialog with the server's displaymessage, or a generic message when that is null.
                if (url.startsWith(flipboardScheme)) {
                    final String json = UrlDecoder.decode(url.substring(flipboardScheme.length()));
                    final UserInfo userInfo = JsonMapper.fromJson(json, UserInfo.class);
                    if (userInfo.success) {
                        onLoginSuccess(userInfo.get());
                    } else {
                        if (userInfo.errorcode == 1103) {
                            log.info("%s: login was canceled: %s", serviceName, userInfo);
                            finish();
                        } else {
                            String message = userInfo.displaymessage;
                            if (message == null) {
                                message = getResources().getString(R.string.login_error_message);
                            }
                            String title = getString(R.string.login_error_title);
                            LoginUi.showErrorDialog((FlipboardActivity) activity, title, message, true);
                        }
                    }
                    // Returned in every outcome, so the web view never navigates to the custom
                    // scheme itself.
                    return true;
                } else if (url.startsWith(openURLScheme)) {
                    // Uri.getQueryParameter decodes the url parameter, and the result is handed to
                    // whatever app can view it.
                    String decodeUrl = Uri.parse(url).getQueryParameter("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodeUrl));
                    startActivity(intent);
                    return true;
                } else {
                    // For the nytimes service name every other URL is decided by
                    // handleNytimesCallback, so the market and mailto handling below never applies
                    // to it.
                    if ("nytimes".equals(serviceName)) {
                        return handleNytimesCallback(url, user);
                    } else if (url.startsWith("market:")) {
                        // market: links are handed to an external app instead of the web view.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // A mailto link opens a compose intent only if some app can handle it, and
                        // the login screen closes first; without a handler the code falls through
                        // to false and the web view tries to load the URL.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setType("text/html");
                        intent.setData(Uri.parse(url));
                        if (DimensionUtils.canHandleIntent(ServiceLoginActivity.this, intent)) {
                            finish();
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                // False lets the web view load ordinary pages itself.
                return false;
            }
        });

        // This first dialog is dismissed by onPageFinished once the login page has loaded.
        LoginUi.showLoadingDialog(this);
        log.info("load url %s", loginUrl);
        webView.loadUrl(loginUrl);

    }

    /**
     * Shared end point of all three login paths. It logs a login usage event with the service and
     * nav_from, marks the result OK, records the service login and passes the user info to
     * onServiceLogin. setResult comes before the SocialLoginCallback, which finishes the activity
     * from a runnable posted to the UI thread, so the OK result is already set when the activity
     * closes.
     */
    protected void onLoginSuccess(UserInfo userInfo) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
                .set(UsageEvent.CommonEventData.nav_from, usageOpenedFrom)
                .submit();

        setResult(Activity.RESULT_OK);
        appState.recordServiceLogin(serviceName);

        appState.onServiceLogin(serviceName, userInfo, "social_login", new SocialLoginCallback(this));
    }

    /**
     * Calls the nytimes callback once the service login page reaches its success page.
     *
     * @param url from WebViewClient.shouldOverrideUrlLoading
     * @return true if we handled it
     */
    protected boolean handleNytimesCallback(String url, UserManager user) {
        // Need to call nytimesCallback when user gets the SUCCESS url (on service login page)
        if (url == null) {
            return false;
        }
        // HttpUrl.parse returns null for anything that is not an http or https URL, so such links
        // are left to the web view.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            // Malformed uri
            return false;
        }

        // Only a path ending in success.html whose full URL also contains NYT-S triggers the
        // callback. The success URL is sent as the url parameter of a server callback that loads
        // in the same web view, and returning true stops the original navigation.
        if (httpUrl.encodedPath().endsWith("success.html")) {
            String url1 = httpUrl.toString();
            if (!url1.contains("NYT-S")) {
                return false;
            }
            FlapClient flapClient = appState.getFlapClient();
            String nytimesCallbackUrl = flapClient.buildUrl("/v1/users/nytimesCallback", user, "url", httpUrl.toString());
            webView.loadUrl(nytimesCallbackUrl);
            return true;
        }
        return false;
    }

    @Override
    public String getScreenName() {
        return "service_login";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every edit of either field, and enables the button only when both username and
     * password are non-empty; typing a username alone leaves it disabled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        CharSequence username = usernameField.getText();
        CharSequence password = passwordField.getText();
        loginButton.setEnabled(username != null && username.length() > 0 &&
                password != null && password.length() > 0);
    }

    /**
     * Sends the typed credentials through loginWithPassword behind an authenticating dialog. Both
     * outcomes post back through appState.runOnUiThread before touching views. Failure dismisses
     * the dialog and shows a toolbar error, and success dismisses it, shows a success message and
     * continues in onLoginSuccess.
     */
    void performNativeLogin(final ConfigService config) {
        DimensionUtils.hideKeyboard(this);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        final FlipboardActivity activity = this;

        LoginUi.showAuthenticatingDialog(activity);

        appState.getFlapClient().loginWithPassword(appState.getCurrentUser(), config, username, password,
                new FlapClient.LoginCallback() {
                    @Override
                    public void onFailure(int statusCode, int errorCode, String errorMessage) {
                        appState.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginUi.dismissDialogAsync(activity, "authenticating");

                                getToolbarHelper().showErrorMessage(getString(R.string.native_login_failed));
                            }
                        });

                    }

                    @Override
                    public void onSuccess(final UserInfo userInfo) {
                        appState.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginUi.dismissDialogAsync(activity, "authenticating");
                                getToolbarHelper().showSuccessMessage(getString(R.string.service_login_done));

                                onLoginSuccess(userInfo.get());
                                log.info("native login, service: %s", serviceName);
                            }
                        });
                    }
                });
    }

    // Activity callbacks

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to loginHelper only on the Google sign-in path, where loginHelper.start began
        // the sign-in flow.
        super.onActivityResult(requestCode, resultCode, data);
        if (loginHelper != null) {
            loginHelper.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    // Ignore back presses that arrive within 400 ms of the previous one, so a single press
    // doesn't make the web view go back twice.
    @Override
    public void onBackPressed() {
        // Back steps through web history only when no touch is active and at least 400 ms have
        // passed since the last accepted press. Otherwise, or when there is no history or no web
        // view, the press goes to the superclass back handling. For example, with presses at 1000
        // and 1300 ms the first goes back in the web view, and the second is only 300 ms later and
        // reaches super.onBackPressed.
        if (webView != null) {
            long time = SystemClock.uptimeMillis();
            if (!appState.isTouchActive() && time - lastBackPressTime2 >= 400) {
                lastBackPressTime2 = time;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-apply tablet dialog sizing for the new orientation.
        applyTabletDialogSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished the activity, and returning here skips reading
        // extras and building any login UI.
        if (isFinishing()) {
            return;
        }

        // All setup comes from intent extras; when absent, subscribe defaults to false and
        // viewSectionAfterSuccess to true.
        Intent intent = getIntent();
        serviceName = intent.getStringExtra("service");
        subscribe = intent.getBooleanExtra("subscribe", false);
        thanksEntryPoint = intent.getStringExtra("extra_entry_point_for_thanks_login");
        sectionId = intent.getStringExtra("extra_entry_section_id");
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        usageOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        loginToken = intent.getStringExtra("extra_query_parameter_token");

        // Without a service name, or without a config for it, there is nothing to log into, so the
        // screen closes right away.
        if (serviceName == null) {
            Logger.MAIN.error("missing service for LoginActivity");
            finish();
            return;
        }

        serviceConfig = appState.getConfigService(String.valueOf(serviceName));
        if (serviceConfig == null) {
            Logger.MAIN.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        }

        // The Google path needs both the youtube service name and a successful Play services
        // check; otherwise login goes to the native form or the web page.
        if ("youtube".equals(serviceName) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
            // Google Play services is available, so sign in through it instead of the web view login
            loginHelper = new GoogleSignInHandler(this, GoogleSignInHandler.SignInScope.YouTube, 3242, new SignInResultListener() {
                @Override
                public void onSignInSuccess(String accountName, String tokenType, String accessToken, String authCode) {
                    // The access token from Google sign-in is exchanged for a service login on the
                    // io scheduler. A successful result goes to onLoginSuccess, and an
                    // unsuccessful one throws with the server's errormessage.
                    FlipboardManager.getInstance().getApiClient().getLoginService().loginWithToken(serviceName, tokenType, accessToken).subscribeOn(Schedulers.io()).subscribe(new ResultSubscriber<UserInfo>() {
                        @Override
                        public void onResult(UserInfo result) {
                            if (!result.success) {
                                throw new RuntimeException(result.errormessage);
                            }
                            onLoginSuccess(result);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Error dialogs are shown only while the activity is resumed; a
                            // cancelled sign-in instead shows a message and closes the screen.
                            if (isResumed()) {
                                LoginUi.showErrorDialog(ServiceLoginActivity.this, getString(R.string.login_error_title), getString(R.string.login_error_message), true);
                            }
                        }
                    });
                }

                @Override
                public void onSignInError(String accountName, String errorMessage, String status) {
                    if (isResumed()) {
                        LoginUi.showErrorDialog(ServiceLoginActivity.this, getString(R.string.login_error_title), errorMessage, true);
                    }
                }

                @Override
                public void onSignInCancelled(SignInFlow.SignInMethod method) {
                    DialogHelper.showMessage(ServiceLoginActivity.this, getResources().getString(R.string.login_canceled));
                    finish();
                }
            });
            loginHelper.start(this);
        } else {
            // authenticationMode is compared null-safely, and any value other than native,
            // including null, selects the web login page.
            boolean useNativeLogin = serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native");

            if (useNativeLogin) {
                showNativeLogin(serviceConfig);
            } else {
                loadLoginPage();
            }
        }
    }
}
