// Stand-in for the app's backend (not the app's code), topics-and-boards family: boards (list,
// create, update sections/exclusions/title, delete), recommendations, board customisation, a
// section's content guide, nearby (local) sections and "show less" negative preferences.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.Http.fail;
import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Boards {
    private Boards() {
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("flipboard/boards", (r, viewer) -> {
            JsonArray results = new JsonArray();
            String ids = r.p("boardIds");
            if (ids != null) {
                for (String id : Feeds.split(ids)) {
                    Store.Board b = s.board(id);
                    if (b != null) results.add(s.boardJson(r.base, b));
                }
            } else if (viewer != null) {
                for (Store.Board b : s.boards.values()) if (b.owner.equals(viewer.uid)) results.add(s.boardJson(r.base, b));
            }
            r.json(200, ok("results", results));
        });

        f.on("flipboard/createBoard", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in to make a board."));
                return;
            }
            String title = r.p("title");
            if (title == null || title.isBlank()) {
                r.json(200, fail(1003, "A board needs a title."));
                return;
            }
            Store.Board b = new Store.Board();
            b.id = s.nextId("b");
            b.owner = viewer.uid;
            b.title = title;
            b.description = r.p("description");
            b.rootTopic = r.p("rootTopic");
            if (b.rootTopic != null && s.topics.containsKey(topicKey(b.rootTopic))) {
                b.sections.add(Store.topicRemoteId(topicKey(b.rootTopic)));
            }
            for (String id : r.all("addSection")) if (!b.sections.contains(id)) b.sections.add(id);
            s.boards.put(b.id, b);
            r.json(200, ok("results", Store.arr(s.boardJson(r.base, b))));
        });

        f.on("flipboard/updateBoard", (r, viewer) -> {
            Store.Board b = s.board(r.p("boardId"));
            if (b == null || viewer == null || !b.owner.equals(viewer.uid)) {
                r.json(200, fail(1004, "No such board."));
                return;
            }
            if (r.p("title") != null) b.title = r.p("title");
            if (r.p("description") != null) b.description = r.p("description");
            if (r.p("ranking") != null) b.ranking = r.p("ranking");
            for (String id : r.all("addSection")) if (!b.sections.contains(id)) b.sections.add(id);
            for (String id : r.all("removeSection")) b.sections.removeIf(x -> Store.norm(x).equals(Store.norm(id)));
            for (String id : r.all("addExclusion")) if (!b.exclusions.contains(id)) b.exclusions.add(id);
            for (String id : r.all("removeExclusion")) b.exclusions.remove(id);
            for (String id : r.all("addMagazines")) if (!b.magazines.contains(id)) b.magazines.add(id);
            b.version++;
            r.json(200, ok("results", Store.arr(s.boardJson(r.base, b))));
        });

        f.on("flipboard/deleteBoards", (r, viewer) -> {
            int removed = 0;
            for (String id : r.all("boardId")) {
                Store.Board b = s.board(id);
                if (b != null && viewer != null && b.owner.equals(viewer.uid)) {
                    s.boards.remove(b.id);
                    removed++;
                }
            }
            r.json(200, removed > 0 ? ok() : fail(1004, "No such board."));
        });

        // v1/flipboard/recommendBoards: topics not yet in a board, sources, and the user's boards.
        f.on("flipboard/recommendBoards", (r, viewer) -> {
            Set<String> inBoards = new LinkedHashSet<>();
            JsonArray boards = new JsonArray();
            if (viewer != null) {
                for (Store.Board b : s.boards.values()) {
                    if (!b.owner.equals(viewer.uid)) continue;
                    for (String sec : b.sections) inBoards.add(Store.norm(sec));
                    boards.add(s.boardJson(r.base, b));
                }
            }
            JsonArray recommended = new JsonArray();
            for (String t : s.topics.keySet()) {
                if (!inBoards.contains(Store.norm(Store.topicRemoteId(t)))) recommended.add(s.topicJson(r.base, t));
            }
            JsonArray editorial = new JsonArray();
            for (String src : s.sources.keySet()) editorial.add(s.sectionSummary(r.base, Store.sourceRemoteId(src)));
            r.json(200, ok("recommendedResults", recommended, "editorialResults", editorial, "boards", boards));
        });

        // v1/flipboard/customizeBoard: what a topic's board can hold — related topics, sources.
        f.on("flipboard/customizeBoard", (r, viewer) -> {
            String topic = topicKey(r.p("topicId", ""));
            if (!s.topics.containsKey(topic)) {
                r.json(200, fail(1005, "No such topic."));
                return;
            }
            r.json(200, ok("groups", related(s, r.base, topic, "subsections")));
        });

        f.on("flipboard/sectionContentGuide", (r, viewer) -> {
            String[] p = Store.norm(r.p("section", "")).split("/");
            String key = p[p.length - 1];
            JsonArray groups = new JsonArray();
            if (s.topics.containsKey(key)) {
                JsonArray g = related(s, r.base, key, "sections");
                for (int i = 0; i < g.size(); i++) {
                    g.get(i).getAsJsonObject().addProperty("groupid", i == 0 ? "topics" : "publishers");
                    groups.add(g.get(i));
                }
            }
            r.json(200, ok("groups", groups));
        });

        // v1/social/getMyFlipboardLists?pageKey=local: local sections near a place; the data file
        // has none, so the answer says so and offers none.
        f.on("social/getMyFlipboardLists", (r, viewer) -> r.json(200, ok("results", new JsonArray(), "defaultLocations", true)));

        f.on("flipboard/negativePreferences", (r, viewer) -> {
            JsonObject pref = obj("user", viewer == null ? null : viewer.uid, "type", r.p("type"), "entity", r.p("entity"),
                    "context", r.p("context"), "ts", r.p("ts"), "undo", r.boolP("undo"));
            if (r.boolP("undo")) {
                s.negativePreferences.removeIf(x -> Store.str(x, "entity") != null && Store.str(x, "entity").equals(r.p("entity"))
                        && (viewer == null || viewer.uid.equals(Store.str(x, "user"))));
            } else {
                s.negativePreferences.add(pref);
            }
            r.json(200, ok("result", pref));
        });
    }

    /** topic id from "technology", "flipboard/topic%2Ftechnology" or a topic remote id. */
    static String topicKey(String v) {
        String[] p = Store.norm(v).split("/");
        return p[p.length - 1];
    }

    /** Two groups for a topic: topics that share its articles, and the sources that write on it. */
    private static JsonArray related(Store s, String base, String topic, String listKey) {
        Map<String, Integer> topics = new LinkedHashMap<>();
        Set<String> sources = new LinkedHashSet<>();
        for (JsonObject a : s.items.values()) {
            if (!Store.hasTopic(a, topic)) continue;
            if (a.has("source")) sources.add(Store.str(a, "source"));
            for (var t : a.getAsJsonArray("topics")) {
                if (!t.getAsString().equals(topic)) topics.merge(t.getAsString(), 1, Integer::sum);
            }
        }
        JsonArray topicList = new JsonArray();
        List<Map.Entry<String, Integer>> ordered = new java.util.ArrayList<>(topics.entrySet());
        ordered.sort((x, y) -> y.getValue() - x.getValue());
        for (Map.Entry<String, Integer> e : ordered) topicList.add(s.topicJson(base, e.getKey()));
        JsonArray sourceList = new JsonArray();
        for (String src : sources) sourceList.add(s.sectionSummary(base, Store.sourceRemoteId(src)));
        return Store.arr(obj("title", "Related topics", listKey, topicList), obj("title", "Sources", listKey, sourceList));
    }
}
