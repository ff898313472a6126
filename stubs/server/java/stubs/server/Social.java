// Stand-in for the app's backend (not the app's code), social family: follow/unfollow people,
// followers and suggested follows, like/unlike, votes, shares, read/unread marks, block/unblock
// and the blocked list, and flags (items, comments, users, ads) with the ad-report upload.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Http.fail;
import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Social {
    private Social() {
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("social/follow", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in to follow people."));
                return;
            }
            List<String> done = new ArrayList<>();
            for (String uid : targets(s, r)) {
                if (uid.equals(viewer.uid) || s.user(uid) == null) continue;
                if (viewer.following.add(uid)) {
                    s.notify(uid, "followYou", viewer.uid, null, Store.userRemoteId(viewer.uid), s.displayName(viewer) + " followed you");
                }
                done.add(uid);
            }
            r.json(200, done.isEmpty() ? fail(1014, "No such person.") : ok("result", done));
        });

        f.on("social/unfollow", (r, viewer) -> {
            List<String> done = new ArrayList<>();
            if (viewer != null) for (String uid : targets(s, r)) if (viewer.following.remove(uid)) done.add(uid);
            r.json(200, done.isEmpty() ? fail(1014, "You do not follow that person.") : ok("result", done));
        });

        f.on("social/followers", (r, viewer) -> {
            Store.User u = s.user(r.p("serviceUserid"));
            if (u == null) {
                r.json(200, fail(1014, "No such person."));
                return;
            }
            List<Store.User> all = new ArrayList<>();
            for (Store.User o : s.users.values()) if (o.following.contains(u.uid)) all.add(o);
            pageOfPeople(s, r, all);
        });

        Flap.Route suggested = (r, viewer) -> {
            List<Store.User> all = new ArrayList<>();
            for (Store.User o : s.users.values()) {
                if (o.guest || o.username == null) continue;
                if (viewer != null && (o == viewer || viewer.following.contains(o.uid) || viewer.blocked.contains(o.uid))) continue;
                all.add(o);
            }
            pageOfPeople(s, r, all);
        };
        f.on("social/suggestedFollows", suggested);
        f.on("social/suggestedFollowsFromEmail", suggested);

        Flap.Route like = (r, viewer) -> {
            String oid = r.p("oid");
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in to like stories."));
                return;
            }
            if (oid == null || !s.items.containsKey(oid)) {
                r.json(200, fail(1015, "No such item."));
                return;
            }
            boolean likeIt = r.path.contains("/social/like/") || r.path.endsWith("/social/like");
            if (likeIt && viewer.liked.add(oid)) {
                String poster = Store.str(s.items.get(oid), "postedBy");
                if (poster != null) s.notify(poster, "like", viewer.uid, oid, null, s.displayName(viewer) + " liked your post");
            } else if (!likeIt) {
                viewer.liked.remove(oid);
            }
            r.json(200, ok("result", obj("oid", oid, "likeCount", s.likeCount(oid), "isLiked", viewer.liked.contains(oid))));
        };
        f.on("social/like", like);
        f.on("social/unlike", like);

        f.on("social/vote", (r, viewer) -> {
            if (viewer == null || r.p("oid") == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in to vote."));
                return;
            }
            s.flags.add(obj("kind", "vote", "by", viewer.uid, "oid", r.p("oid"), "vote", r.p("vote")));
            r.json(200, ok());
        });

        f.on("social/share", (r, viewer) -> {
            String oid = r.p("oid");
            if (oid == null || !s.items.containsKey(oid)) {
                r.json(200, fail(1015, "No such item."));
                return;
            }
            JsonObject a = s.items.get(oid);
            a.addProperty("shares", (a.has("shares") ? a.get("shares").getAsInt() : 0) + 1);
            r.json(200, ok());
        });

        // v1/social/read and unread: marks for items of a section; for the notifications
        // section they clear (or restore) the unread badge.
        Flap.Route read = (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "No such user."));
                return;
            }
            boolean isRead = r.path.contains("/social/read");
            List<String> oids = r.all("oid");
            for (JsonObject n : viewer.notifications) {
                if (oids.isEmpty() || oids.contains(Store.str(n, "id"))) n.addProperty("read", isRead);
            }
            r.json(200, ok());
        };
        f.on("social/read", read);
        f.on("social/unread", read);

        f.on("social/block", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in first."));
                return;
            }
            for (String uid : targets(s, r)) {
                if (uid.equals(viewer.uid)) continue;
                viewer.blocked.add(uid);
                viewer.following.remove(uid);
            }
            r.json(200, ok("items", new JsonArray()));
        });

        f.on("social/unblock", (r, viewer) -> {
            if (viewer != null) for (String uid : targets(s, r)) viewer.blocked.remove(uid);
            r.json(200, ok());
        });

        f.on("social/blocks", (r, viewer) -> {
            JsonArray items = new JsonArray();
            if (viewer != null) {
                for (String uid : viewer.blocked) {
                    Store.User u = s.user(uid);
                    if (u == null) continue;
                    JsonObject link = s.userLink(u);
                    link.add("image", s.authorImage(r.base, u));
                    items.add(link);
                }
            }
            r.json(200, ok("items", items));
        });

        // v1/social/flagItem: report an item, a comment (commentid) or a person (fuid).
        f.on("social/flagItem", (r, viewer) -> {
            s.flags.add(obj("kind", "flag", "by", viewer == null ? null : viewer.uid, "type", r.p("type"),
                    "oid", r.p("oid"), "section", r.p("section"), "url", r.p("url"),
                    "commentid", r.p("commentid"), "fuid", r.p("fuid")));
            r.json(200, ok("items", new JsonArray()));
        });

        // v1/social/flagAd: keeps the report; with needsSignedUrl the answer names where the
        // screenshot and ad archive go (a PUT to /adreports/<id> on this stand-in).
        f.on("social/flagAd", (r, viewer) -> {
            String id = s.nextId("adreport");
            JsonObject report = obj("id", id, "by", viewer == null ? null : viewer.uid, "queryId", r.p("queryId"),
                    "section", r.p("section"), "type", r.p("type"));
            if (r.body.length > 0) {
                try {
                    report.add("body", JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    report.addProperty("bodyText", new String(r.body, StandardCharsets.UTF_8));
                }
            }
            s.adReports.add(report);
            r.json(200, ok("presignedUrl", r.boolP("needsSignedUrl") ? r.base + "/adreports/" + id : null));
        });

        f.on("/adreports", (r, viewer) -> {
            String id = r.path.substring("/adreports/".length());
            for (JsonObject report : s.adReports) {
                if (id.equals(Store.str(report, "id"))) {
                    JsonArray files = new JsonArray();
                    for (Map.Entry<String, byte[]> part : Http.multipart(r).entrySet()) {
                        files.add(obj("name", part.getKey(), "size", part.getValue().length));
                    }
                    report.add("uploaded", files);
                    r.send(200, "text/plain", new byte[0]);
                    return;
                }
            }
            r.send(404, "text/plain", "No such report".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The user ids named by repeated serviceUserid parameters, or by username. */
    private static List<String> targets(Store s, Http r) {
        List<String> ids = new ArrayList<>(r.all("serviceUserid"));
        String name = r.p("username");
        if (ids.isEmpty() && name != null) {
            Store.User u = s.byEmailOrUsername(name);
            if (u != null) ids.add(u.uid);
        }
        return ids;
    }

    private static void pageOfPeople(Store s, Http r, List<Store.User> all) throws java.io.IOException {
        int start = 0;
        try {
            if (r.p("pageKey") != null) start = Integer.parseInt(r.p("pageKey"));
        } catch (NumberFormatException ignored) {
            start = 0;
        }
        int limit = 20;
        JsonArray items = new JsonArray();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            Store.User u = all.get(i);
            JsonObject link = s.userLink(u);
            link.add("image", s.authorImage(r.base, u));
            link.addProperty("description", u.description);
            items.add(link);
        }
        String next = start + limit < all.size() ? String.valueOf(start + limit) : null;
        r.json(200, ok("items", items, "pageKey", next));
    }
}
