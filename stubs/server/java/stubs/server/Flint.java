// Stand-in for the app's ad server (not the app's code, and not a rebuilt ad server): answers an ad
// query (/query) with one plain first-party native ad made from the request's section and topics,
// records impressions (/impression, or the one a query carries), clicks (/click), metrics
// (/metric) and the tracking pixels the ad names (/track), serves the ad's landing page
// (/landing/<id>), a brand-safety answer for a URL (/brandsafety) and the promoted-content stream
// (/ads/content/v1/url).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static stubs.server.Http.obj;

/**
 * Answers the ad paths while holding the store's lock. Each tracking path appends a record to a
 * store list: the named query parameters present, any ab_test values and the current time. A query
 * is logged first, then picks the first of root_topic, topic_feed_ids and feed_id that names a
 * known topic. It builds one native ad whose impression, click and metric values are strings of
 * the form "queryId:adId:kind". The ad is kept in adsServed so that the content-stream path can
 * return its item later. A runtime failure is answered as a JSON 500.
 */
final class Flint implements HttpHandler {
    private final Store store;
    private final String[] flapBase;

    Flint(Store store, String[] flapBase) {
        this.store = store;
        this.flapBase = flapBase;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        Http r = new Http(ex, base);
        try {
            synchronized (store) {
                route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.json(500, Http.fail(500, String.valueOf(e)));
        }
    }

    private void route(Http r) throws IOException {
        String path = r.path;
        if (path.equals("/query")) {
            query(r);
        } else if (path.equals("/impression")) {
            store.adImpressions.add(record(r, "impression_value", "impression_event", "impression_timestamp", "reason"));
            r.json(200, obj("success", true));
        } else if (path.equals("/click")) {
            store.adClicks.add(record(r, "click_value", "click_timestamp"));
            r.json(200, obj("success", true));
        } else if (path.equals("/metric")) {
            store.adMetrics.add(record(r, "metric_value", "metric_duration", "metric_timestamp", "num_uniques_displayed",
                    "num_engagements", "expand_mode"));
            r.json(200, obj("success", true));
        } else if (path.equals("/track")) {
            JsonObject t = record(r, "kind", "ad");
            if ("click".equals(r.p("kind"))) store.adClicks.add(t);
            else store.adImpressions.add(t);
            r.send(204, "text/plain", new byte[0]);
        } else if (path.startsWith("/landing/")) {
            String id = path.substring("/landing/".length());
            String html = "<!doctype html><html><head><meta name=viewport content='width=device-width'><title>Sponsored</title>"
                    + "</head><body><h1>Sponsored page " + Accounts.esc(id) + "</h1><p>The page an ad of the ad-server stand-in opens.</p></body></html>";
            r.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/brandsafety")) {
            r.json(200, brandSafety(r.p("url", "")));
        } else if (path.equals("/ads/content/v1/url")) {
            JsonObject ad = findAd(r.p("id"));
            JsonArray items = new JsonArray();
            if (ad != null) items.add(ad.get("item"));
            r.json(200, obj("success", true, "items", items, "stream", items));
        } else {
            r.json(404, Http.fail(404, "No such ad endpoint: " + path));
        }
    }

    /** One native ad for the section and topics the query names; ad_override picks its id. */
    private void query(Http r) throws IOException {
        JsonObject q = record(r, "feed_id", "partner_id", "page_index", "ad_override", "order_override", "impression_value",
                "impression_event", "impression_timestamp", "pages_since_last_ad", "connection_type", "root_topic", "refresh",
                "autoplay_video", "ngl", "ad_formats", "cust_params", "lat", "lon");
        JsonArray topicIds = new JsonArray();
        r.all("topic_feed_ids").forEach(topicIds::add);
        q.add("topic_feed_ids", topicIds);
        String queryId = store.nextId("q");
        q.addProperty("query_id", queryId);
        store.adQueries.add(q);
        // the impression of the ad last landed on rides on the next query
        if (r.p("impression_value") != null) {
            store.adImpressions.add(record(r, "impression_value", "impression_event", "impression_timestamp"));
        }

        String topic = null;
        for (String candidate : candidates(r)) {
            String key = Boards.topicKey(candidate);
            if (store.topics.containsKey(key)) {
                topic = key;
                break;
            }
        }
        String topicTitle = topic == null ? "Everyday things" : Store.str(store.topics.get(topic), "title");
        String adId = r.p("ad_override") != null ? r.p("ad_override") : store.nextId("ad");
        String feedId = r.p("feed_id", "");
        String landing = r.base + "/landing/" + Http.encode(adId);
        JsonObject item = obj("type", "post", "id", "flint-" + adId, "title", "A sponsored pick for " + topicTitle,
                "excerptText", "Shown because you are reading " + topicTitle + ".", "sourceURL", landing,
                "sourceDomain", "127.0.0.1", "sectionID", feedId, "service", "flint",
                "image", store.image(flapBase[0], "ad-" + adId, null), "dateCreated", System.currentTimeMillis() / 1000,
                "isSponsoredByBrand", true, "sponsoredBy", "Stand-in advertiser", "advertiserName", "Stand-in advertiser",
                "canShare", false, "canLike", false, "canReply", false);
        String track = r.base + "/track?ad=" + Http.encode(adId);
        // what a tap on the ad's card sends: the card reads these from its content item
        item.addProperty("sponsor", "Stand-in advertiser");
        item.addProperty("clickValue", queryId + ":" + adId + ":click");
        item.add("clickTrackingUrls", Store.arr(new com.google.gson.JsonPrimitive(track + "&kind=click")));
        int pagesSince = r.intP("pages_since_last_ad", 0);
        JsonObject ad = obj("ad_id", adId, "query_id", queryId, "ad_type", "native", "sub_type", "flint",
                "impressionValue", queryId + ":" + adId + ":impression", "click_value", queryId + ":" + adId + ":click",
                "min_items_before_shown", 3, "min_pages_before_shown", Math.max(0, 2 - pagesSince),
                "page", r.intP("page_index", 0), "item", item,
                "impression_tracking_urls", Store.arr(new com.google.gson.JsonPrimitive(track + "&kind=impression")),
                "click_tracking_urls", Store.arr(new com.google.gson.JsonPrimitive(track + "&kind=click")),
                "brandsafety", r.base + "/brandsafety?url=" + Http.encode(landing),
                "metric_values", obj("viewed", queryId + ":" + adId + ":viewed", "share", queryId + ":" + adId + ":share",
                        "comment", queryId + ":" + adId + ":comment", "like", queryId + ":" + adId + ":like"));
        // the app keeps the query's id as a number (sent back with a report of the ad)
        ad.addProperty("queryId", Long.parseLong(queryId.substring(1)));
        store.adsServed.put(adId, ad);
        r.json(200, obj("success", true, "ads", Store.arr(ad), "query_id", queryId));
    }

    private java.util.List<String> candidates(Http r) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (r.p("root_topic") != null) out.add(r.p("root_topic"));
        out.addAll(r.all("topic_feed_ids"));
        if (r.p("feed_id") != null) out.add(r.p("feed_id"));
        return out;
    }

    private JsonObject findAd(String adId) {
        return adId == null ? null : store.adsServed.get(adId);
    }

    /** Brand-safety keys for a URL: the topics of the stand-in's article it points to, if any. */
    private JsonObject brandSafety(String url) {
        JsonArray keys = new JsonArray();
        for (JsonObject a : store.items.values()) {
            String id = Store.str(a, "id");
            if (url.endsWith("/article/" + id) && a.has("topics")) {
                for (JsonElement t : a.getAsJsonArray("topics")) keys.add(t);
            }
        }
        return obj("url", url, "brand_safety", "safe", "keys", keys, "brand_safety_keys", keys);
    }

    private static JsonObject record(Http r, String... names) {
        JsonObject o = obj("time", System.currentTimeMillis());
        for (String n : names) if (r.p(n) != null) o.addProperty(n, r.p(n));
        JsonArray ab = new JsonArray();
        r.all("ab_test").forEach(ab::add);
        if (ab.size() > 0) o.add("ab_test", ab);
        return o;
    }
}
