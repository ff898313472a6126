// Stand-in for the app's backend (not the app's code), search family: v1/social/sectionSearch over
// the stand-in's own topics, sources, public magazines, people and stories — typeahead and full
// search, by category, "see more" for one category, answered at once (nostream) or streamed.
// Typeahead (see_more=autosuggest) is one streamed object of the best matches of every category;
// "see more" (see_more=<category>[:<offset>]) is the rest of that category from the offset; the
// story category opens with the query's own story feed (flipboard/search%2F<q>, served by Feeds).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Search {
    private static final String[][] CATEGORIES = {
            {"topic", "Topics"}, {"publisher", "Sources"}, {"magazine", "Magazines"}, {"profile", "People"}, {"story", "Stories"}};

    private Search() {
    }

    static void register(Flap f) {
        Store s = f.store;
        f.on("social/sectionSearch", (r, viewer) -> {
            String q = r.p("q", "").trim();
            String only = r.p("see_more");
            int from = 0;
            if (only != null && only.contains(":")) {
                from = Integer.parseInt(only.substring(only.indexOf(':') + 1));
                only = only.substring(0, only.indexOf(':'));
            }
            int perCategory = only != null ? Integer.MAX_VALUE : r.intP("aggregate_result_count", 3);
            if (only == null && r.p("nostream") != null && !q.isEmpty()) s.searches.add(Store.lower(q));
            Map<String, List<JsonObject>> found = find(s, r.base, viewer, q);
            if ("autosuggest".equals(only)) {
                JsonArray items = new JsonArray();
                for (List<JsonObject> all : found.values()) {
                    for (int i = 0; i < all.size() && i < 3; i++) items.add(all.get(i));
                }
                try (Http.Streamer out = r.stream("application/json; charset=utf-8")) {
                    if (items.size() > 0) out.write(obj("category", "autosuggest", "searchResultItems", items));
                }
                return;
            }
            List<JsonObject> categories = new ArrayList<>();
            for (String[] c : CATEGORIES) {
                if (only != null && !only.isEmpty() && !only.equals(c[0])) continue;
                List<JsonObject> all = found.get(c[0]);
                if (all.isEmpty()) continue;
                JsonArray items = new JsonArray();
                if (c[0].equals("story") && from == 0) {
                    items.add(obj("remoteid", "flipboard/search%2F" + Http.encode(q), "title", q, "feedType", "keyword_search",
                            "service", "flipboard", "category", "story", "categoryTitle", c[1]));
                }
                for (int i = from; i < all.size() && i - from < perCategory; i++) items.add(all.get(i));
                int next = from + items.size() - (c[0].equals("story") && from == 0 ? 1 : 0);
                categories.add(obj("category", c[0], "categoryTitle", c[1], "searchResultItems", items,
                        "moreResult", all.size() > next ? c[0] + ":" + next : null));
            }
            if (r.p("nostream") != null) {
                JsonArray stream = new JsonArray();
                categories.forEach(stream::add);
                r.json(200, ok("stream", stream));
                return;
            }
            try (Http.Streamer out = r.stream("application/json; charset=utf-8")) {
                if (r.p("categories") != null) {
                    for (JsonObject c : categories) out.write(c);
                } else {
                    for (JsonObject c : categories) {
                        for (var item : c.getAsJsonArray("searchResultItems")) out.write(item);
                    }
                }
            }
        });
    }

    static Map<String, List<JsonObject>> find(Store s, String base, Store.User viewer, String q) {
        Map<String, List<JsonObject>> out = new LinkedHashMap<>();
        for (String[] c : CATEGORIES) out.put(c[0], new ArrayList<>());
        if (q.isEmpty()) return out;
        String needle = Store.lower(q);
        for (String t : s.topics.keySet()) {
            JsonObject j = s.topicJson(base, t);
            if (matches(needle, j, "title", "description")) out.get("topic").add(result(j, "topic", "Topics"));
        }
        for (String src : s.sources.keySet()) {
            JsonObject j = s.sectionSummary(base, Store.sourceRemoteId(src));
            if (matches(needle, j, "title", "description")) out.get("publisher").add(result(j, "publisher", "Sources"));
        }
        for (Store.Magazine m : s.magazines.values()) {
            if (!m.visibility.equals("public")) continue;
            JsonObject j = s.magazineJson(base, m);
            if (matches(needle, j, "title", "description")) out.get("magazine").add(result(j, "magazine", "Magazines"));
        }
        for (Store.User u : s.users.values()) {
            if (u.guest || u.username == null || viewer != null && viewer.blocked.contains(u.uid)) continue;
            JsonObject j = s.profileSection(base, u);
            if (matches(needle, j, "title", "description", "authorUsername")) out.get("profile").add(result(j, "profile", "People"));
        }
        for (String id : s.articlesWhere(a -> true)) {
            JsonObject item = s.item(base, id, null, viewer);
            if (!matches(needle, item, "title", "excerptText", "authorDisplayName")) continue;
            JsonObject j = obj("remoteid", item.get("sectionLinks").getAsJsonArray().size() > 0
                            ? item.getAsJsonArray("sectionLinks").get(0).getAsJsonObject().get("remoteid") : null,
                    "title", item.get("title"), "description", item.get("excerptText"),
                    "imageURL", item.getAsJsonObject("image").get("mediumURL"), "feedType", "story",
                    "service", "flipboard", "sourceURL", item.get("sourceURL"), "id", id, "item", item);
            out.get("story").add(result(j, "story", "Stories"));
        }
        return out;
    }

    private static boolean matches(String needle, JsonObject j, String... keys) {
        for (String k : keys) {
            if (j.has(k) && !j.get(k).isJsonNull() && j.get(k).isJsonPrimitive()
                    && Store.lower(j.get(k).getAsString()).contains(needle)) return true;
        }
        return false;
    }

    private static JsonObject result(JsonObject j, String category, String title) {
        JsonObject o = j.deepCopy();
        o.addProperty("category", category);
        o.addProperty("categoryTitle", title);
        o.addProperty("categoryList", category);
        if (!o.has("imageURL") && o.has("image")) o.add("imageURL", o.getAsJsonObject("image").get("mediumURL"));
        return o;
    }
}
