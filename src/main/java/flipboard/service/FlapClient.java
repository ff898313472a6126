/*
 * Builds query-string URLs for the FLAP server and runs requests against it, reporting results
 * through callbacks or RxJava observables. Each FlapTask subclass stores its arguments in fields
 * from a start method, then start() hands the task to TaskSchedulers.taskScheduler(). There,
 * execute() builds its URL with buildUrl, makes a blocking OkHttp call and maps the HTTP status
 * and JSON body to onSuccess, onError or onFailure. buildUrl adds shared identity, locale and
 * device parameters to every request, then lets appendParams append the task's own key/value
 * pairs. Most tasks clear their callback field in a finally block, so one started task delivers at
 * most one result.
 */
package flipboard.service;

import android.content.Context;
import android.util.Pair;

import flipboard.model.AdMetricValues;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.bridge.LocaleManager;

import app.experiments.ExperimentsManager;

import app.feed.Logger;
import app.feed.ShareHelper;

import app.util.DimensionUtils;
import app.util.MathUtils;
import app.util.StringFormatter;
import app.util.UrlDecoder;

import rx.ResultSubscriber;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import json.JsonMapper;

import schedulers.TaskSchedulers;

import io.reactivex.rxjava3.core.Observable;

/**
 * Java helper for FLAP requests.
 */
public class FlapClient extends flipboard.service.Logger {

    /**
     * Shared logger for every FLAP request: tasks log their URLs at debug level and report
     * IOExceptions through errorThrowable.
     */
    public static final Logger log = Logger.getLogger("flap");

    /**
     * Android context, read only by RetryingRequestTask for user-agent lookup. Inside the inner
     * task classes the name context means FlapTask's UserManager field, so this one has to be
     * reached as FlapClient.this.context.
     */
    final Context context;

    /**
     * Fixed at construction from the manager's device type.
     */
    public final String sessionId;


    /**
     * Singleton captured once. buildUrl and buildBaseUrl read udid and tuuid from it, while other
     * calls fetch getInstance() again.
     */
    private final FlipboardManager manager;

    /**
     * Read once in the constructor. buildUrl puts it in front of every endpoint, while
     * buildBaseUrl takes a full URL instead and ignores it.
     */
    private String baseUrl;

    /**
     * Callback for handling the login response.
     */
    public abstract static class LoginCallback implements ResultCallback<UserInfo> {
        /**
         * Receives server-side login failures from UserInfoTask: the server's errorcode, the
         * loginDetails error (or -1 when loginDetails is absent) and the message (an empty string
         * when absent).
         */
        public abstract void onFailure(int result, int detailError, String description);
        /**
         * Called for HTTP 418. By default it reports as onFailure with result 1100 and detail -1,
         * the same pair onError uses, so a subclass that overrides only onFailure still sees
         * maintenance and transport errors.
         */
        public void onMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }

        @Override
        public void onError(String errorMessage) {
            onFailure(1100, -1, errorMessage);
        }

    }

    /**
     * Captures the manager and base URL at construction. Every task created later through this
     * client reuses those two values.
     */
    FlapClient(Context context) {
        manager = FlipboardManager.getInstance();
        this.context = context;
        sessionId = FlipboardManager.getInstance().getDeviceType();
        baseUrl = FlapBaseUrlSettings.getEffectiveBaseUrl();
    }

    /**
     * Appends key/value pairs to the URL. A Boolean in front of a key makes the pair conditional.
     */
    private String appendParams(StringBuilder urlBuilder, Object... params) {
        // Walks params with a single cursor. Each step reads an optional Boolean guard, then a
        // key, then a value, so params must hold whole groups. Example: ("a", 1, false, "b", 2,
        // "c", null, "d", new String[]{"x","y"}) appends &a=1&d=x&d=y. The pair b is skipped by
        // its false guard and c by its null value.
        int i = 0;

        while (i < params.length) {
            Object paramKey;
            Object value = params[i++];
            // Only the key position is tested for Boolean. A Boolean in the value position is
            // simply printed, which is how "subscribe", true becomes &subscribe=true.
            if (value instanceof Boolean) {
                boolean b = (Boolean) value;
                if (b) {
                    paramKey = params[i++];
                } else {
                    // We've been given a false constraint, so skip this param and the value
                    i += 2;
                    continue;
                }
            } else {
                paramKey = value;
            }
            value = params[i++];

            // A null value drops the whole pair, key included. Optional arguments can therefore be
            // passed straight through without a guard.
            if (value != null) {
                // Arrays and Lists repeat the key once per element: key email with [h1, h2] yields
                // &email=h1&email=h2. Every value is URL-encoded from its toString().
                if (value instanceof Object[]) {
                    for (Object v : (Object[]) value) {
                        urlBuilder.append("&").append(paramKey).append('=').append(UrlDecoder.encode(v.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object v : (List) value) {
                        urlBuilder.append("&").append(paramKey).append('=').append(UrlDecoder.encode(v.toString()));
                    }
                } else {
                    urlBuilder.append("&").append(paramKey).append('=').append(UrlDecoder.encode(value.toString()));
                }
            }
        }
        // Returns the whole builder, so the string includes everything buildUrl appended before
        // the params.
        return urlBuilder.toString();
    }

    /**
     * Starts a task that calls /v1/curator/createMagazine with these fields. The returned task is
     * already scheduled, and the callback fires later on the task thread.
     */
    public GalleNexTask galleNex(UserManager user, String title, String description, MagazineVisibility visibility, String magazineCategory, String picURL, ResultCallback<Map<String, Object>> callback) {
        return new GalleNexTask(user).start(title, description, visibility, magazineCategory, picURL, callback);
    }

    /**
     * A task object for firing off requests against the Base Flap server.
     */
    public abstract static class FlapTask {
        /**
         * The user whose uid buildUrl puts both in the path and in the userid parameter. In inner
         * task classes this field hides FlapClient.context.
         */
        final UserManager context;

        protected FlapTask(UserManager context) {
            this(context, false);
        }

        protected FlapTask(UserManager context, boolean allowRetry) {
            this.context = context;
        }

        /**
         * Runs on the task scheduler thread and may block on network I/O. Subclasses read here the
         * fields their start method set before calling start().
         */
        protected abstract void execute();

        public void start() {
            // Emits this task once and observes it on the task scheduler, so execute() runs off
            // the caller's thread. start() itself returns at once, and results surface only
            // through the task's own callbacks.
            Observable.just(this).observeOn(TaskSchedulers.taskScheduler()).subscribe(new ResultSubscriber<FlapTask>() {
                @Override
                public void onNext(FlapTask task) {
                    FlapTask.this.execute();
                }
            });
        }
    }

    public DeleteMagazineTask destroyMagazine(UserManager user, String target, ResultCallback<Map<String, Object>> callback) {
        // Sends target=target to /v1/curator/destroyMagazine through postForm.
        return new DeleteMagazineTask(user).start(target, callback);
    }

    public SimpleRequestTask fetchUrl(UserManager user, String url) {
        SimpleRequestTask rt = new SimpleRequestTask(user);
        // With allowRetry set, RetryingRequestTask sends no form Content-Type and no ab_test body,
        // so the URL is fetched as a plain GET. 5xx answers are still retried. The task is not a
        // login task, so a 200 body is not read and no result reaches the caller.
        rt.allowRetry = true;
        return rt.start(url);
    }

    /** A static json file of the server, with the response so its status code can be read; null eTag/ims fetch it unconditionally. */
    public Observable<retrofit2.Response<okhttp3.ResponseBody>> getStaticJson(String fileName, String eTag, String ifModifiedSince) {
        return getClient().getStaticFileWithHeaders(fileName, eTag, ifModifiedSince, null, null, java.util.Collections.emptyMap());
    }

    /** Puts the user's state at its revision: the body is data=&lt;json of the state&gt;, form-encoded and deflated. */
    public Observable<flipboard.model.UserState> putUserState(flipboard.model.UserState state) {
        // The state JSON is URL-encoded after the data= prefix, and the whole form string is UTF-8
        // encoded and then deflated. The revision goes as its own argument and is null when
        // state.state is null.
        String body = "data=" + UrlDecoder.encode(JsonMapper.toJson(state.state));
        RequestBody requestBody = RequestBody.create(UrlDecoder.deflate(body.getBytes(java.nio.charset.StandardCharsets.UTF_8)), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"));
        return getClient().putUserState(state.userid, state.state != null ? Integer.valueOf(state.state.revision) : null, requestBody);
    }


    /** Uploads the image file at pair.second under the URL reserved for it (pair.first, from reserveUrl). */
    public Observable<flipboard.model.FlapObjectResult<String>> uploadImage(app.feed.StringPair pair) {
        return uploadImageToServer(new app.feed.ImageUpload(pair.second, pair.first));
    }

    /** The current user's magazines as the server lists them now (empty when it sends none). */
    public Observable<List<Magazine>> fetchMagazines() {
        // The uid is read when fetchMagazines is called, not when the observable is subscribed.
        // The request itself then runs on the io scheduler.
        return getClient().getMagazines(FlipboardManager.getInstance().getCurrentUser().uid)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .map(result -> result.magazines != null ? result.magazines : new ArrayList<Magazine>());
    }

    public EditMagazineTask editMagazine(UserManager user, Magazine magazine, ResultCallback<Map<String, Object>> callback) {
        // Sends the magazine's current target, visibility, title, description, category and invite
        // flag. EditMagazineTask leaves out description and category when they are null.
        return new EditMagazineTask(user).start(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, callback);
    }

    public void fetchLists(UserManager user, ConfigService config, String pageKey, SectionListCallback callback) {
        // The endpoint path is taken from config.subsectionMethodName and prefixed with a slash.
        // The task is not returned, so results come only through the callback.
        new FetchListsTask(user).start(config.subsectionMethodName, pageKey, callback);
    }

    public static enum SuggestedFollowType {
        /**
         * Each constant carries the path FollowListTask hands to buildUrl. startFromEmail always
         * picks SUGGESTED_FOLLOWERS_FROM_EMAIL, while start uses the caller's choice.
         */
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        SuggestedFollowType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Builds a FLAP URL with the common query parameters followed by the given key/value pairs.
     */
    public String buildUrl(String endpoint, UserManager user, Object... params) {
        // Shape of the result: baseUrl + endpoint + "/" + uid, then ?userid=uid, the fixed device
        // and locale parameters, &jobid, an optional &variant=ngl, and finally the params pairs. A
        // null user puts 0 in both uid places, e.g. endpoint /v1/x gives
        // base/v1/x/0?userid=0&udid=...
        String locale = LocaleManager.getEffectiveLocale();
        String localeCg = ContentGuideManager.getContentGuideLocale();
        // Fetched fresh for every URL from the network manager. It is appended without URL
        // encoding, unlike device, lang, locale and locale_cg.
        String jobId = FlipboardManager.getInstance().getNetworkManager().getRequestId();
        String lang = Locale.getDefault().getLanguage();
        // isBoxer selects which of the two fixed strings is sent as the app parameter.
        String prodName = (FlipboardManager.getInstance().isBoxer()) ? "briefingplus" : "flipboard";

        StringBuilder urlBuilder = new StringBuilder(128);
        urlBuilder.append(baseUrl);
        urlBuilder.append(endpoint).append("/").append(user == null ? 0 : user.uid);
        // screensize is the display diagonal formatted with one decimal place. udid, tuuid and ver
        // are inserted as they are, without encoding.
        urlBuilder.append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s", user == null ? 0 : user.uid, manager.getUdid(), manager.getTuuid(), FlipboardManager.getInstance().getFlapClient().getAppVersion(), UrlDecoder.encode(FlipboardManager.getInstance().getFlapClient().getDevice()), UrlDecoder.encode(lang), UrlDecoder.encode(locale), FlipboardManager.getInstance().getDisplayDiagonal(), UrlDecoder.encode(localeCg), prodName));
        urlBuilder.append(String.format("&jobid=%s", jobId));
        // The variant flag is added before params, so the task-specific pairs always come last in
        // the URL.
        if (device.DeviceProfile.instance.isNglVariant()) {
            urlBuilder.append("&variant=ngl");
        }
        // appendParams returns the finished URL string, including everything built above.
        return appendParams(urlBuilder, params);
    }

    public void fetchFollowList(String userId, String pageKey, SuggestedFollowType type, boolean getStaffPicks, String service, FlapClient.ResultCallback<Map<String, Object>> callback) {
        // Always runs as the current user, whatever userId names. userId itself is sent as
        // serviceUserid.
        new FollowListTask(FlipboardManager.getInstance().getCurrentUser()).start(userId, pageKey, type, getStaffPicks, service, callback);
    }

    /**
     * Builds a URL to be used to initiate the authentication flow.
     */
    public String buildLoginUrl(UserManager user, String service, String entryPoint) {
        // Example: service s and entry point e give
        // .../v1/users/services/<uid>?...&loginService=s&entrypoint=e. A null entryPoint drops the
        // entrypoint pair.
        return buildUrl("/v1/users/services", user, "loginService", service, "entrypoint", entryPoint);
    }

    /**
     * Builds a subscribe URL to be used to initiate the authentication flow.
     */
    public String buildSubscribeLoginUrl(UserManager user, String service, String entryPoint) {
        // The true sits in value position, so it is written out as &subscribe=true between
        // loginService and entrypoint.
        return buildUrl("/v1/users/services", user, "loginService", service, "subscribe", true, "entrypoint", entryPoint);
    }

    /**
     * Appends language, locale and app version to the given string.
     */
    public String appendLocaleVersion(String url) {
        // Joins with hyphens: "feed" with language en, locale L and version V gives "feed-en-L-V".
        // Nothing is URL-encoded here.
        String locale = LocaleManager.getEffectiveLocale();
        return url
                + "-" + Locale.getDefault().getLanguage()
                + "-" + locale
                + "-" + FlipboardManager.getInstance().getFlapClient().getAppVersion();
    }

    /**
     * Callback type for FetchListsTask, which passes the parsed SectionListResult to onSuccess.
     */
    public interface SectionListCallback extends ResultCallback<SectionListResult> {
    }

    /**
     * Tasks in this class invoke these from execute(), on the task scheduler thread rather than
     * the caller's. They call at most one of the two per request.
     */
    public interface ResultCallback<T> {
        public void onError(String message);
        public void onSuccess(T userInfo);
    }


    public void suggestFollowsFromEmail(String userId, List<String> emailList,
                                        String service, ResultCallback<Map<String, Object>> callback) {
        // Runs as the current user. The emails are hashed inside the task before sending, and
        // pageKey stays null so it is not sent.
        new FollowListTask(FlipboardManager.getInstance().getCurrentUser()).startFromEmail(userId, emailList, service, callback);
    }

    /**
     * Build an endpoint url.
     */
    public String buildBaseUrl(String url, UserManager user, Object... params) {
        // Unlike buildUrl, url is used as given, with no baseUrl prefix and no uid path. jobid,
        // locale_cg, app and variant are not added, and user must be non-null because
        // isFlipboardAccountMissing is called on it.
        StringBuilder urlBuilder = new StringBuilder(128);
        urlBuilder.append(url);
        String locale = LocaleManager.getEffectiveLocale();
        String lang = Locale.getDefault().getLanguage();

        urlBuilder.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f", manager.getUdid(), manager.getTuuid(), FlipboardManager.getInstance().getFlapClient().getAppVersion(), UrlDecoder.encode(FlipboardManager.getInstance().getFlapClient().getDevice()), UrlDecoder.encode(lang), UrlDecoder.encode(locale), FlipboardManager.getInstance().getDisplayDiagonal()));
        // userid is appended last, and only when the user has an account.
        if (!user.isFlipboardAccountMissing()) {
            urlBuilder.append("&userid=");
            urlBuilder.append(user.uid);
        }
        return urlBuilder.toString();
    }

    /**
     * Makes a FLAP request and yields a parsed Map of the response, or an error.
     */
    void postForm(ResultCallback<Map<String, Object>> callback, String url, FlapTask task) {
        // Delegates to doPost with allowRetry false. It runs synchronously, so callers invoke it
        // from a task's execute() on the task thread.
        doPost(callback, url, task, false);
    }

    void doPost(ResultCallback<Map<String, Object>> callback, String url, FlapTask task, boolean allowRetry) {
        try {
            // No body is attached, so OkHttp sends a GET with every parameter in the query string.
            // The form Content-Type header is still set.
            Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").
                    build();
            Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
            // Blocks this thread until the server answers or an IOException is thrown.
            Response response = call.execute();

            if (response.code() == HttpURLConnection.HTTP_OK) {
                String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                Map<String, Object> responseMapJson = JsonMapper.fromJson(responseText, Map.class);
                if (responseMapJson != null) {
                    // A missing success flag defaults to false. A 200 whose JSON lacks it
                    // therefore goes to onError with errormessage, which may itself be null.
                    boolean success = MathUtils.getBoolean(responseMapJson, "success", false);
                    if (success) {
                        callback.onSuccess(responseMapJson);
                    } else {
                        callback.onError(MathUtils.getString(responseMapJson, "errormessage", null));
                    }
                } else {
                    // Reached when JsonMapper returns null for the body text.
                    callback.onError("Unexpected null response for: " + url);
                }
            } else {
                callback.onError("Unexpected response from flap: " + response.message());
            }
        } catch (IOException e) {
            // IOExceptions from the call or the body read are logged and reported. Other
            // exceptions are not caught here.
            log.errorThrowable(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    public void promoteCover(UserManager user, String target, FeedItem cover, ResultCallback<Map<String, Object>> task) {
        // A null cover makes EditCoverTask send an empty coverItemId value instead of an item id.
        new EditCoverTask(user).start(target, cover, task);
    }

    public void markRead(UserManager user, String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> task) {
        // An empty collection sends nothing and never calls the callback.
        if (items.size() > 0) {
            new MarkReadTask(user).startRead(sectionId, service, items, task);
        }
    }

    public void removeContributor(String target, String contributor, ResultCallback<Map<String, Object>> task) {
        // Runs as the current user, not a user passed in.
        new RemoveContributorTask(FlipboardManager.getInstance().getCurrentUser()).start(target, contributor, task);
    }

    public RemoveItemTask removeItemFromMagazine(UserManager user, String magazine, FeedItem item, ResultCallback<Map<String, Object>> task) {
        return new RemoveItemTask(user).start(magazine, item, task);
    }

    public void removeService(UserManager user, String service, ResultCallback<Map<String, Object>> task) {
        new RemoveServiceTask(user).start(service, task);
    }

    public PasswordLoginTask loginWithPassword(UserManager user, ConfigService consumerConfig, String username, String password, LoginCallback callback) {
        // The returned task is already scheduled. Results come through LoginCallback, including
        // onMaintenance for HTTP 418.
        return new PasswordLoginTask(user, consumerConfig).start(username, password, callback);
    }

    public void shareItem(UserManager user, Section section, FeedItem item, ResultCallback<Map<String, Object>> callback) {
        // ShareTask takes the oid and the service from the item itself.
        new ShareTask(user, section, item).start(callback);
    }

    public void likeItem(UserManager user, boolean like, Section section, FeedItem item, ServiceLoginLauncher listener) {
        // like selects /v1/social/like or /v1/social/unlike. The listener may also be asked to
        // start a service login when the server answers with action relogin.
        new LikeTask(user, section, item).start(like, listener);
    }

    public void markUnread(UserManager user, String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> task) {
        // Same empty-collection rule as markRead. Unread requests carry no service parameter.
        if (items.size() > 0) {
            new MarkReadTask(user).startUnread(sectionId, items, task);
        }
    }

    /**
     * Shared flow for requests whose response is a UserInfo. Subclasses supply the URL, and a
     * LoginCallback must be set through setCallback before start(), because handleResponse calls
     * it without a null check.
     */
    private abstract class UserInfoTask extends FlapTask {
        LoginCallback callback;

        UserInfoTask(UserManager user) {
            super(user);
        }

        @Override
        protected void execute() {
            // This buildUrl() is the subclass's no-argument method, not FlapClient.buildUrl.
            handleResponse(buildUrl());
        }

        protected abstract String buildUrl();

        void setCallback(LoginCallback callback) {
            this.callback = callback;
        }

        protected void handleResponse(String url) {
            // the query may hold credentials, so only the path is logged
            log.debug("flap: %s", url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url);

            try {
                Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").
                        build();
                Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                Response response = call.execute();
                final int status = response.code();
                if (status == HttpURLConnection.HTTP_OK) {
                    String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                    UserInfo userInfo = JsonMapper.fromJson(responseText, UserInfo.class);
                    if (userInfo == null) {
                        callback.onError("Unexpected null response from flap");
                    } else {
                        // Experiments are saved before the callback runs, so code reacting to
                        // onSuccess already sees the server's experiment groups. A nested userInfo
                        // is preferred over the outer envelope.
                        if (userInfo.success) {
                            // prepare for experiments
                            ExperimentsManager.saveServerExperiments(userInfo.experiments);

                            // it was successful.
                            // if there's an embedded userInfo, return that.
                            callback.onSuccess(userInfo.userInfo != null ? userInfo.userInfo : userInfo);
                        } else {
                            // it failed, but the request was successful.
                            callback.onFailure(userInfo.errorcode,
                                userInfo.loginDetails != null ? userInfo.loginDetails.error : -1,
                                userInfo.errormessage != null ? userInfo.errormessage : "");
                        }
                    }
                } else if (status == 418) {
                    // 418 is the only non-200 status with its own path; every other status goes to
                    // onError.
                    callback.onMaintenance();
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Clearing in finally drops the reference whatever the outcome. A reused task
                // would need setCallback again before it could report.
                callback = null;
            }
        }
    }

    /**
     * Task to login with username and password credentials.
     */
    public class PasswordLoginTask extends UserInfoTask {
        /**
         * Supplies the optional username key, the optional custom endpoint and the service id sent
         * as loginService.
         */
        ConfigService consumerConfig;
        /**
         * Held only until execute builds the URL. Both credentials travel as query parameters,
         * which is why handleResponse logs only the path.
         */
        String username;
        String password;

        PasswordLoginTask(UserManager user, ConfigService consumerConfig) {
            super(user);
            this.consumerConfig = consumerConfig;
        }

        @Override
        protected String buildUrl() {
            // Example: key email and no custom endpoint give
            // /v1/users/xauthLogin/<uid>?...&email=<username>&password=<password>&loginService=<id>.
            // Without a configured key, the name is sent as username=.
            String endPoint = "username";
            String authenticationUserNameKey;
            if ((authenticationUserNameKey = consumerConfig.authenticationUserNameKey) != null) {
                endPoint = UrlDecoder.encode(authenticationUserNameKey);
            }

            String newUrl;

            // A custom endpoint is URL-encoded and replaces xauthLogin, and then no loginService
            // pair is sent.
            if (consumerConfig.authenticationEndPoint != null) {
                // context here is the task's UserManager, so the URL carries that user's uid.
                newUrl = FlapClient.this.buildUrl("/" + UrlDecoder.encode(consumerConfig.authenticationEndPoint), context, endPoint, username, "password", password);

            } else {
                newUrl = FlapClient.this.buildUrl("/v1/users/xauthLogin", context, endPoint, username, "password", password, "loginService", consumerConfig.id);
            }


            return newUrl;
        }

        /**
         * @param username Username.
         * @param password Password.
         */
        PasswordLoginTask start(String username, String password, LoginCallback callback) {
            // Fields are set before start() because execute() reads them later, on the task
            // thread.
            setCallback(callback);
            this.username = username;
            this.password = password;
            start();
            return this;
        }
    }

    /**
     * Task for removing a service.
     */
    private class RemoveServiceTask extends FlapTask {
        String service;
        ResultCallback<Map<String, Object>> callback;

        RemoveServiceTask(UserManager user) {
            super(user);
        }

        @Override
        protected void execute() {
            // The request is sent the same way as in doPost, but the response handling is written
            // out here so that a null callback is tolerated.
            String url = buildUrl("/v1/flipboard/removeService", context, "service", service);
            log.debug("Flap removeService: %s", url);

            try {
                Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").
                        build();
                Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                Response response = call.execute();
                // With no callback the response is not read at all, although the request has still
                // reached the server.
                if (callback != null) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                        Map<String, Object> responseMap = JsonMapper.fromJson(responseText, Map.class);
                        if (responseMap != null) {
                            boolean success = MathUtils.getBoolean(responseMap, "success", false);
                            if (success) {
                                callback.onSuccess(responseMap);
                            } else {
                                callback.onError(MathUtils.getString(responseMap, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
            }
        }

        /**
         * @param service Service ID to remove.
         */
        RemoveServiceTask start(String service, ResultCallback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            start();
            return this;
        }
    }

    /**
     * Base class for requests that are retried on server errors.
     */
    public abstract class RetryingRequestTask extends FlapTask {

        /**
         * Controls only the request shape, not the retry loop. true skips the form Content-Type
         * and the ab_test body, so the request goes out as a GET.
         */
        public boolean allowRetry = false;
        /**
         * When true, a 200 body is parsed as FlintObject and passed to onResponse. When false, a
         * 200 is accepted without reading the body.
         */
        private final boolean isLogin;

        RetryingRequestTask(UserManager user, boolean isLogin) {
            super(user);
            this.isLogin = isLogin;
        }

        /**
         * Called once per execute, so every retry reuses the same URL.
         */
        protected abstract String buildUrl();

        /**
         * Retries a 5xx response up to two times, doubling the delay from 1s.
         */
        @Override
        protected void execute() {
            String url = buildUrl();
            try {
                Response response;
                // Worked case of three 5xx answers in a row. After the first, tries becomes 2, so
                // the loop sleeps 1000 ms and retries. After the second, tries is 3, so it sleeps
                // 2000 ms. After the third, tries is 4, the loop exits and that 5xx goes to
                // onError. That is at most three requests and 3 s of waiting.
                int backoff = 1000;
                int tries = 1;
                do {
                    log.debug("URL %s", url);
                    Request.Builder requestBuilder = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url);

                    if (!allowRetry) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        FormBody.Builder formBodyBuilder = new FormBody.Builder();

                        String abTests = ExperimentsManager.getAllExperimentGroups();
                        // With no experiment groups no body is attached and the request stays a
                        // GET. Groups "a,b" turn it into a POST with ab_test=a and ab_test=b.
                        if (MathUtils.isNullOrEmpty(abTests) == false) {
                            String[] abList = abTests.split(",");
                            for (String ab : abList) {
                                formBodyBuilder.add("ab_test", ab);
                            }


                            requestBuilder.post(formBodyBuilder.build());
                        }
                    }


                    // The User-Agent header is set only when the first element of the pair is
                    // non-null.
                    Pair<String, String> userAgentInfo = DimensionUtils.getUserAgentInfo(FlapClient.this.context);

                    if (userAgentInfo.first != null) {
                        String userAgent = ShareHelper.buildUserAgent(userAgentInfo.first);
                        requestBuilder.header("User-Agent", userAgent);
                    }

                    Request request = requestBuilder.build();
                    Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                    response = call.execute();

                    ++tries;
                    // Any status from 500 to 599 retries while tries allows. 2xx and 4xx leave the
                    // loop at once.
                    if ((response.code() >= 500 && response.code() < 600) && tries <= 3) {
                        try {
                            log.info("RETRY attempt %s after %s ms: %s", tries, backoff, url);
                            Thread.sleep(backoff);
                            backoff *= 2;
                        } catch (Throwable e) {
                            try {
                                Logger.MAIN.warnThrowable(e);
                            } catch (Throwable t) {
                                // Do nothing.
                            }
                        }
                        // The failed response is closed before the next attempt so its connection
                        // is released. The final response is closed in the finally below.
                        response.close();
                    } else {
                        break;
                    }
                } while (true);
                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {

                        if (isLogin) {
                            String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                            FlintObject tree = JsonMapper.fromJson(responseText, FlintObject.class);
                            if (tree != null) {
                                onResponse(tree);
                            } else {
                                onError("Unexpected null response from " + url);
                            }
                        }
                    } else {
                        onError("Unexpected response: " + response.message());
                    }
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                log.errorThrowable(e);
                onError("unexpected exception: " + e);
            }
        }

        /**
         * No-op hooks. Subclasses override them to receive the parsed body or the error text.
         */
        protected void onResponse(FlintObject response) {
        }

        protected void onError(String message) {
        }
    }

    public class SimpleRequestTask extends RetryingRequestTask {
        /**
         * Set by start before scheduling. buildUrl returns it unchanged, so no FLAP parameters are
         * added to it.
         */
        String url;

        SimpleRequestTask(UserManager user) {
            // Not a login task, so a 200 body is never read.
            super(user, false);
        }

        @Override
        protected String buildUrl() {
            return url;
        }

        public SimpleRequestTask start(String url) {
            this.url = url;
            super.start();
            return this;
        }
    }

    private class FetchListsTask extends FlapTask {
        String sectionsPath;
        String pageKey;
        SectionListCallback callback;

        FetchListsTask(UserManager user) {
            super(user);
        }

        @Override
        protected void execute() {
            // sectionsPath comes from the config service. A null pageKey drops the pageKey pair.
            String url = buildUrl("/" + sectionsPath, context, "pageKey", pageKey);
            log.debug("flap.lists: url=%s", url);

            try {
                Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").
                        build();
                Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                Response response = call.execute();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String text = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                    SectionListResult sections = JsonMapper.fromJson(text, SectionListResult.class);
                    // A 200 goes straight to onSuccess with the parsed result, with no
                    // success-flag check as in the Map-based tasks.
                    callback.onSuccess(sections);

                }
                else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public FetchListsTask start(String sectionsPath, String pageKey, SectionListCallback callback) {
            this.sectionsPath = sectionsPath;
            this.pageKey = pageKey;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    /**
     * One class serves both /v1/social/read and /v1/social/unread. The action field picks the
     * endpoint, and the two start methods set it.
     */
    private class MarkReadTask extends FlapTask {
        String sectionId;
        String service;
        String action;
        Collection<FeedItem> items;
        ResultCallback<Map<String, Object>> callback;

        MarkReadTask(UserManager user) {
            super(user);
        }

        @Override
        protected void execute() {
            // Item ids go in a POST body, not in the URL: two items with ids a and b give
            // oid=a&oid=b.
            StringBuilder messageBuffer = new StringBuilder();
            // service is null for unread requests, so appendParams drops it from the URL.
            String url = buildUrl("/v1/social/" + action, context, "sectionid", sectionId, "service", service);

            if (items != null) {
                for (FeedItem item : items) {
                    if (messageBuffer.length() > 0) {
                        messageBuffer.append("&");
                    }
                    messageBuffer.append("oid=").append(UrlDecoder.encode(item.getId()));
                }
            }

            String message = messageBuffer.toString();
            log.debug("flap.%s: url=%s?%s", action, url, message);

            try {
                // The body string is turned into bytes with the platform default charset and
                // posted as a form.
                Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).post(RequestBody.create(message.getBytes(), MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"))).build();
                Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                Response response = call.execute();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                    Map<String, Object> responseMapJSON = JsonMapper.fromJson(responseText, Map.class);
                    if (responseMapJSON != null) {
                        boolean success = MathUtils.getBoolean(responseMapJSON, "success", false);
                        if (success) {
                            callback.onSuccess(responseMapJSON);
                        } else {
                            callback.onError(MathUtils.getString(responseMapJSON, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                // Here the IOException is not logged, and only its message is passed to the
                // callback.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }

        public void startRead(String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            super.start();
        }

        public void startUnread(String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            super.start();
        }
    }

    public class GalleNexTask extends FlapTask {

        ResultCallback<Map<String, Object>> callback;
        private String title;
        private String description;
        private MagazineVisibility visibility;
        private String category;
        private String link;

        GalleNexTask(UserManager user) {
            super(user);
        }

        protected void execute() {
            // MagazineVisibility is written out through toString(). A null description, category
            // or link is left out of the URL.
            String url = buildUrl("/v1/curator/createMagazine", context, "magazineVisibility", visibility, "title", title,
                    "description", description, "magazineCategory", category, "link", link);
            log.debug("flap.galleNex: url=%s", url);
            // postForm blocks this thread. The callback receives the parsed map only when the
            // success flag is true.
            postForm(callback, url, this);
        }

        /**
         * Logs, stores every field, then schedules. The returned task has already been started.
         */
        public GalleNexTask start(String title, String description, MagazineVisibility visibility, String category, String link, ResultCallback<Map<String, Object>> callback) {
            log.debug("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);
            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            super.start();
            return this;
        }
    }

    public class DeleteMagazineTask extends FlapTask {

        private String target;
        ResultCallback<Map<String, Object>> callback;

        DeleteMagazineTask(UserManager user) {
            super(user);
        }

        protected void execute() {
            // A null target drops the target pair, and the request goes out with only the common
            // parameters.
            String url = buildUrl("/v1/curator/destroyMagazine", context, "target", target);
            log.debug("flap.deleteMagazine: url=%s", url);
            postForm(callback, url, this);
        }

        public DeleteMagazineTask start(String magazine, ResultCallback<Map<String, Object>> callback) {
            log.debug("deleting magazine %s", magazine);
            this.target = magazine;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    private class RemoveContributorTask extends FlapTask {

        private String target;
        ResultCallback<Map<String, Object>> callback;
        private String contributorId;

        RemoveContributorTask(UserManager user) {
            super(user);
        }

        protected void execute() {
            // Sends the magazine as target and the contributor as contributorid.
            String url = buildUrl("/v1/curator/removeContributor", context, "target", target, "contributorid", contributorId);
            log.debug("flap.removeContributor: url=%s", url);
            postForm(callback, url, this);
        }

        public RemoveContributorTask start(String magazine, String contributor, ResultCallback<Map<String, Object>> callback) {
            log.debug("remove contributor %s from %s", contributor, magazine);
            this.target = magazine;
            this.callback = callback;
            this.contributorId = contributor;
            super.start();
            return this;
        }
    }

    public class RemoveItemTask extends FlapTask {

        private String target;
        ResultCallback<Map<String, Object>> callback;
        private String itemUrl;
        private String itemId;

        RemoveItemTask(UserManager user) {
            super(user);
        }

        @Override
        protected void execute() {
            // The item's source URL, id and the magazine target travel as url, oid and target. A
            // null source URL is simply left out.
            String url = buildUrl("/v1/social/destroy", context, "url", itemUrl, "oid", itemId, "target", target);
            log.debug("flap.removeItemFromMagazine: url=%s", url);
            postForm(callback, url, this);
        }

        public RemoveItemTask start(String target, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            log.debug("Removin item %s from magazine %s", item.getTitle(), target);
            this.target = target;
            this.itemId = item.getId();
            this.itemUrl = item.getSourceURL();
            this.callback = callback;
            super.start();
            return this;
        }
    }

    private class EditCoverTask extends FlapTask {

        ResultCallback<Map<String, Object>> callback;
        private String target;
        private FeedItem coverItem;

        EditCoverTask(UserManager user) {
            super(user);
        }

        protected void execute() {
            String url;
            if (coverItem == null) {
                // A null cover sends key=coverItemId&value= with an empty string. The empty string
                // is not null, so appendParams keeps the pair.
                url = buildUrl("/v1/curator/editMagazine", context, "target", target, "key", "coverItemId", "value", "");

            } else {
                String imageUrl = coverItem.getImageUrl();

                // With an image URL the pairs come out as
                // &key=coverItemId&key=imageURL&value=<id>&value=<imageUrl>. Without one, both
                // guards are false, and the URL holds only &key=coverItemId&value=<id>.
                url = buildUrl("/v1/curator/editMagazine", context, "target", target, "key", "coverItemId", imageUrl != null,
                        "key", "imageURL", "value", coverItem.getId(), imageUrl != null, "value", imageUrl);
            }
            log.debug("flap.editMagazine: url=%s", url);
            postForm(callback, url, this);
        }

        public EditCoverTask start(String target, FeedItem cover, ResultCallback<Map<String, Object>> callback) {
            // The log line needs a title, but the task is scheduled whether or not the cover or
            // its title is null.
            if (cover != null && cover.getTitle() != null) {
                log.debug("promoting item %s to cover of magazine %s", cover.getTitle(), target);
            }
            this.target = target;
            this.coverItem = cover;
            this.callback = callback;
            super.start();
            return this;
        }
    }

    class EditMagazineTask extends FlapTask {

        ResultCallback<Map<String, Object>> callback;
        private String target;
        private MagazineVisibility visibility;
        private String title;
        private boolean contributorsCanInvite;
        private String description;
        private String category;

        EditMagazineTask(UserManager user) {
            super(user);
        }

        protected void execute() {
            // Keys and values are listed separately but guarded by the same conditions, so both
            // lists stay in matching order. With description null and category c, the URL holds
            // key=magazineVisibility&key=title&key=magazineContributorsCanInviteOthers&key=magazineCategory,
            // then value=<visibility>&value=<title>&value=<true|false>&value=c.
            String url = buildUrl("/v1/curator/editMagazine", context, "target", target, "key", "magazineVisibility",
                    "key", "title", description != null, "key", "description", "key", "magazineContributorsCanInviteOthers",
                    category != null, "key", "magazineCategory",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    "value", contributorsCanInvite,
                    category != null, "value", category);
            log.debug("flap.editMagazine: url=%s", url);
            postForm(callback, url, this);
        }

        public EditMagazineTask start(String target, MagazineVisibility visibility, String title, String description, String category, boolean contributorsCanInvite, ResultCallback<Map<String, Object>> callback) {
            log.debug("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s",
                    target, title, description, visibility, category);
            this.target = target;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            super.start();
            return this;
        }
    }

    private class FollowListTask extends FlapTask {

        /**
         * Default service value. start only replaces it with a non-empty argument, so both null
         * and empty keep the default.
         */
        public String service = "flipboard";
        ResultCallback<Map<String, Object>> callback;
        public SuggestedFollowType endpointType;
        public List<String> emails;
        public String userId;
        public String pageKey;
        public boolean showStaffPicks;

        FollowListTask(UserManager user) {
            super(user);
        }

        protected void execute() {
            // Each email is lowercased, given the literal suffix friend and hashed by
            // MathUtils.hashEmail. The same address in different case therefore yields the same
            // value.
            ArrayList<String> hashedEmails =  null;
            if (emails != null) {
                hashedEmails = new ArrayList<String>();
                for (String email : emails) {
                    hashedEmails.add(MathUtils.hashEmail(email.toLowerCase() + "friend"));
                }
            }
            // A null hashedEmails drops the email pair, and a list repeats email once per entry.
            // showStaffPicks is a Boolean in value position, so it is always sent as true or
            // false.
            String url = buildUrl(endpointType.endpoint, context, "pageKey", pageKey, "service", service, "serviceUserid", userId, "email", hashedEmails, "showStaffPicks", showStaffPicks);
            log.debug("flap.followList: url=%s", url);
            postForm(callback, url, this);
        }

        /**
         * Used for suggested follows. emails stays null here, so no email pair is sent.
         */
        void start(String userId, String pageKey, SuggestedFollowType endpoint, boolean getStaffPicks, String service, ResultCallback<Map<String, Object>> callback) {
            this.userId = userId;
            this.pageKey = pageKey;
            this.endpointType = endpoint;
            this.showStaffPicks = getStaffPicks;
            if (!MathUtils.isNullOrEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.start();
        }

        /**
         * showStaffPicks stays false and pageKey stays null, so only the staff-picks flag of the
         * two is sent.
         */
        void startFromEmail(String userId, List<String> emails, String service, ResultCallback<Map<String, Object>> callback) {
            this.userId = userId;
            this.emails = emails;
            this.endpointType = SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!MathUtils.isNullOrEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            super.start();
        }
    }

    /**
     * Task for liking or unliking an item.
     */
    private class LikeTask extends FlapTask {
        final FeedItem item;
        ServiceLoginLauncher listener;
        boolean like;

        LikeTask(UserManager user, Section section, FeedItem item) {
            super(user);
            this.item = item;
        }

        @Override
        protected void execute() {
            String action = like ? "like" : "unlike";
            // oid is the item's social activity id, not its plain id.
            String url = buildUrl("/v1/social/" + action, context, "oid", item.getSocialActivityId());
            log.debug("flap.%s: url=%s", action, url);

            try {
                Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").
                        build();
                Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                Response response = call.execute();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                    Map<String, Object> responseMapJSON = JsonMapper.fromJson(responseText, Map.class);
                    if (responseMapJSON != null) {
                        boolean success = MathUtils.getBoolean(responseMapJSON, "success", false);
                        if (success) {
                            listener.onSuccess((responseMapJSON));
                        } else {
                            // On failure, an action of relogin with an error message asks the
                            // listener to start a login for the named service. A failure without
                            // an errormessage calls the listener not at all.
                            String action2 = MathUtils.getString(responseMapJSON, "action", null);
                            String errorMessage = MathUtils.getString(responseMapJSON, "errormessage", null);
                            if (errorMessage != null) {
                                if (action2 != null && action2.equals("relogin")) {
                                    listener.startServiceLogin(MathUtils.getString(responseMapJSON, "service", null), errorMessage);
                                } else {
                                    listener.onError(MathUtils.getString(responseMapJSON, "errormessage", null));
                                }
                            }
                        }
                    } else {
                        listener.onError("Unexpected null response from flap");
                    }
                } else {
                    listener.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                listener.onError("unexpected exception: " + e);
            } finally {
                // Clearing the listener releases it after the single response.
                listener = null;
            }
        }

        /**
         * @param like    True if this is a 'like' request, False if its an 'unlike'
         * @param listener Callback
         * @return this
         */
        public LikeTask start(boolean like, ServiceLoginLauncher listener) {
            this.like = like;
            this.listener = listener;
            super.start();
            return this;
        }
    }

    /**
     * Task for sharing an item.
     */
    private class ShareTask extends FlapTask {
        final FeedItem item;
        ResultCallback<Map<String, Object>> callback;

        ShareTask(UserManager user, Section section, FeedItem item) {
            super(user);
            this.item = item;
        }

        @Override
        protected void execute() {
            // The service comes from the item, so the share goes to the item's own service.
            String url = buildUrl("/v1/social/share", context, "oid", item.getSocialActivityId(), "service", item.getService());
            log.debug("flap.share: url=%s", url);

            try {
                Request request = FlipboardManager.getInstance().getNetworkManager().requestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").
                        build();
                Call call = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(request);
                Response response = call.execute();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String responseText = FlipboardManager.getInstance().getNetworkManager().readBody(response);
                    Map<String, Object> responseMapJSON = JsonMapper.fromJson(responseText, Map.class);
                    if (responseMapJSON != null) {
                        boolean success = MathUtils.getBoolean(responseMapJSON, "success", false);
                        if (success) {
                            // Ad share metrics are logged only after the server confirms success,
                            // and before the callback runs.
                            AdMetricValues adMetrics = item.getAdMetricValues();
                            if (adMetrics != null) {
                                AdManager2.logAdMetricDefault(adMetrics.getShare(), null, false, false);
                            }
                            callback.onSuccess(responseMapJSON);
                        } else {
                            callback.onError(MathUtils.getString(responseMapJSON, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                log.errorThrowable(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }

        public ShareTask start(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            super.start();
            return this;
        }
    }


}
