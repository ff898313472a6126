// Stand-in for the app's backend (not the app's code), feed family: v1/users/updateFeed, streamed
// as FeedUpdater reads it (per section: a metadata item, the page of items with the next page key
// on the last one, then the end-of-stream item), its non-streamed form, and the article pages and
// pictures and audio streams the items link to (/article/<id>, /img/<key>, /audio/<id>.wav).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

/**
 * Answers the feed, article, image and audio paths; all handlers run under Flap's lock on the
 * store. The updateFeed route splits the comma-separated section ids and, for each one, writes the
 * list page() builds into a stream that opens with a user metadata object. With nostream set, the
 * same items come back at once as one JSON array. page() asks view() to map the remote id to a
 * View by its second path segment; boards and resolved URLs call view() again for their parts. An
 * unknown id leaves the metadata null, and page() answers that with a single end item carrying
 * status 404. Otherwise page() returns a metadata item, up to limit items starting at the offset a
 * page key such as "o12" names, and an end item. The last item on the page carries the next key
 * while more items remain. Articles come back as escaped HTML, images as the uploaded bytes or a
 * PNG coloured by the key's hash, and audio as a generated 440 Hz WAV.
 */
final class Feeds {
    private Feeds() {
    }

    /** What a section holds for one viewer: its metadata (null when unknown) and its item ids. */
    static final class View {
        JsonObject meta;
        List<String> itemIds = new ArrayList<>();
        List<JsonObject> extraItems = new ArrayList<>();
        String emptyText;
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("users/updateFeed", (r, viewer) -> {
            String sections = r.p("sections", "");
            int limit = r.intP("limit", 12);
            String pageKey = r.p("pageKey");
            if (r.p("nostream") != null) {
                // refreshFeedStream: the same items, answered at once as a FeedItemStream
                JsonArray stream = new JsonArray();
                for (String id : split(sections)) {
                    for (JsonObject item : page(s, r, viewer, id, limit, null)) stream.add(item);
                }
                r.json(200, ok("stream", stream, "items", stream));
                return;
            }
            // a device without an id yet (userid 0) is given a guest account; the app takes its id from userMetadata
            Store.User user = viewer != null ? viewer : s.newUser(true);
            try (Http.Streamer out = r.stream("application/json; charset=utf-8")) {
                out.write(obj("type", "userMetadata", "user", obj("userid", Long.parseLong(user.uid),
                        "stateRevisions", obj("user", user.stateRevision),
                        "myServices", s.userInfo(r.base, user).get("myServices"), "experiments", obj())));
                for (String id : split(sections)) {
                    for (JsonObject item : page(s, r, viewer, id, limit, pageKey)) out.write(item);
                }
            }
        });

        f.on("/article", (r, viewer) -> {
            String id = r.path.substring("/article/".length());
            JsonObject a = s.items.get(id);
            if (a == null) {
                r.send(404, "text/plain", "No such article".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String html = "<!doctype html><html><head><meta name=viewport content='width=device-width'><title>"
                    + Accounts.esc(Store.str(a, "title")) + "</title></head><body><article><h1>"
                    + Accounts.esc(Store.str(a, "title")) + "</h1><p><em>" + Accounts.esc(Store.str(a, "author"))
                    + "</em></p><img src='/img/" + Accounts.esc(id) + ".png' width=100%><p>"
                    + Accounts.esc(a.has("body") ? Store.str(a, "body") : Store.str(a, "text")) + "</p></article></body></html>";
            r.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });

        // Pictures: an uploaded image as it was sent, or a plain generated one for any other key.
        f.on("/img", (r, viewer) -> {
            String key = r.path.substring("/img/".length());
            byte[] uploaded = s.images.get(key);
            if (uploaded != null) {
                r.send(200, sniff(uploaded), uploaded);
                return;
            }
            r.send(200, "image/png", png(key));
        });

        // An audio item's stream: a WAV tone as long as the item's duration.
        f.on("/audio", (r, viewer) -> {
            JsonObject a = s.items.get(r.path.substring("/audio/".length()).replaceFirst("\\.wav$", ""));
            if (a == null || !a.has("audio")) {
                r.send(404, "text/plain", "No such audio".getBytes(StandardCharsets.UTF_8));
                return;
            }
            r.send(200, "audio/wav", wav(a.has("duration") ? a.get("duration").getAsInt() : 60));
        });
    }

    static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        for (String p : csv.split(",")) if (!p.isBlank()) out.add(p.trim());
        return out;
    }

    /** One section's page: metadata item, the items from the page key on, end-of-stream item. */
    static List<JsonObject> page(Store s, Http r, Store.User viewer, String remoteId, int limit, String pageKey) {
        List<JsonObject> out = new ArrayList<>();
        View v = view(s, r.base, viewer, remoteId);
        if (v.meta == null) {
            out.add(obj("type", "metadata", "sectionID", remoteId, "eos", true, "neverLoadMore", true,
                    "noItemStatus", 404, "noItemsText", "This section is not available."));
            return out;
        }
        JsonObject meta = v.meta.deepCopy();
        // the feed's section metadata (FeedSection) names its picture by URL, not as an image object
        if (meta.has("image") && meta.get("image").isJsonObject()) meta.addProperty("image", Store.str(meta, "imageURL"));
        JsonObject first = obj("type", "metadata", "sectionID", remoteId, "section", meta);
        Store.Magazine invited = viewer == null ? null : s.magazine(remoteId);
        String token = invited == null ? null : s.openedInvites.get(viewer.uid + " " + invited.id);
        if (token != null && !invited.contributors.contains(viewer.uid)) {
            first.add("invite", obj("inviteToken", token, "magazineTarget", invited.id));
        }
        out.add(first);
        int start = 0;
        if (pageKey != null && pageKey.startsWith("o")) {
            try {
                start = Integer.parseInt(Http.decode(pageKey).substring(1));
            } catch (NumberFormatException ignored) {
                start = 0;
            }
        }
        List<JsonObject> all = new ArrayList<>(v.extraItems);
        for (String id : v.itemIds) {
            JsonObject item = s.item(r.base, id, remoteId, viewer);
            if (item != null) all.add(item);
        }
        int end = Math.min(all.size(), start + Math.max(limit, 0));
        for (int i = start; i < end; i++) {
            JsonObject item = all.get(i);
            item.addProperty("sectionID", remoteId);
            if (i == end - 1 && end < all.size()) item.addProperty("nextPageKey", "o" + end);
            out.add(item);
        }
        boolean more = end < all.size();
        JsonObject eos = obj("type", "metadata", "sectionID", remoteId, "eos", true, "neverLoadMore", !more,
                "noItemStatus", all.isEmpty() ? 0 : -1);
        if (all.isEmpty()) eos.addProperty("noItemsText", v.emptyText != null ? v.emptyText : "Nothing here yet.");
        out.add(eos);
        return out;
    }

    /** Resolves any remote id the app sends to the stand-in's own data. */
    static View view(Store s, String base, Store.User viewer, String remoteId) {
        View v = new View();
        String n = Store.norm(remoteId);
        if (n.startsWith("resolve/flipboard/url/")) return resolved(s, base, viewer, remoteId, n.substring("resolve/flipboard/url/".length()));
        String[] p = n.split("/");
        String kind = p.length > 1 ? p[1] : "";
        String arg = p.length > 2 ? p[2] : null;
        switch (kind) {
            case "coverstories": {
                Set<String> topics = new LinkedHashSet<>();
                Set<String> sources = new LinkedHashSet<>();
                for (String id : s.followedSections(viewer)) {
                    String[] fp = Store.norm(id).split("/");
                    if (fp.length > 2 && fp[1].equals("topic")) topics.add(fp[2]);
                    if (fp.length > 2 && fp[1].equals("source")) sources.add(fp[2]);
                }
                boolean any = topics.isEmpty() && sources.isEmpty();
                v.itemIds = s.articlesWhere(a -> any || sources.contains(Store.str(a, "source"))
                        || topics.stream().anyMatch(t -> Store.hasTopic(a, t)));
                v.meta = obj("remoteid", remoteId, "title", "Cover Stories", "feedType", "coverstories", "service", "flipboard");
                break;
            }
            case "topic":
                if (s.topics.containsKey(arg)) {
                    v.meta = s.topicJson(base, arg);
                    v.itemIds = s.articlesWhere(a -> Store.hasTopic(a, arg));
                }
                break;
            case "source":
                if (s.sources.containsKey(arg)) {
                    v.meta = s.sectionSummary(base, remoteId);
                    v.itemIds = s.articlesWhere(a -> arg.equals(Store.str(a, "source")));
                }
                break;
            case "magazine": {
                Store.Magazine m = s.magazine(arg);
                if (m != null && (m.visibility.equals("public") || viewer != null
                        && (viewer.uid.equals(m.owner) || m.contributors.contains(viewer.uid)))) {
                    v.meta = s.magazineJson(base, m);
                    v.itemIds = new ArrayList<>(m.itemIds);
                    if (m.pinnedItemId != null && v.itemIds.remove(m.pinnedItemId)) v.itemIds.add(0, m.pinnedItemId);
                    v.emptyText = "Flip stories into this magazine to see them here.";
                    // the magazine's cover leads its feed
                    if (!m.itemIds.isEmpty() && m.feedType.equals("magazine")) v.extraItems.add(obj("type", "sectionCover", "id", "cover-" + m.id, "title", m.title,
                            "description", m.description, "section", obj("remoteid", m.remoteId(), "title", m.title),
                            "coverImage", s.image(base, m.id, m.imageUrl)));
                    // a community: whether the viewer has joined it, the target a join names, its
                    // blurb, and the video icon of a section whose stories are all videos
                    if (m.feedType.equals("community")) {
                        v.meta.addProperty("isMember", viewer != null && s.communityMembers.getOrDefault(m.id, Set.of()).contains(viewer.uid));
                        v.meta.addProperty("joinTarget", m.id);
                        v.meta.addProperty("authorDescription", m.description);
                        v.meta.addProperty("videoIcon", m.itemIds.stream().allMatch(id -> s.items.containsKey(id) && s.items.get(id).has("video")));
                    }
                }
                break;
            }
            case "board": {
                Store.Board b = s.board(arg);
                if (b != null) {
                    v.meta = s.boardJson(base, b);
                    Set<String> ids = new LinkedHashSet<>();
                    for (String sec : b.sections) {
                        if (Store.norm(sec).equals(n)) continue;
                        ids.addAll(view(s, base, viewer, sec).itemIds);
                    }
                    for (String mag : b.magazines) ids.addAll(view(s, base, viewer, mag).itemIds);
                    ids.removeIf(id -> excluded(s, b, id));
                    v.itemIds = s.articlesWhere(a -> ids.contains(Store.str(a, "id")));
                }
                break;
            }
            case "user":
            case "username": {
                Store.User u = kind.equals("user") ? s.user(arg) : s.byEmailOrUsername(arg);
                if (u != null) {
                    v.meta = s.profileSection(base, u);
                    if (u.privateProfile && (viewer == null || !viewer.uid.equals(u.uid))) {
                        v.emptyText = "This profile is private.";
                        break;
                    }
                    Set<String> ids = new LinkedHashSet<>();
                    for (Store.Magazine m : s.magazines.values()) {
                        if (m.owner.equals(u.uid) && m.visibility.equals("public")) ids.addAll(m.itemIds);
                    }
                    v.itemIds = new ArrayList<>(ids);
                }
                break;
            }
            case "curator": {
                if ("likes".equals(arg)) {
                    Store.User u = p.length > 3 ? s.user(p[3]) : viewer;
                    if (u != null) {
                        v.meta = obj("remoteid", remoteId, "title", "Likes", "feedType", "likes", "service", "flipboard");
                        List<String> liked = new ArrayList<>(u.liked);
                        java.util.Collections.reverse(liked);
                        v.itemIds = liked;
                        v.emptyText = "Stories you like show up here.";
                    }
                } else if ("notifications".equals(arg) && viewer != null) {
                    v.meta = obj("remoteid", remoteId, "title", "Notifications", "feedType", "notifications", "service", "flipboard");
                    String tab = p.length > 4 ? p[4] : null;
                    for (JsonObject note : viewer.notifications) {
                        String type = Store.str(note, "type");
                        boolean content = type.equals("addedPost");
                        if ("content".equals(tab) && !content || "activity".equals(tab) && content) continue;
                        v.extraItems.add(notificationItem(s, base, viewer, note));
                    }
                    v.emptyText = "No notifications yet.";
                }
                break;
            }
            case "search": {
                // the story tab of a search: the stories matching the query
                String q = n.substring("flipboard/search/".length());
                v.meta = obj("remoteid", remoteId, "title", q, "feedType", "search", "service", "flipboard");
                for (JsonObject story : Search.find(s, base, viewer, q).get("story")) v.itemIds.add(Store.str(story, "id"));
                v.emptyText = "No stories match your search.";
                break;
            }
            case "list":
                if ("videos".equals(arg)) {
                    Store.User u = p.length > 3 ? s.user(p[3]) : viewer;
                    if (u != null) {
                        Set<String> own = new LinkedHashSet<>(u.liked);
                        for (Store.Magazine m : s.magazines.values()) if (m.owner.equals(u.uid)) own.addAll(m.itemIds);
                        v.meta = obj("remoteid", remoteId, "title", "Videos", "feedType", "videos", "service", "flipboard");
                        v.itemIds = s.articlesWhere(a -> own.contains(Store.str(a, "id")) && a.has("video"));
                        v.emptyText = "Videos you like or flip show up here.";
                    }
                }
                break;
            default:
                break;
        }
        return v;
    }

    /** A web link opened in the app: one of the stand-in's articles, or one of its short links. */
    private static View resolved(Store s, String base, Store.User viewer, String remoteId, String url) {
        String u = Http.decode(url);
        String code = u.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "");
        String longUrl = u.contains("/s/") ? s.shortUrls.get(code) : null;
        if (longUrl != null && longUrl.startsWith("flipboard://showSection/")) {
            String section = Http.decode(longUrl.substring("flipboard://showSection/".length()).replaceFirst("\\?.*$", ""));
            return view(s, base, viewer, section);
        }
        String target = longUrl != null ? longUrl : u;
        for (JsonObject a : s.items.values()) {
            String id = Store.str(a, "id");
            if (target.equals(Store.str(a, "url")) || target.endsWith("/article/" + id)) {
                View v = new View();
                v.meta = obj("remoteid", remoteId, "title", Store.str(a, "title"), "feedType", "resolve", "service", "flipboard");
                v.itemIds.add(id);
                return v;
            }
        }
        return new View();
    }

    private static boolean excluded(Store s, Store.Board b, String itemId) {
        JsonObject a = s.items.get(itemId);
        if (a == null) return true;
        for (String ex : b.exclusions) {
            String[] fp = Store.norm(ex).split("/");
            String key = fp[fp.length - 1];
            if (ex.equals(itemId) || Store.hasTopic(a, key) || key.equals(Store.str(a, "source"))) return true;
        }
        return false;
    }

    static JsonObject notificationItem(Store s, String base, Store.User viewer, JsonObject note) {
        Store.User from = s.user(Store.str(note, "from"));
        String itemId = Store.str(note, "item");
        JsonObject it = obj("type", "notification", "notificationType", Store.str(note, "type"),
                "id", Store.str(note, "id"), "text", Store.str(note, "text"),
                "dateCreated", note.get("time").getAsLong(), "service", "flipboard",
                "unread", !note.get("read").getAsBoolean(), "canRead", true);
        if (from != null) {
            it.addProperty("authorDisplayName", s.displayName(from));
            it.addProperty("authorUsername", from.username);
            it.addProperty("userid", from.uid);
            it.add("authorImage", s.authorImage(base, from));
            it.add("sectionLinks", Store.arr(s.userLink(from)));
        }
        if (itemId != null && s.items.containsKey(itemId)) {
            it.add("refersTo", s.item(base, itemId, null, viewer));
            it.add("referredByItems", Store.arr(s.item(base, itemId, null, viewer)));
        }
        String section = Store.str(note, "section");
        if (section != null) {
            JsonObject summary = s.sectionSummary(base, section);
            if (summary != null) {
                // an item's section carries its picture as a URL (FeedUpdater reads it as the section's image URL)
                if (summary.has("image") && summary.get("image").isJsonObject()) {
                    summary.addProperty("image", Store.str(summary.getAsJsonObject("image"), "mediumURL"));
                }
                it.add("section", summary);
            }
            Store.Magazine m = s.magazine(section);
            if (m != null) {
                JsonArray links = it.has("sectionLinks") ? it.getAsJsonArray("sectionLinks") : new JsonArray();
                links.add(s.sectionLink("magazine", m.remoteId(), m.title, "magazine"));
                it.add("sectionLinks", links);
            }
        }
        return it;
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "application/octet-stream";
    }

    /** A 440 Hz tone of this many seconds: 8 kHz, 8-bit mono PCM in a WAV file. */
    static byte[] wav(int seconds) {
        int n = seconds * 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }

    /** A plain picture whose colour follows its key, so each item gets a steady image. */
    static byte[] png(String key) throws IOException {
        BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = key.hashCode();
        g.setColor(new Color(Color.HSBtoRGB((h & 0xff) / 255f, 0.35f, 0.85f)));
        g.fillRect(0, 0, 64, 40);
        g.setColor(new Color(Color.HSBtoRGB(((h >> 8) & 0xff) / 255f, 0.5f, 0.6f)));
        g.fillRect(0, 28, 64, 12);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
