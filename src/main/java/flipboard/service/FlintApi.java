/*
 * Retrofit service interface in which each method describes one HTTP call and returns an RxJava
 * Observable of the parsed response. With Retrofit's Rx adapter, a request is made only when the
 * Observable is subscribed. queryFeed, sendImpression, sendClick and sendMetric post form-encoded
 * bodies to /query, /impression, /click and /metric. getAdContentUrl is a GET. Each POST carries
 * the ab_test list, and the feed query also carries the ad targeting and consent fields.
 */
package flipboard.service;

import flipboard.model.FeedItemStream;
import flipboard.model.FlintObject;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import io.reactivex.rxjava3.core.Observable;

/**
 * Service calls for feed queries, ad tracking and ad content. Fields annotated Field go in the
 * request body and Query fields are query parameters.
 */
public interface FlintApi {
    /**
     * Retrofit leaves out a Field whose value is null, so the boxed parameters are optional, while
     * the int pageIndex is always sent. A List field is sent once per element, for example
     * ab_test=a&ab_test=b. The three Query values go in the URL, not the body.
     */
    @FormUrlEncoded
    @POST("/query")
    Observable<FlintObject> queryFeed(
            @Field("feed_id") String feedId,
            @Field("partner_id") String partnerId,
            @Field("topic_feed_ids") List<String> topicFeedIds,
            @Field("page_index") int pageIndex,
            @Field("ad_override") String adOverride,
            @Field("order_override") String orderOverride,
            @Field("impression_value") String impressionValue,
            @Field("impression_event") String impressionEvent,
            @Field("impression_timestamp") Long impressionTimestamp,
            @Field("pages_since_last_ad") Integer pagesSinceLastAd,
            @Field("connection_type") String connectionType,
            @Field("root_topic") String rootTopicFeedId,
            @Field("refresh") Boolean isRefresh,
            @Field("autoplay_video") String autoPlay,
            @Field("ab_test") List<String> abTests,
            @Field("ngl") Boolean ngl,
            @Field("ccpa_strings") String ccpaStrings,
            @Field("ad_formats") String adFormats,
            @Field("gdpr_strings") String gdprStrings,
            @Field("cust_params") String custParams,
            @Query("lat") Double lat,
            @Query("lon") Double lon,
            @Query("eids") String eids
    );

    /**
     * The primitive long timestamp is always sent. The uname argument fills impression_value.
     */
    @FormUrlEncoded
    @POST("/impression")
    Observable<FlintObject> sendImpression(
            @Field("impression_value") String uname,
            @Field("impression_event") String event,
            @Field("impression_timestamp") long time,
            @Field("reason") String reason,
            @Field("ab_test") List<String> abTests
    );

    /**
     * click_value comes from uname, and the long timestamp is always present.
     */
    @FormUrlEncoded
    @POST("/click")
    Observable<FlintObject> sendClick(
            @Field("click_value") String uname,
            @Field("click_timestamp") long time,
            @Field("ab_test") List<String> abTests
    );

    /**
     * duration and time are primitives and always sent. count, engagements and expandMode are
     * omitted when null.
     */
    @FormUrlEncoded
    @POST("/metric")
    Observable<FlintObject> sendMetric(
            @Field("metric_value") String uname,
            @Field("metric_duration") long duration,
            @Field("metric_timestamp") long time,
            @Field("num_uniques_displayed") Integer count,
            @Field("num_engagements") Integer engagements,
            @Field("expand_mode") Integer expandMode,
            @Field("ab_test") List<String> abTests
    );

    /**
     * The only call here without the FormUrlEncoded and POST annotations; its arguments are all query
     * parameters.
     */
    @GET("/ads/content/v1/url")
    Observable<FeedItemStream> getAdContentUrl(
            @Query("id") CharSequence adId,
            @Query("line_item_id") CharSequence lineItemId,
            @Query("filter") CharSequence filter,
            @Query("lang") CharSequence lang,
            @Query("gateway") Integer gateway
    );
}
