// Stand-in for the app's backend (not the app's code), comments family: an item's commentary
// (counts, likes, comments; for a person's posts magazine, the profile's counts), paged comment
// threads with replies, one comment, posting a comment or a reply (with the toxic-comment and
// confirm-email answers), and removing one's own comment.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static stubs.server.Http.fail;
import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Comments {
    static final int TOXIC = 1108;
    static final int CONFIRM_EMAIL = 1109;

    private Comments() {
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("social/comments", (r, viewer) -> {
            JsonArray items = new JsonArray();
            int limit = r.intP("limit", 20);
            int start = r.intP("pageKey", 0);
            String parent = r.p("parent");
            for (String oid : r.all("oid")) {
                List<Store.Comment> thread = new ArrayList<>();
                for (Store.Comment c : s.commentsOn(oid)) {
                    if (hidden(viewer, c)) continue;
                    if (parent == null ? c.parent == null : parent.equals(c.parent)) thread.add(c);
                }
                JsonArray page = new JsonArray();
                for (int i = start; i < thread.size() && i < start + limit; i++) page.add(comment(s, r, viewer, thread.get(i), true));
                String next = start + limit < thread.size() ? String.valueOf(start + limit) : null;
                items.add(obj("id", oid, "commentCount", visibleCount(s, viewer, oid), "commentsPageKey", next, "commentary", page));
            }
            r.json(200, ok("items", items));
        });

        f.on("social/comment", (r, viewer) -> {
            Store.Comment c = s.comment(r.p("oid", ""));
            if (c == null || c.removed) {
                r.json(200, fail(1017, "No such comment."));
                return;
            }
            r.json(200, ok("items", Store.arr(obj("id", c.oid, "commentCount", visibleCount(s, viewer, c.oid),
                    "commentary", Store.arr(comment(s, r, viewer, c, true))))));
        });

        // v1/social/commentary and v1/social/activity: counts, likes and comment threads per item.
        Flap.Route commentary = (r, viewer) -> {
            JsonArray items = new JsonArray();
            for (String oid : r.all("oid")) {
                JsonArray entries = new JsonArray();
                for (Store.User u : s.users.values()) {
                    if (!u.liked.contains(oid)) continue;
                    JsonObject like = person(s, r, u);
                    like.addProperty("type", "like");
                    like.addProperty("id", "like-" + u.uid + "-" + oid);
                    entries.add(like);
                }
                // top-level comments, each with its replies (as a thread)
                for (Store.Comment c : s.commentsOn(oid)) if (!hidden(viewer, c) && c.parent == null) entries.add(comment(s, r, viewer, c, true));
                JsonObject a = s.items.get(oid);
                int shares = a != null && a.has("shares") ? a.get("shares").getAsInt() : 0;
                JsonObject counts = obj("likeCount", s.likeCount(oid), "commentCount", visibleCount(s, viewer, oid), "shareCount", shares);
                JsonObject item = obj("id", oid, "likeCount", s.likeCount(oid), "commentCount", visibleCount(s, viewer, oid),
                        "shareCount", shares, "commentary", entries, "global", counts);
                Store.User owner = postsOwner(s, oid);
                if (owner != null) {
                    // a person's posts magazine: the profile's counts (flips into own magazines, likes, followers,
                    // videos liked or flipped as the videos list has them)
                    int flips = 0;
                    java.util.Set<String> own = new java.util.LinkedHashSet<>(owner.liked);
                    for (Store.Magazine m : s.magazines.values()) {
                        if (!m.owner.equals(owner.uid)) continue;
                        flips += m.itemIds.size();
                        own.addAll(m.itemIds);
                    }
                    int followers = 0;
                    for (Store.User o : s.users.values()) if (o.following.contains(owner.uid)) followers++;
                    int videos = s.articlesWhere(v -> own.contains(Store.str(v, "id")) && v.has("video")).size();
                    item.add("profileMetrics", Store.arr(metric("articles", "Flips", flips), metric("favorite", "Likes", owner.liked.size()),
                            metric("follower", "Followers", followers), metric("videos", "Videos", videos)));
                    item.addProperty("subscribersCount", followers);
                    item.addProperty("authorFollowerCount", 0);
                }
                items.add(item);
            }
            r.json(200, ok("items", items));
        };
        f.on("social/commentary", commentary);
        f.on("social/activity", commentary);

        f.on("social/reply", (r, viewer) -> {
            String oid = r.p("oid");
            String text = r.p("text", "").trim();
            String parent = r.p("parent");
            if (viewer == null || viewer.guest) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in to comment."));
                return;
            }
            if (oid == null || !s.items.containsKey(oid)) {
                r.json(200, fail(1015, "No such item."));
                return;
            }
            if (text.isEmpty()) {
                r.json(200, fail(1016, "A comment needs some text."));
                return;
            }
            if (!viewer.confirmedEmail) {
                r.json(200, fail(CONFIRM_EMAIL, "Confirm your email to comment.", "errorCode", CONFIRM_EMAIL));
                return;
            }
            if (!r.boolP("force") && toxic(s, text)) {
                r.json(200, fail(TOXIC, "This comment may be hurtful. Edit it or post it anyway.", "errorCode", TOXIC));
                return;
            }
            if (parent != null && !parent.isEmpty() && !parent.equals(oid)) {
                Store.Comment p = s.comment(parent);
                if (p == null || p.removed) {
                    r.json(200, fail(1017, "The comment you reply to is gone."));
                    return;
                }
            } else {
                parent = null;
            }
            Store.Comment c = s.addComment(oid, parent, viewer.uid, text, r.all("link"));
            String poster = Store.str(s.items.get(oid), "postedBy");
            if (poster != null) s.notify(poster, "comment", viewer.uid, oid, null, s.displayName(viewer) + " commented: " + text);
            if (parent != null) s.notify(s.comment(parent).uid, "comment", viewer.uid, oid, null, s.displayName(viewer) + " replied: " + text);
            for (String mentioned : mentionedUsers(c)) {
                s.notify(mentioned, "comment", viewer.uid, oid, null, s.displayName(viewer) + " mentioned you: " + text);
            }
            r.json(200, ok("commentId", c.id, "id", c.id, "result", obj("id", c.id, "oid", oid)));
        });

        f.on("social/replyRemove", (r, viewer) -> {
            Store.Comment c = s.comment(r.p("target", ""));
            if (c == null || c.removed || viewer == null || !c.oid.equals(r.p("oid"))
                    || !(c.uid.equals(viewer.uid) || ownsItem(s, viewer, c.oid))) {
                r.json(200, fail(1017, "You can remove only your own comments."));
                return;
            }
            c.removed = true;
            for (Store.Comment child : s.comments) if (c.id.equals(child.parent)) child.removed = true;
            r.json(200, ok("result", obj("id", c.id)));
        });
    }

    private static boolean hidden(Store.User viewer, Store.Comment c) {
        return viewer != null && viewer.blocked.contains(c.uid);
    }

    private static int visibleCount(Store s, Store.User viewer, String oid) {
        int n = 0;
        for (Store.Comment c : s.commentsOn(oid)) if (!hidden(viewer, c)) n++;
        return n;
    }

    private static boolean ownsItem(Store s, Store.User viewer, String oid) {
        JsonObject a = s.items.get(oid);
        return a != null && viewer.uid.equals(Store.str(a, "postedBy"));
    }

    private static boolean toxic(Store s, String text) {
        for (JsonElement w : s.data.getAsJsonArray("toxicWords")) {
            if (Pattern.compile("\\b" + Pattern.quote(w.getAsString()) + "\\b", Pattern.CASE_INSENSITIVE).matcher(text).find()) return true;
        }
        return false;
    }

    /** Users named by the mention links the app sent (JSON objects with a user id, or a plain id). */
    private static List<String> mentionedUsers(Store.Comment c) {
        List<String> out = new ArrayList<>();
        for (String link : c.links) {
            JsonObject o = parse(link);
            String id = o == null ? link : o.has("userID") ? Store.str(o, "userID") : o.has("userid") ? Store.str(o, "userid")
                    : o.has("remoteid") ? Store.norm(Store.str(o, "remoteid")).replaceFirst("^.*/", "") : null;
            if (id != null) out.add(id);
        }
        return out;
    }

    private static JsonObject parse(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject person(Store s, Http r, Store.User u) {
        JsonObject img = s.authorImage(r.base, u);
        return obj("service", "flipboard", "userid", u.uid, "authorId", u.uid, "authorDisplayName", s.displayName(u),
                "authorName", s.displayName(u), "authorUsername", u.username, "authorImage", img,
                "sectionLinks", Store.arr(s.userLink(u)));
    }

    /** One comment in the names both comment readers of the app use. */
    private static JsonObject comment(Store s, Http r, Store.User viewer, Store.Comment c, boolean withReplies) {
        Store.User u = s.user(c.uid);
        JsonObject o = u != null ? person(s, r, u) : obj("service", "flipboard", "userid", c.uid, "authorId", c.uid);
        JsonArray links = o.has("sectionLinks") ? o.getAsJsonArray("sectionLinks") : new JsonArray();
        for (String link : c.links) {
            JsonObject m = parse(link);
            if (m != null) links.add(m);
        }
        o.add("sectionLinks", links);
        List<Store.Comment> children = new ArrayList<>();
        for (Store.Comment child : s.comments) {
            if (!child.removed && c.id.equals(child.parent) && !hidden(viewer, child)) children.add(child);
        }
        o.addProperty("type", "comment");
        o.addProperty("action", "comment");
        o.addProperty("id", c.id);
        o.addProperty("commentId", c.id);
        o.addProperty("text", c.text);
        o.addProperty("body", c.text);
        o.addProperty("dateCreated", c.time);
        o.addProperty("updatedAt", c.time);
        o.addProperty("serverCreatedAt", c.time);
        if (c.parent != null) {
            o.addProperty("parent", c.parent);
            o.addProperty("parentId", c.parent);
            o.addProperty("replyToId", c.parent);
            o.addProperty("parentCommentId", c.parent);
        }
        o.addProperty("childCount", children.size());
        o.addProperty("childrenCount", children.size());
        o.addProperty("hasChildren", !children.isEmpty());
        o.addProperty("canReply", true);
        o.addProperty("canDelete", viewer != null && viewer.uid.equals(c.uid));
        o.addProperty("status", "published");
        if (withReplies) {
            JsonArray replies = new JsonArray();
            for (Store.Comment child : children) replies.add(comment(s, r, viewer, child, false));
            o.add("replies", replies);
            o.add("children", replies);
            o.add("referredByItems", replies);
        }
        return o;
    }

    /** The person whose posts magazine this social id names ("flipboard-_posts_:m:<uid>-0"), or null. */
    private static Store.User postsOwner(Store s, String oid) {
        String prefix = "flipboard-_posts_:m:";
        if (!oid.startsWith(prefix) || !oid.endsWith("-0")) return null;
        return s.user(oid.substring(prefix.length(), oid.length() - 2));
    }

    private static JsonObject metric(String type, String displayName, int raw) {
        return obj("type", type, "displayName", displayName, "raw", raw, "value", String.valueOf(raw));
    }
}
