/*
 * Retrofit interface for the issue tracker's REST service, whose implementation is built by
 * BugbotClientHolder. Clients can create an issue, upload a fixed set of diagnostic files to it,
 * search users, fetch a selected section from any URL and read an issue back. The first three
 * return RxJava types that do nothing until subscribed. The last two are suspend functions and
 * must be called from a coroutine.
 */
package app.bugreport

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface BugbotApi {
    @POST("issue")
    @Headers(
        "Content-Type: application/json;charset=UTF-8"
    )
    /**
     * The issue is serialized to JSON by the Gson converter the holder installs, and the reply is
     * parsed into IssueResponse the same way.
     */
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    @POST("issue/{issueIdOrKey}/attachments")
    @Multipart
    @Headers(
        "X-Atlassian-Token: no-check"
    )
    /**
     * Each part name embeds a closing quote and a filename, so the Content-Disposition header
     * Retrofit builds reads name="file"; filename="history.json". Every part is therefore sent
     * under the field name "file" with its own filename. The Completable only reports success or
     * failure and ignores any response body.
     */
    fun uploadAttachments(
        @Path("issueIdOrKey") issueIdOrKey: String,
        @Part("file\"; filename=\"history.json") history: RequestBody
        , @Part("file\"; filename=\"selectedSection.json") selectedSection: RequestBody
        , @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody
        , @Part("file\"; filename=\"userState.json") userState: RequestBody
        , @Part("file\"; filename=\"appSharedPrefs.json") appSharedPrefs: RequestBody
        , @Part("file\"; filename=\"userSharedPrefs.json") userSharedPrefs: RequestBody
        , @Part("file\"; filename=\"favorites.json") favorites: RequestBody
        , @Part("file\"; filename=\"apiRequests.json") requests: RequestBody
        , @Part("file\"; filename=\"adRequests.json") adRequests: RequestBody
        , @Part("file\"; filename=\"screenshot.jpg") screenshot: RequestBody
        , @Part("file\"; filename=\"experiments.txt") experiments: RequestBody
        , @Part("file\"; filename=\"networkInfo.json") networkInfo: RequestBody
        , @Part("file\"; filename=\"config.json") config: RequestBody
        , @Part("file\"; filename=\"logcat.txt") logcat: RequestBody
    ): Completable

    @GET("user/search?username=")
    fun searchUsers(
        @Query("query") query: String
    ): Observable<List<User>>

    @GET
    suspend fun fetchSelectedSection(@Url url: String): SelectedSection

    /**
     * The project prefix is fixed in the path, so a key of "123" requests issue/FL-123, and
     * callers pass only the numeric part.
     */
    @GET("issue/FL-{issueKey}")
    suspend fun getIssue(@Path("issueKey") issueKey: String): Issue
}
