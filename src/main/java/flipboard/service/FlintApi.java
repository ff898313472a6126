package flipboard.service;

import flipboard.model.FeedItemStream;
import flipboard.model.FlintObject;

import java.util.List;

import kp.c_2;
import kp.e_2;
import kp.f_2;
import kp.o_2;
import kp.t_2;

import vj.m_2;

/**
 * Service calls for feed queries, ad tracking and ad content. Fields annotated c_2 go in the
 * request body and t_2 fields are query parameters.
 */
public interface FlintApi {
    @e_2
    @o_2("/query")
    m_2<FlintObject> queryFeed(
            @c_2("feed_id") String feedId,
            @c_2("partner_id") String partnerId,
            @c_2("topic_feed_ids") List<String> topicFeedIds,
            @c_2("page_index") int pageIndex,
            @c_2("ad_override") String adOverride,
            @c_2("order_override") String orderOverride,
            @c_2("impression_value") String impressionValue,
            @c_2("impression_event") String impressionEvent,
            @c_2("impression_timestamp") Long impressionTimestamp,
            @c_2("pages_since_last_ad") Integer pagesSinceLastAd,
            @c_2("connection_type") String connectionType,
            @c_2("root_topic") String rootTopicFeedId,
            @c_2("refresh") Boolean isRefresh,
            @c_2("autoplay_video") String autoPlay,
            @c_2("ab_test") List<String> abTests,
            @c_2("ngl") Boolean ngl,
            @c_2("ccpa_strings") String ccpaStrings,
            @c_2("ad_formats") String adFormats,
            @c_2("gdpr_strings") String gdprStrings,
            @c_2("cust_params") String custParams,
            @t_2("lat") Double lat,
            @t_2("lon") Double lon,
            @t_2("eids") String eids
    );

    @e_2
    @o_2("/impression")
    m_2<FlintObject> sendImpression(
            @c_2("impression_value") String uname,
            @c_2("impression_event") String event,
            @c_2("impression_timestamp") long time,
            @c_2("reason") String reason,
            @c_2("ab_test") List<String> abTests
    );

    /**
     * Times are passed as long values; the unit is set by the caller.
     */
    @e_2
    @o_2("/click")
    m_2<FlintObject> sendClick(
            @c_2("click_value") String uname,
            @c_2("click_timestamp") long time,
            @c_2("ab_test") List<String> abTests
    );

    @e_2
    @o_2("/metric")
    m_2<FlintObject> sendMetric(
            @c_2("metric_value") String uname,
            @c_2("metric_duration") long duration,
            @c_2("metric_timestamp") long time,
            @c_2("num_uniques_displayed") Integer count,
            @c_2("num_engagements") Integer engagements,
            @c_2("expand_mode") Integer expandMode,
            @c_2("ab_test") List<String> abTests
    );

    /**
     * The only call here without the e_2 and o_2 annotations; its arguments are all query
     * parameters.
     */
    @f_2("/ads/content/v1/url")
    m_2<FeedItemStream> getAdContentUrl(
            @t_2("id") CharSequence adId,
            @t_2("line_item_id") CharSequence lineItemId,
            @t_2("filter") CharSequence filter,
            @t_2("lang") CharSequence lang,
            @t_2("gateway") Integer gateway
    );
}
