/*
 * Declares the server endpoints as Retrofit suspend calls. Most return an ApiResult that holds
 * either the decoded body or an ErrorResponse, while searchSections alone returns a plain
 * Response. The {uid} path placeholders have no matching parameter; the request interceptor built
 * in FlapServiceFactory swaps them for a user id and appends shared query values. A List given to
 * @Query or @Field is sent as one repeated parameter per element, and null values are left out.
 */
package almevex

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.ErrorResponse
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.SearchResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.slack.eithernet.ApiResult
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FlapService {
    @GET("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getBellSubscriptions(): ApiResult<FlapListResponse<Magazine>, ErrorResponse>

    /**
     * updateBellStatus and removeBellStatus share one path and rawSections query, and differ only
     * in HTTP method: POST versus DELETE.
     */
    @POST("v1/bellnotifications/status/{uid}")
    suspend fun updateBellStatus(@Query("rawSections") sections: String): ApiResult<FlapResult, ErrorResponse>

    @DELETE("v1/bellnotifications/status/{uid}")
    suspend fun removeBellStatus(@Query("rawSections") sections: String): ApiResult<FlapResult, ErrorResponse>



    // Content

    @GET("v1/content/flipus")
    suspend fun getFlipus(@Query("url") url: String): ApiResult<FlipusResult, ErrorResponse>



    // Social

    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(@Query("oid") socialIds: List<String>, @Query("global") isGlobal: Boolean): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Same oid list encoding as getCommentary, but without the global flag.
     */
    @GET("v1/social/activity/{uid}")
    suspend fun getActivity(@Query("oid") socialIds: List<String>): ApiResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/comment/{uid}")
    suspend fun getComment(@Query("oid") commentId: String): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * pageKey and parent default to null, so a call that leaves them out omits both parameters;
     * passing either adds it to the query.
     */
    @GET("v1/social/comments/{uid}")
    suspend fun getComments(@Query("oid") socialIds: List<String>,
                              @Query("limit") limit: Int,
                              @Query("pageKey") pageKey: String? = null,
                              @Query("parent") parentCommentId: String? = null): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * Mixes body fields and URL queries: text, oid, target and url go form-encoded in the body,
     * while the rest are query values. Its path has no {uid}, and because userid is passed here,
     * the interceptor keeps it instead of adding the stored user id.
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment")
    suspend fun shareWithComment(@Field("text") text: String,
                                   @Field("oid") oid: String,
                                   @Field("target") target: String,
                                   @Field("url") url: String,
                                   @Query("service") service: String,
                                   @Query("userid") userId: String,
                                   @Query("magazineUserid") magazineUserId: String,
                                   @Query("link") link: List<String>): ApiResult<StringFlapResult, ErrorResponse>


    /**
     * url and fuid are nullable and dropped from the query when null; the other four are always
     * sent.
     */
    @POST("v1/social/flagItem/{uid}")
    suspend fun flagItem(@Query("oid") socialId: String,
                        @Query("section") sectionId: String,
                        @Query("url") source: String?,
                        @Query("type") type: String,
                        @Query("commentid") commentId: String,
                        @Query("fuid") commentAuthorId: String?): ApiResult<CommentaryResult, ErrorResponse>

    /**
     * When parent is null, that form field is left out of the body; force is sent in the URL
     * instead.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun postReply(@Field("oid") socialId: String,
                            @Field("text") commentText: String,
                            @Field("link") link: List<String>,
                            @Field("parent") parentId: String?,
                            @Query("force") force: Boolean): ApiResult<CommentPostResult, ErrorResponse>

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun removeReply(@Field("oid") socialId: String,
                              @Field("target") commentId: String): ApiResult<FlapResult, ErrorResponse>

    /**
     * A GET that sends one serviceUserid parameter per id in userIds, plus a single service value.
     */
    @GET("v1/social/block/{uid}")
    suspend fun blockUsers(@Query("serviceUserid") userIds: List<String>,
                        @Query("service") service: String): ApiResult<CommentaryResult, ErrorResponse>



    // Section search

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchSections(@Query("q") searchQuery: String,
                               @Query("see_more") searchType: String): Response<SearchResult>


    // Image hosting

    @GET("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl(): ApiResult<StringFlapResult, ErrorResponse>

    /**
     * Sends the image as the raw request body, with width, height and the shortUrl string as query
     * values.
     */
    @POST("v1/social/imageURL/{uid}")
    suspend fun uploadImage(@Query("width") imageWidth: Int,
                           @Query("height") imageHeight: Int,
                           @Query("reserved") shortUrl: String,
                           @Body imageFile: RequestBody): ApiResult<StringFlapResult, ErrorResponse>

}
