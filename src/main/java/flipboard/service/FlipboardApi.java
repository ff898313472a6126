/*
 * Declares the HTTP calls the client makes to the FLAP server as a Retrofit interface. Each
 * method's annotations give the verb, the relative path, any fixed query flags, and how each
 * argument travels: query parameter, form field, header, multipart part or raw body. Retrofit
 * generates the implementation that builds and runs the request. Nearly every method returns an
 * RxJava Observable that emits the converted body, one returns a plain Call, and a few return a
 * raw ResponseBody or a Response wrapper so callers can read status and headers. Retrofit drops
 * any single-valued object argument passed as null, so optional values are passed as null rather
 * than empty.
 */
package flipboard.service;

import flipboard.galleNex.GalleNexResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import com.flipboard.data.models.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import io.reactivex.rxjava3.core.Observable;

/**
 * Retrofit builds the implementation from these annotations when the interface is created. A path
 * beginning with a slash, as in the edu user calls, resolves against the host root and ignores the
 * path part of the base URL.
 */
public interface FlipboardApi {

    /**
     * Ask the server to shorten a section.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionid,
                                               @Field("title") String title, @Field("imageURL") String imageURL,
                                               @Field("createAction") String createAction,
                                               @Field("event_data.rootTopic") String rootTopic);

    /**
     * Retrieve a page of the "experts" among the members of the target.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target,
                                               @Query("limit") int max,
                                               @Query("pageKey") String pageKey);

    /**
     * Same endpoint as the expert listing, but with no filter. Pass the pageKey taken from a
     * previous page, or null to send no pageKey at all.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMembers(@Query("target") String target,
                                                  @Query("limit") int max,
                                                  @Query("pageKey") String pageKey);

    /**
     * Join and leave are both plain GETs that carry only the target, and both answer with a
     * CommunityListResult.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String target);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String target);

    /**
     * The member id is sent under the ownerid parameter name.
     */
    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getMemberCommunities(
            @Query("ownerid") String memberId);

    /**
     * Primitives are written in their string form, so undo goes out as true or false and ts as a
     * decimal number. The magazine argument is sent as the generic entity parameter.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> submitNegativePreference(@Query("type") String type,
                                                   @Query("entity") String magazine,
                                                   @Query("context") String context,
                                                   @Query("ts") long version,
                                                   @Query("undo") boolean isEnabled);

    /**
     * Fetches comments for one item. The activity and commentary calls below take a List instead,
     * and Retrofit repeats oid once per element.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String itemId);

    /**
     * Each list element becomes its own oid parameter, and an empty list sends no oid at all.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getActivity(@Query("oid") List<String> itemId);

    /**
     * global is a primitive boolean, so it can never be null and is always sent.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> itemIds, @Query("global") boolean global);

    /**
     * Form-encoded, with each MentionLink sent as its own link field after the string converter
     * turns it into text. force goes in the query string, not the form body.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String itemId, @Field("text") String commentText,
                                                         @Field("link") List<MentionLink> mentions, @Field("parent") String commentToReplyTo,
                                                         @Query("force") boolean mentionOnlyInTheMessageText);

    /**
     * Both ids go in the form body: target is the reply to remove and oid is the item sent with
     * it.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String itemId, @Field("target") String commentIdToRemove);
    /**
     * List all users in the EDU group.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * List users in the EDU group with one of the provided edu ids.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... eduIds);

    /**
     * The reserved value returned here is the one passed as the reserved argument of uploadImage.
     */
    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards();

    /**
     * The image goes out as the raw body with whatever content type the RequestBody carries. Width
     * and height are query parameters, and a null reserved value is dropped.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody missiblePayload);

    /**
     * The type=Avatar flag is fixed in the path, and the body is sent exactly as given.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody image);

    /**
     * PUT to a URL supplied at call time. Each string in the cookie set becomes its own Cookie
     * header. The three parts are named screenshot.jpg, ad.json and metadata.json in their
     * form-data dispositions. Because the return type is Response, a non-2xx status arrives as a
     * value to inspect instead of an error.
     */
    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadAdArchive(@Url String url, @Header("Cookie") Set<String> cookies,
                                                @Part("screenshot.jpg") RequestBody screenshot,
                                                @Part("ad.json") RequestBody adJson,
                                                @Part("metadata.json") RequestBody metadataJson);

    /**
     * The updateBoard endpoint acts according to which add and remove parameters are present. This
     * variant edits the title and description, and, as in every updateBoard variant, version is a
     * primitive int that is always sent.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardInfo(@Query("boardId") String boardId,
                                        @Query("title") String title,
                                        @Query("description") String description,
                                        @Query("version") int version);

    /**
     * Sends one addExclusion value. The list variant below repeats that key once per element.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardExclusion(@Query("boardId") String boardId,
                                          @Query("addExclusion") String exclusion,
                                          @Query("version") int version);

    /**
     * Adds and removes in one request. A null or empty list leaves its key out, and a null ranking
     * is omitted too.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId,
                                              @Query("addExclusion") List<String> addExclusions,
                                              @Query("removeExclusion") List<String> removeExclusions,
                                              @Query("ranking") String rankingValue,
                                              @Query("version") int version);

    /**
     * Lists become repeated keys. For example, removeSections [a, b] becomes
     * removeSection=a&removeSection=b.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSectionsAndExclusions(@Query("boardId") String boardId,
                                                         @Query("removeSection") List<String> removeSections,
                                                         @Query("addExclusion") List<String> addExclusions,
                                                         @Query("version") int version);

    /**
     * Both add and remove lists can be sent together. If one is null or empty, only the other kind
     * of change goes out.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId,
                                            @Query("addSection") List<String> addSections,
                                            @Query("removeSection") List<String> removeSections,
                                            @Query("version") int version);

    /**
     * Single-section form of the add, sent as one addSection value.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardSection(@Query("boardId") String boardId,
                                        @Query("addSection") String addSection,
                                        @Query("version") int version);

    /**
     * Each magazine id becomes a separate addMagazines parameter.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardMagazines(@Query("boardId") String boardId,
                                          @Query("addMagazines") List<String> addMagazines,
                                          @Query("version") int version);

    /**
     * Removes one section per call. Use updateBoardSections to remove several at once.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(@Query("boardId") String boardId,
                                           @Query("removeSection") String magazineSectionId,
                                           @Query("version") int version);

    /**
     * boardIds is a single string, so several ids have to be combined into that one value before
     * the call.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardsByIds(@Query("boardIds") String boardsIds);

    /**
     * A form POST, unlike the GET-based createBoardWithTopic. An empty section list sends no
     * addSection fields.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String boardTitle,
                                    @Field("description") String description,
                                    @Field("addSection") List<String> magazineSectionIds);

    /**
     * Every id in the list goes out as a repeated boardId parameter in one GET.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * This method will return recommended boards.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Request a magic link for logging in with the given email.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * The path ends in a literal 0 rather than the uid placeholder. Email and token go in the
     * query string, and Retrofit sends the POST with an empty body.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    /**
     * The nostream=true flag is fixed, and the reply is parsed into a SearchResultStream. A null
     * next leaves out see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String next);

    /**
     * count is a boxed Integer, so null omits aggregate_result_count entirely.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsByCount(@Query("q") String query, @Query("aggregate_result_count") Integer count);

    /**
     * Same search without the nostream flag. The body is handed back unparsed, and the subscriber
     * must read and close it.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String next);

    /**
     * No fixed flags at all; only q is added, and the raw body is returned as with the medium
     * variant.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsSimple(@Query("q") String query);

    /**
     * Create a board from a board title and a root topic.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithTopic(@Query("title") String boardTitle,
                                             @Query("rootTopic") String rootTopic,
                                             @Query("addSection") List<String> addSection);

    /**
     * Sends just the topicId and parses the reply as a CustomizeBoardResponse.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * The member id is sent as ownerid, the same name the community lookup uses.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String memberId);

    /**
     * The Content-Encoding header only declares deflate. Retrofit sends the RequestBody bytes
     * unchanged, so the caller has to compress them first. The Content-Type listed here overrides
     * whatever type the body carries. A null revision drops that parameter, while userid is always
     * sent.
     */
    @Headers( {"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userid, @Query("revision") Integer revision, @Body RequestBody json);

    /**
     * A null revision omits the parameter and leaves only the fixed type=user flag.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * forget is a boxed Boolean, so null leaves forgetCurrentAccount out of the form, while false
     * sends it.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forget);

    /**
     * All three values are form fields, and any that is null is skipped.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String access_token, @Field("tokenType") String oauth2);

    /**
     * Like loginWithToken, with the API server URL added as a fourth form field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSso(@Field("service") String service, @Field("access_token") String access_token, @Field("tokenType") String oauth2, @Field("api_server_url") String url);

    /**
     * Same endpoint as fetchUserInfo, plus a revisions value that is always sent because it is a
     * primitive int.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    /** The user info as the server has it now (no revision given). */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> fetchUserInfo();

    /**
     * slToken is sent as an SL-Token header rather than a form field. When it is null, Retrofit
     * leaves the header off.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    /**
     * Mirrors loginWithSso field for field, but posts to the connect endpoint.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSso(@Field("service") String service, @Field("access_token") String access_token, @Field("tokenType") String oauth2, @Field("api_server_url") String url);

    /**
     * Empty-bodied POST. The reply is parsed into a plain Object, so its shape is not checked.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Only the new email is sent. The result wraps a String.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * Email and password go in the same form, and a null one is left out.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * Null text fields are left out of the form, while generateUsername is a primitive and always
     * goes out as true or false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfileDetails(@Field("realName") String name,
                                       @Field("image") String image,
                                       @Field("description") String description,
                                       @Field("username") String username,
                                       @Field("generateUsername") boolean createNewUsername);

    /**
     * Shares the profile endpoint but sends only the privateProfile flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updatePrivacy(@Field("privateProfile") boolean privateProfile);

    /**
     * No arguments, so the POST body is empty.
     */
    @POST("v1/flipboard/resendLastEmailConfirmation/{uid}")
    Observable<FlapObjectResult> resendEmailConfirmation();

    /**
     * Each id becomes a serviceUserid parameter, and one service value applies to the whole batch.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> id, @Query("service") String flipboard);

    /**
     * Same parameter layout as blockUsers, on the unblock path.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> user_id, @Query("service") String flipboard);

    /**
     * Both passwords travel as form fields in the POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    /**
     * service is the only filter; a null service sends the bare path.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blockedUsers(@Query("service") String service);

    /**
     * Get the followers of a user on the flipboard service, paged with key.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String uid, @Query("pageKey") String pageKey);

    /**
     * Returns a CheckEmailResponse for the email sent as a query parameter.
     */
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * Same pattern as checkEmail, for a username.
     */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * GET form of updateFeed that returns the raw body. sections is one string.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getFeedUpdate(@Query("sections") String sections);

    /**
     * Streaming stops Retrofit from buffering the body, so the subscriber must read and close the
     * ResponseBody itself. pageKey is marked encoded, so it goes into the URL as passed and must
     * already be percent-encoded. The POST carries no body.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> fetchFeedPage(
            @Query("sections") String sections,
            @Query("limit") int limit,
            @Query(value = "pageKey", encoded = true) String pageKey,
            @Query("ngl") boolean asNgl);


    /**
     * The explicit query parameters come first, followed by one parameter per sectionsToCache
     * entry, using each value's string form. A null key or value in that map makes Retrofit throw.
     * sectionProviders is the request body, and the reply is again streamed unbuffered.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedWithCoverSections(
            @Query("sections") String sections,
            @Query("wasAutoRefresh") boolean wasAutoRefresh,
            @Query("limit") int limit,
            @Query("coverSections") String coverSections,
            @Query("ngl") boolean asNgl,
            @QueryMap Map<String, Object> sectionsToCache,
            @Body RequestBody sectionProviders);

    /**
     * Shorten the given URL.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String sectionTitle);

    /**
     * Lengthen a shortened URL.
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * A null pageKey sends no paging parameter.
     */
    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    /**
     * vote is sent as whatever string the caller gives.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteOnItem(@Query("oid") String itemId, @Query("vote") String vote);

    /**
     * Only the registration id is sent.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    /**
     * Sends both the user id and the registration id.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    /**
     * Any of the four arguments left null drops out of the query.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemByType(@Query("oid") String itemId, @Query("section") String magazineSectionId, @Query("url") String url, @Query("type") String type);

    /**
     * type is fixed to reportUser in the path, so fuid and section are the only variable parts.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String itemId, @Query("section") String magazineSectionId);

    /**
     * Flags by section and type alone, with no item id.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemInSection(
    @Query("section") String magazineSectionId, @Query("type") String type);

    /**
     * Each null argument is dropped, so callers can pass only the ids that apply to the report.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithDetails(@Query("oid") String itemId,
                                                   @Query("section") String magazineSectionId,
                                                   @Query("url") String url,
                                                   @Query("type") String type,
                                                   @Query("commentid") String commentId,
                                                   @Query("fuid") String fuid);

    /**
     * Query parameters carry the identifiers, and the wrapper object becomes the body through the
     * configured converter. needsSignedUrl is always sent.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId,
                                 @Query("section") String sectionId,
                                 @Query("type") String type,
                                 @Query("needsSignedUrl") boolean needsSignedUrl,
                                 @Body AdReportingBodyFlapWrapper body);

    /**
     * username is sent alongside the id list, and a null username is omitted.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> id, @Query("service") String flipboard, @Query("username") String username);

    /**
     * Same parameter layout as followUsers, on the unfollow path.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> id, @Query("service") String flipboard, @Query("username") String username);

    /**
     * service is the only form field.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * The fixed nostream=1 and flushCache=1 flags make this a non-streaming call whose reply is
     * parsed into a FeedItemStream. The POST body is empty.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> refreshFeedStream(@Query("sections") String groupedUserSectionsCSV);

    /**
     * Like and unlike are both empty-bodied POSTs with the item id in the query.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String itemId);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String itemId);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfter(@Field("moveId") String anchorId, @Field("anchorId") String targetId);

    /**
     * Three form fields. A null description or visibility is left out.
     */
    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    Observable<GalleNexResponse> galleNex(@Field("title") String magazineTitle,
                                               @Field("description") String description,
                                               @Field("magazineVisibility") String magazineVisibility
    );

    /**
     * The four key parameters are fixed in the path, and the value parameters are appended after
     * them in declaration order: visibility, title, description, then the boolean written as true
     * or false. A null String value drops its entry and shifts the later ones forward.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazineSettings(@Query("target") String magazineSectionId,
                                                    @Query("value") String magazineVisibility,
                                                    @Query("value") String magazineTitle,
                                                    @Query("value") String magazineDescription,
                                                    @Query("value") boolean chhanged);

    /**
     * A single key/value pair: the item id is sent as value for the fixed magazinePinnedItem key.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> setMagazinePinnedItem(@Query("target") String magazineSectionId,
                                                     @Query("value") String itemId);

    /** Calls an action url the server gave (absolute, or relative to the FLAP base url). */
    @GET
    Observable<FlipboardBaseResponse> performActionUrl(@Url String actionUrl);

    /** Calls the action url baseUrl with arg appended to it (an empty arg calls baseUrl as it is). */
    default Observable<FlipboardBaseResponse> performAction(String baseUrl, String arg) {
        // Plain string concatenation with no separator, so baseUrl must end where arg should
        // start. For example, base .../action?id= with arg 42 gives .../action?id=42.
        return performActionUrl(baseUrl + arg);
    }

    /**
     * Sends the magazine's section id as sectionid.
     */
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(
            @Query("sectionid") String magazineSectionId);

    /**
     * The user id is sent as contributorid.
     */
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(
            @Query("contributorid") String userId);

    /**
     * Both the magazine id and the invite token go in the query of a GET.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptContributorInvite(
            @Query("target") String magazineSectionId,
            @Query("inviteToken") String inviteToken);

    /**
     * Both lists become repeated form fields, target once per link and link once per mention.
     * Empty lists add nothing.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composePost(
            @Field("message") String message,
            @Field("service") String service,
            @Field("url") String url,
            @Field("sectionid") String magazineSectionId,
            @Field("target") List<String> httpLinks,
            @Field("link") List<MentionLink> mentions);

    /**
     * This returns a plain Call rather than Observable. Null eTag or If-Modified-Since values drop their
     * headers, which turns the request into an unconditional fetch.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFileConditional(@Path("fileName") String fileName, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String ims, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Like the conditional Call variant, but wrapped as an Observable of Response. A 304 or any
     * other non-2xx reply is emitted as a Response instead of an error. Each extraParams entry
     * becomes one more query parameter.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName, @Header("If-None-Match") String eTag, @Header("If-Modified-Since") String ims, @Query("lang") String lang, @Query("locale") String locale, @QueryMap Map<String, Object> extraParams);

    /**
     * Only the section id is sent.
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String magazineSectionId);

    /**
     * Fixed path and premium=1 flag, with no uid segment and no arguments.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuide();

    /**
     * lat and lon are written in Java's default decimal form, and pageKey is fixed to local in the
     * path.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    /**
     * Get the user's carousel favorites.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int rev,
                                                @Query("localTime") long localTime);

    /**
     * Add multiple favorites.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int rev,
                                                   @Field("sections") List<String> sections);


    /**
     * Add a single favorite.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavoriteSection(@Query("version") int rev,
                                                         @Field("sectionId") String sectionId,
                                                         @Field("title") String title,
                                                         @Field("imageURL") String imageUrl);

    /**
     * Remove favorites.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int rev,
                                                  @Field("sections") List<String> sections);

    /**
     * Accepts any Iterable, and each element becomes a removeSections form field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselRemovals(@Field("removeSections") Iterable<String> sectionsToRemove);

    /**
     * Same as the removal opt-out, with each element sent as an addSections field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselAdditions(@Field("addSections") Iterable<String> sectionsToAdd);

    /**
     * rawSections is a single query string, and the POST body is empty.
     */
    @POST("v1/bellnotifications/status/{uid}")
    Observable<FlapObjectResult> updateBellStatus(@Query("rawSections") String sections);

    /**
     * Move a favorite from one index to another.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int lastSeenRev,
                                               @Field("fromIndex") int fromIndex,
                                               @Field("toIndex") int toIndex);




}
