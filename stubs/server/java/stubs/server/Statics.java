// Stand-in for the app's backend (not the app's code), static-files-and-usage family: the files
// the app fetches from v1/static/ (config.json, services.json, contentGuide.json,
// dynamicStrings.json, trendingSearches.json, firstLaunchFeedDirect.json), built from the data
// file and the stand-in's state, with an ETag and a Last-Modified that moves on when the file's
// content changes (the app reuses its processed config while Last-Modified stays), and the
// maintenance answer (418); and the usage endpoint (v1/usage), which keeps the deflated batches
// of usage events the app posts.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubs.server.Http.obj;

final class Statics {
    private Statics() {
    }

    static void register(Flap f) {
        Store s = f.store;
        // per file: the ETag last served and its Last-Modified (epoch seconds, one later at least for each new content)
        Map<String, String> etags = new HashMap<>();
        Map<String, Long> modified = new HashMap<>();

        f.on("static/*", (r, viewer) -> {
            if (s.maintenance != null) {
                r.ex.getResponseHeaders().set("X-Flipboard-Reason", s.maintenance);
                r.send(418, "text/plain", s.maintenance.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = r.path.substring(r.path.lastIndexOf('/') + 1);
            JsonElement file = file(s, r, name);
            if (file == null) {
                r.send(404, "text/plain", ("No static file " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] bytes = Http.GSON.toJson(file).getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + HexFormat.of().formatHex(sha1(bytes)).substring(0, 16) + "\"";
            r.ex.getResponseHeaders().set("ETag", etag);
            long seconds;
            synchronized (etags) {
                if (!etag.equals(etags.put(name, etag))) modified.merge(name, Instant.now().getEpochSecond(), (was, now) -> Math.max(was + 1, now));
                seconds = modified.get(name);
            }
            r.ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC)));
            if (etag.equals(r.header("If-None-Match"))) {
                r.send(304, "application/json", new byte[0]);
                return;
            }
            r.send(200, "application/json; charset=utf-8", bytes);
        });

        // v1/usage: a form body "data=<JSON array of events>", deflated, as UsageManager sends it.
        f.on("usage/*", (r, viewer) -> {
            String data = r.p("data");
            if (data == null) {
                r.json(400, Http.fail(400, "No usage data."));
                return;
            }
            JsonElement events = JsonParser.parseString(data);
            if (events.isJsonArray()) events.getAsJsonArray().forEach(s.usageEvents::add);
            else s.usageEvents.add(events);
            r.json(200, Http.ok());
        });
    }

    private static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonElement file(Store s, Http r, String name) {
        switch (name) {
            case "config.json":
                return s.data.get("config");
            case "dynamicStrings.json":
                return s.data.get("dynamicStrings");
            case "services.json": {
                JsonArray services = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("services")) {
                    JsonObject svc = e.getAsJsonObject().deepCopy();
                    String id = Store.str(svc, "id");
                    svc.addProperty("icon", r.base + "/img/service-" + id + ".png");
                    svc.addProperty("subsectionMethodName", "v1/social/getMyThanksLists");
                    services.add(svc);
                }
                return obj("services", services);
            }
            case "contentGuide.json":
                return contentGuide(s, r);
            case "trendingSearches.json":
                return trending(s);
            case "firstLaunchFeedDirect.json": {
                JsonArray list = new JsonArray();
                for (JsonElement t : s.data.getAsJsonArray("firstLaunch")) {
                    JsonObject topic = s.topicJson(r.base, t.getAsString());
                    if (topic != null) list.add(obj("remoteid", topic.get("remoteid"), "title", topic.get("title"), "imageURL", topic.get("imageURL")));
                }
                Map<String, JsonElement> byLocale = new LinkedHashMap<>();
                byLocale.put("en", list);
                return Http.GSON.toJsonTree(byLocale);
            }
            default:
                return null;
        }
    }

    /** Explore: a spotlight of topics; the public magazines as tiles (new); topics and sources; the TV guide (tv); the editions. */
    private static JsonObject contentGuide(Store s, Http r) {
        if ("1".equals(r.p("premium"))) return premiumGuide(s, r);
        JsonArray spotlight = new JsonArray();
        JsonArray topics = new JsonArray();
        for (String t : s.topics.keySet()) {
            JsonObject topic = s.topicJson(r.base, t);
            JsonObject row = obj("remoteid", topic.get("remoteid"), "title", topic.get("title"), "description", topic.get("description"),
                    "imageURL", topic.get("imageURL"), "feedType", "topic", "service", "flipboard", "subhead", "Sections");
            topics.add(row);
            if (spotlight.size() < 3) {
                JsonObject brick = row.deepCopy();
                brick.add("brick", obj("imageURL", topic.get("imageURL"), "width", 640, "height", 400));
                brick.addProperty("subhead", "");
                spotlight.add(brick);
            }
        }
        for (String src : s.sources.keySet()) {
            JsonObject sec = s.sectionSummary(r.base, Store.sourceRemoteId(src));
            JsonObject row = obj("remoteid", sec.get("remoteid"), "title", sec.get("title"), "description", sec.get("description"),
                    "imageURL", sec.get("imageURL"), "feedType", "publisher", "service", "flipboard", "subhead", "Publishers");
            topics.add(row);
        }
        JsonArray magazines = new JsonArray();
        for (Store.Magazine m : s.magazines.values()) {
            if (!m.visibility.equals("public")) continue;
            JsonObject mag = s.magazineJson(r.base, m);
            magazines.add(obj("remoteid", mag.get("remoteid"), "title", mag.get("title"), "description", mag.get("description"),
                    "imageURL", mag.get("imageURL"), "feedType", "magazine", "service", "flipboard", "subhead", "",
                    "brick", obj("imageURL", mag.get("imageURL"), "width", 640, "height", 400, "perRow", 2, "showTitle", true)));
        }
        JsonObject tv = premiumGuide(s, r).getAsJsonArray("sections").get(0).getAsJsonObject();
        tv.addProperty("groupid", "tv");
        JsonArray groups = Store.arr(
                obj("groupid", "exploreSpotlight", "title", "Spotlight", "sections", spotlight),
                obj("groupid", "new", "title", "New", "sections", magazines),
                obj("groupid", "topics", "title", "Topics", "sections", topics),
                tv);
        String locale = r.p("locale", "en_US");
        JsonArray editions = new JsonArray();
        boolean matched = false;
        for (JsonElement e : s.data.getAsJsonArray("editions")) {
            JsonObject ed = e.getAsJsonObject().deepCopy();
            boolean current = !matched && locale.equals(Store.str(ed, "locale"));
            matched |= current;
            ed.addProperty("currentEdition", current);
            editions.add(ed);
        }
        if (!matched && editions.size() > 0) editions.get(0).getAsJsonObject().addProperty("currentEdition", true);
        return obj("sections", groups, "editions", editions);
    }

    /** The TV home's guide (premium=1): the topics and sources that have videos, and the local channel the config names. */
    private static JsonObject premiumGuide(Store s, Http r) {
        JsonArray sections = new JsonArray();
        for (String t : s.topics.keySet()) {
            if (s.articlesWhere(a -> a.has("video") && Store.hasTopic(a, t)).isEmpty()) continue;
            JsonObject topic = s.topicJson(r.base, t);
            sections.add(obj("remoteid", topic.get("remoteid"), "title", topic.get("title"), "feedType", "topic", "service", "flipboard",
                    "subhead", "", "brick", obj("imageURL", topic.get("imageURL"), "width", 640, "height", 400)));
        }
        String local = Store.str(s.data.getAsJsonObject("config"), "flipboardTvLocalRemoteId");
        if (local != null) {
            sections.add(obj("remoteid", local, "title", "Local", "feedType", "list", "service", "flipboard", "subhead", "",
                    "brick", obj("imageURL", r.base + "/img/topic-local.png", "width", 640, "height", 400)));
        }
        for (String src : s.sources.keySet()) {
            if (s.articlesWhere(a -> a.has("video") && src.equals(Store.str(a, "source"))).isEmpty()) continue;
            JsonObject sec = s.sectionSummary(r.base, Store.sourceRemoteId(src));
            sections.add(obj("remoteid", sec.get("remoteid"), "title", sec.get("title"), "imageURL", sec.get("imageURL"),
                    "feedType", "publisher", "service", "flipboard", "subhead", "Publishers"));
        }
        return obj("sections", Store.arr(obj("groupid", "premium", "title", "TV", "sections", sections)));
    }

    /** What people search for most here, then the topics with the most stories. */
    private static JsonArray trending(Store s) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String q : s.searches) counts.merge(q, 1, Integer::sum);
        JsonArray out = new JsonArray();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(5).forEach(e -> out.add(e.getKey()));
        Map<String, Integer> topicSizes = new LinkedHashMap<>();
        for (String t : s.topics.keySet()) topicSizes.put(Store.str(s.topics.get(t), "title"), s.articlesWhere(a -> Store.hasTopic(a, t)).size());
        topicSizes.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            if (out.size() < 5 && !out.contains(new com.google.gson.JsonPrimitive(e.getKey()))) out.add(e.getKey());
        });
        return out;
    }
}
