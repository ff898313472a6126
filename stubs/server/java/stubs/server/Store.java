// Stand-in support (not the app's code): the state of the loopback backend stand-in — accounts,
// user states, magazines, boards, comments, likes, follows, notifications, short URLs, images,
// usage events, ad records and tracker issues — seeded from stubs/data/catalog.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.server.Http.obj;

/** Everything the stand-ins know; every handler reads and changes it under the store's lock. */
public final class Store {
    public final JsonObject data;
    final Map<String, JsonObject> topics = new LinkedHashMap<>();
    final Map<String, JsonObject> sources = new LinkedHashMap<>();
    /** Articles of the data file plus items users post (flipped URLs, compose posts). */
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Magazine> magazines = new LinkedHashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, String> shortUrls = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final Set<String> reservedImages = new LinkedHashSet<>();
    final Map<String, String> magicTokens = new LinkedHashMap<>();
    /** Invite token to magazine id; and "uid magazineId" to the token of an opened invite link. */
    final Map<String, String> contributorInvites = new LinkedHashMap<>();
    final Map<String, String> openedInvites = new LinkedHashMap<>();
    final Map<String, Set<String>> communityMembers = new LinkedHashMap<>();

    /** Records the app sends and the tests can read back. */
    public final List<JsonObject> outbox = new ArrayList<>();
    public final List<JsonElement> usageEvents = new ArrayList<>();
    public final List<JsonObject> flags = new ArrayList<>();
    public final List<JsonObject> negativePreferences = new ArrayList<>();
    public final List<JsonObject> adQueries = new ArrayList<>();
    public final List<JsonObject> adImpressions = new ArrayList<>();
    public final List<JsonObject> adClicks = new ArrayList<>();
    public final List<JsonObject> adMetrics = new ArrayList<>();
    public final List<JsonObject> adReports = new ArrayList<>();
    public final Map<String, JsonObject> adsServed = new LinkedHashMap<>();
    /** Full searches people ran, for trendingSearches.json. */
    final List<String> searches = new ArrayList<>();
    /** When set, static files answer 418 with this reason (the backend's maintenance mode). */
    public volatile String maintenance;
    public final Map<String, JsonObject> issues = new LinkedHashMap<>();
    public final Map<String, Map<String, byte[]>> issueAttachments = new LinkedHashMap<>();

    private final AtomicInteger seq = new AtomicInteger(100);

    static final class User {
        String uid;
        String username;
        String realName;
        String email;
        String password;
        String description;
        String imageUrl;
        boolean confirmedEmail;
        boolean privateProfile;
        boolean guest;
        final Map<String, String> services = new LinkedHashMap<>();
        JsonElement stateData;
        int stateRevision;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> liked = new LinkedHashSet<>();
        final List<JsonObject> favorites = new ArrayList<>();
        final Set<String> favoriteOptOuts = new LinkedHashSet<>();
        int favoritesVersion;
        final Set<String> registrations = new LinkedHashSet<>();
        final Set<String> bellSections = new LinkedHashSet<>();
        final List<JsonObject> notifications = new ArrayList<>();
        boolean signedIn;
    }

    static final class Magazine {
        String id;
        String owner;
        String title;
        String description;
        String visibility = "public";
        String category;
        String link;
        String imageUrl;
        String coverItemId;
        String pinnedItemId;
        boolean contributorsCanInvite;
        /** "community" for a group magazine that readers join. */
        String feedType = "magazine";
        final Set<String> contributors = new LinkedHashSet<>();
        final List<String> itemIds = new ArrayList<>();
        long created;

        String remoteId() {
            return "flipboard/magazine%2F" + id;
        }

        boolean magazineTargetMismatch(String target) {
            if (target == null) return false;
            String n = norm(target);
            return !(n.equals(id) || n.equals("flipboard/magazine/" + id));
        }
    }

    static final class Board {
        String id;
        String owner;
        String title;
        String description;
        String rootTopic;
        String ranking;
        int version = 1;
        final List<String> sections = new ArrayList<>();
        final List<String> exclusions = new ArrayList<>();
        final List<String> magazines = new ArrayList<>();

        String remoteId() {
            return "auth/flipboard/board%2F" + id;
        }
    }

    static final class Comment {
        String id;
        String oid;
        String parent;
        String uid;
        String text;
        List<String> links = new ArrayList<>();
        long time;
        boolean removed;
    }

    Store(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("topics")) topics.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("sources")) sources.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("articles")) items.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.uid = str(o, "uid");
            u.username = str(o, "username");
            u.realName = str(o, "realName");
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.description = str(o, "description");
            u.confirmedEmail = o.has("confirmedEmail") && o.get("confirmedEmail").getAsBoolean();
            u.services.put("flipboard", u.username);
            if (o.has("follows")) {
                // the account's saved state: the topics it follows, as the app puts its sections
                JsonArray toc = new JsonArray();
                for (JsonElement t : o.getAsJsonArray("follows")) {
                    toc.add(obj("remoteid", topicRemoteId(t.getAsString()), "title", str(topics.get(t.getAsString()), "title"),
                            "service", "flipboard", "feedType", "topic"));
                }
                u.stateData = obj("tocSections", toc);
                u.stateRevision = 1;
            }
            users.put(u.uid, u);
        }
        for (JsonElement e : data.getAsJsonArray("magazines")) {
            JsonObject o = e.getAsJsonObject();
            Magazine m = newMagazine(str(o, "owner"), str(o, "title"), str(o, "description"), str(o, "visibility"));
            m.category = str(o, "category");
            for (JsonElement id : o.getAsJsonArray("items")) m.itemIds.add(id.getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            addComment(str(o, "item"), null, str(o, "user"), str(o, "text"), new ArrayList<>());
        }
        // communities: group magazines under their own ids, run by the backend (no reader owns one), which readers join and leave
        for (JsonElement e : data.has("communities") ? data.getAsJsonArray("communities") : new JsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Magazine m = new Magazine();
            m.id = str(o, "id");
            m.owner = "";
            m.title = str(o, "title");
            m.description = str(o, "description");
            m.feedType = "community";
            for (JsonElement id : o.getAsJsonArray("items")) m.itemIds.add(id.getAsString());
            magazines.put(m.id, m);
        }
    }

    /**
     * Reads the data file: the path in -Dstandins.data, else stubs/data/catalog.json under the
     * working directory or one of its parents.
     */
    static Store load() throws IOException {
        String given = System.getProperty("standins.data");
        if (given != null) {
            try (InputStream in = Files.newInputStream(Paths.get(given))) {
                return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        Path p = Paths.get("").toAbsolutePath();
        while (p != null) {
            Path f = p.resolve("stubs/data/catalog.json");
            if (Files.exists(f)) {
                try (InputStream in = Files.newInputStream(f)) {
                    return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
            p = p.getParent();
        }
        throw new IOException("stubs/data/catalog.json not found from " + Paths.get("").toAbsolutePath());
    }

    String nextId(String prefix) {
        return prefix + seq.incrementAndGet();
    }

    // ---- users ----

    User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    User byEmailOrUsername(String s) {
        if (s == null) return null;
        for (User u : users.values()) {
            if (s.equalsIgnoreCase(u.email) || s.equalsIgnoreCase(u.username)) return u;
        }
        return null;
    }

    User newUser(boolean guest) {
        User u = new User();
        int n = 1000 + users.size() + 1;
        while (users.containsKey(String.valueOf(n))) n++;
        u.uid = String.valueOf(n);
        u.guest = guest;
        users.put(u.uid, u);
        return u;
    }

    /** Mail the backend would send (magic links, confirmations); tests read it from outbox. */
    void mail(String to, String kind, Object... kv) {
        JsonObject m = obj(kv);
        m.addProperty("to", to);
        m.addProperty("kind", kind);
        m.addProperty("time", System.currentTimeMillis());
        outbox.add(m);
    }

    /** Marks the account's email as confirmed, as the link in the confirmation mail would. */
    public synchronized boolean confirmEmail(String email) {
        User u = byEmailOrUsername(email);
        if (u == null) return false;
        u.confirmedEmail = true;
        return true;
    }

    /** The push tokens the account registered, as the push sender would read them. */
    public synchronized List<String> pushTokens(String uid) {
        User u = user(uid);
        return u == null ? List.of() : new ArrayList<>(u.registrations);
    }

    /** The services the account has connected, as its user info lists them. */
    public synchronized List<String> services(String uid) {
        User u = user(uid);
        return u == null ? List.of() : new ArrayList<>(u.services.keySet());
    }

    /** The items the account likes, as its likes list would show them. */
    public synchronized List<String> liked(String uid) {
        User u = user(uid);
        return u == null ? List.of() : new ArrayList<>(u.liked);
    }

    /** The accounts that have joined the community (group magazine) with this id. */
    public synchronized Set<String> members(String community) {
        return new LinkedHashSet<>(communityMembers.getOrDefault(community, Set.of()));
    }

    /** The state the account last put (its followed sections, muted authors and domains), as JSON text. */
    public synchronized String state(String uid) {
        User u = user(uid);
        return u == null || u.stateData == null ? null : u.stateData.toString();
    }

    /** A status post (text only) by the account into its first magazine, as the compose screen makes it, filed under a topic; its item id. */
    public synchronized String post(String uid, String text, String topic) {
        User u = user(uid);
        for (Magazine m : magazines.values()) {
            if (u != null && m.owner.equals(uid)) {
                String id = Magazines.postItem(this, u, text, null);
                items.get(id).add("topics", arr(new com.google.gson.JsonPrimitive(topic)));
                m.itemIds.add(0, id);
                return id;
            }
        }
        return null;
    }

    void notify(String toUid, String type, String fromUid, String itemId, String sectionId, String text) {
        User to = user(toUid);
        if (to == null || toUid.equals(fromUid)) return;
        to.notifications.add(0, obj("id", nextId("n"), "type", type, "from", fromUid, "item", itemId,
                "section", sectionId, "text", text, "time", System.currentTimeMillis() / 1000, "read", false));
    }

    // ---- magazines, boards, comments ----

    Magazine newMagazine(String owner, String title, String description, String visibility) {
        Magazine m = new Magazine();
        m.id = nextId("m");
        m.owner = owner;
        m.title = title;
        m.description = description;
        if (visibility != null) m.visibility = visibility;
        m.created = System.currentTimeMillis() / 1000;
        magazines.put(m.id, m);
        return m;
    }

    /** Finds a magazine by its target (its id) or by any form of its remote id. */
    Magazine magazine(String target) {
        if (target == null) return null;
        String n = norm(target);
        if (n.startsWith("flipboard/magazine/")) n = n.substring("flipboard/magazine/".length());
        return magazines.get(n);
    }

    Board board(String id) {
        if (id == null) return null;
        String n = norm(id);
        if (n.startsWith("flipboard/board/")) n = n.substring("flipboard/board/".length());
        return boards.get(n);
    }

    Comment addComment(String oid, String parent, String uid, String text, List<String> links) {
        Comment c = new Comment();
        c.id = nextId("c");
        c.oid = oid;
        c.parent = parent;
        c.uid = uid;
        c.text = text;
        c.links = links;
        c.time = System.currentTimeMillis() / 1000;
        comments.add(c);
        return c;
    }

    List<Comment> commentsOn(String oid) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) if (!c.removed && c.oid.equals(oid)) out.add(c);
        return out;
    }

    Comment comment(String id) {
        for (Comment c : comments) if (c.id.equals(id)) return c;
        return null;
    }

    int likeCount(String itemId) {
        int n = 0;
        for (User u : users.values()) if (u.liked.contains(itemId)) n++;
        return n;
    }

    // ---- sections and items as the app reads them ----

    /** A remote id decoded, without the "auth/" prefix: e.g. flipboard/topic/technology. */
    static String norm(String remoteId) {
        String s = Http.decode(remoteId);
        if (s.startsWith("auth/")) s = s.substring(5);
        return s;
    }

    static String topicRemoteId(String topic) {
        return "flipboard/topic%2F" + topic;
    }

    static String sourceRemoteId(String source) {
        return "flipboard/source%2F" + source;
    }

    static String userRemoteId(String uid) {
        return "flipboard/user%2F" + uid;
    }

    JsonObject image(String base, String key, String imageUrl) {
        String url = imageUrl != null ? imageUrl : base + "/img/" + key + ".png";
        return obj("smallURL", url, "mediumURL", url, "largeURL", url, "xlargeURL", url, "originalURL", url,
                "original_width", 640, "original_height", 400);
    }

    JsonObject authorImage(String base, User u) {
        return image(base, "avatar-" + u.uid, u.imageUrl);
    }

    String displayName(User u) {
        if (u == null) return null;
        if (u.realName != null && !u.realName.isEmpty()) return u.realName;
        return u.username != null ? u.username : "User " + u.uid;
    }

    /** A section link the app opens: topic, source, profile or magazine. */
    JsonObject sectionLink(String type, String remoteId, String title, String feedType) {
        return obj("type", type, "remoteid", remoteId, "title", title, "feedType", feedType, "service", "flipboard");
    }

    /** A magazine's author: the user's link plus the fields the app's magazine Author reads (userid, authorDisplayName, authorUsername). */
    JsonObject magazineAuthor(User u) {
        JsonObject a = userLink(u);
        a.addProperty("userid", u.uid);
        a.addProperty("authorDisplayName", displayName(u));
        a.addProperty("authorUsername", u.username);
        return a;
    }

    JsonObject userLink(User u) {
        return obj("type", "author", "remoteid", userRemoteId(u.uid), "title", displayName(u), "feedType", "profile",
                "service", "flipboard", "userID", u.uid, "username", u.username);
    }

    /** One feed item as FeedItem/ItemFromServer reads it. */
    JsonObject item(String base, String itemId, String sectionId, User viewer) {
        JsonObject a = items.get(itemId);
        if (a == null) return null;
        boolean video = a.has("video") && a.get("video").getAsBoolean();
        boolean audio = a.has("audio") && a.get("audio").getAsBoolean();
        String source = str(a, "source");
        JsonObject src = source == null ? null : sources.get(source);
        JsonArray links = new JsonArray();
        if (src != null) links.add(sectionLink("magazine", sourceRemoteId(source), str(src, "title"), "publisher"));
        if (a.has("topics")) {
            for (JsonElement t : a.getAsJsonArray("topics")) {
                JsonObject topic = topics.get(t.getAsString());
                if (topic != null) links.add(sectionLink("topic", topicRemoteId(t.getAsString()), str(topic, "title"), "topic"));
            }
        }
        User poster = user(str(a, "postedBy"));
        if (poster != null) links.add(userLink(poster));
        String url = a.has("url") ? str(a, "url") : base + "/article/" + itemId;
        JsonObject it = obj(
                "type", video ? "video" : audio ? "audio" : "post",
                "id", itemId,
                "socialActivityId", itemId,
                "service", "flipboard",
                "title", str(a, "title"),
                "excerptText", str(a, "excerpt"),
                "text", a.has("text") ? str(a, "text") : null,
                "sourceURL", url,
                "sourceDomain", "127.0.0.1",
                "sectionID", sectionId,
                "dateCreated", a.has("published") ? a.get("published").getAsLong() : System.currentTimeMillis() / 1000,
                "authorDisplayName", str(a, "author"),
                "image", image(base, itemId, str(a, "imageURL")),
                "sectionLinks", links,
                "canShare", true,
                "canLike", true,
                "canReply", true,
                "canRead", true,
                "isLiked", viewer != null && viewer.liked.contains(itemId),
                "commentary", obj("likeCount", likeCount(itemId), "commentCount", commentsOn(itemId).size(), "shareCount", 0));
        // the pinned item of the magazine being read is marked so
        if (sectionId != null && magazine(sectionId) != null && itemId.equals(magazine(sectionId).pinnedItemId)) it.addProperty("pinned", true);
        if (src != null) it.addProperty("sourceName", str(src, "title"));
        if (src != null) it.addProperty("hostDisplayName", str(src, "title"));
        if (video) {
            it.addProperty("h264URL", base + "/video/" + itemId + ".mp4");
            it.addProperty("duration", a.has("duration") ? a.get("duration").getAsInt() : 60);
        }
        if (audio) {
            // the stream the stand-in plays back (Feeds: /audio/<id>.wav)
            it.addProperty("audioURL", base + "/audio/" + itemId + ".wav");
            it.addProperty("duration", a.has("duration") ? a.get("duration").getAsInt() : 60);
        }
        if (poster != null) {
            it.addProperty("userid", poster.uid);
            it.add("authorImage", authorImage(base, poster));
            it.addProperty("authorUsername", poster.username);
            if (!a.has("author")) it.addProperty("authorDisplayName", displayName(poster));
            // a status post (text only) links no page, so it has no domain
            if (!a.has("url")) it.remove("sourceDomain");
        }
        return it;
    }

    JsonObject magazineJson(String base, Magazine m) {
        User owner = user(m.owner);
        JsonArray contributors = new JsonArray();
        for (String c : m.contributors) contributors.add(c);
        return obj("magazineTarget", m.id, "id", m.id, "remoteid", m.remoteId(), "title", m.title,
                "description", m.description, "magazineVisibility", m.visibility, "feedType", m.feedType,
                "service", "flipboard", "magazineCategory", m.category,
                "magazineContributorsCanInviteOthers", m.contributorsCanInvite,
                "imageURL", m.imageUrl != null ? m.imageUrl : base + "/img/" + m.id + ".png",
                "image", image(base, m.id, m.imageUrl),
                "author", owner == null ? null : magazineAuthor(owner),
                "authorDisplayName", displayName(owner),
                "authorUsername", owner == null ? null : owner.username,
                "userid", m.owner, "contributors", contributors, "itemCount", m.itemIds.size(),
                "dateCreated", m.created, "isMember", true, "pinnedItemId", m.pinnedItemId);
    }

    JsonObject boardJson(String base, Board b) {
        JsonArray sections = new JsonArray();
        for (String s : b.sections) sections.add(sectionSummary(base, s));
        JsonArray exclusions = new JsonArray();
        for (String s : b.exclusions) exclusions.add(s);
        JsonArray mags = new JsonArray();
        for (String s : b.magazines) mags.add(s);
        return obj("boardId", b.id, "remoteid", b.remoteId(), "title", b.title, "description", b.description,
                "rootTopic", b.rootTopic == null ? null : rootTopic(base, b.rootTopic), "ranking", b.ranking, "version", b.version, "feedType", "board",
                "service", "flipboard", "sections", sections, "exclusions", exclusions, "magazines", mags,
                "imageURL", base + "/img/" + b.id + ".png");
    }

    /** A board's root topic as the app reads it: an object with the topic's remote id. */
    JsonObject rootTopic(String base, String topic) {
        String[] p = norm(topic).split("/");
        JsonObject t = topicJson(base, p[p.length - 1]);
        return t != null ? t : obj("remoteid", topic, "title", topic);
    }

    JsonObject topicJson(String base, String topic) {
        JsonObject t = topics.get(topic);
        if (t == null) return null;
        return obj("remoteid", topicRemoteId(topic), "title", str(t, "title"), "description", str(t, "description"),
                "feedType", "topic", "service", "flipboard", "imageURL", base + "/img/topic-" + topic + ".png",
                "topicId", topic);
    }

    /** Title, image and kind of any section the stand-in knows, or null. */
    JsonObject sectionSummary(String base, String remoteId) {
        String n = norm(remoteId);
        String[] p = n.split("/");
        if (p.length >= 3 && p[1].equals("topic")) return topicJson(base, p[2]);
        if (p.length >= 3 && p[1].equals("source") && sources.containsKey(p[2])) {
            JsonObject s = sources.get(p[2]);
            return obj("remoteid", sourceRemoteId(p[2]), "title", str(s, "title"), "description", str(s, "description"),
                    "feedType", "publisher", "service", "flipboard", "imageURL", base + "/img/source-" + p[2] + ".png");
        }
        if (p.length >= 3 && p[1].equals("magazine") && magazines.containsKey(p[2])) return magazineJson(base, magazines.get(p[2]));
        if (p.length >= 3 && p[1].equals("board") && boards.containsKey(p[2])) return boardJson(base, boards.get(p[2]));
        if (p.length >= 3 && (p[1].equals("user") || p[1].equals("username"))) {
            User u = p[1].equals("user") ? user(p[2]) : byEmailOrUsername(p[2]);
            if (u != null) return profileSection(base, u);
        }
        return null;
    }

    JsonObject profileSection(String base, User u) {
        return obj("remoteid", userRemoteId(u.uid), "title", displayName(u), "description", u.description,
                "feedType", "profile", "service", "flipboard", "userid", u.uid, "authorUsername", u.username,
                "authorDisplayName", displayName(u), "authorDescription", u.description,
                "authorImage", authorImage(base, u), "imageURL", authorImage(base, u).get("mediumURL").getAsString(),
                "_private", u.privateProfile);
    }

    /** The services, magazines and statistics of an account, as UserInfo reads them. */
    JsonObject userInfo(String base, User u) {
        JsonArray services = new JsonArray();
        for (Map.Entry<String, String> s : u.services.entrySet()) {
            if (s.getKey().equals("flipboard")) {
                services.add(obj("service", "flipboard", "userid", u.uid, "serviceUserid", u.uid,
                        "screenname", u.username, "username", u.username, "name", displayName(u), "realName", u.realName,
                        "email", u.email, "description", u.description, "profileImage", authorImage(base, u),
                        "image", authorImage(base, u), "confirmedEmail", u.confirmedEmail,
                        "privateProfile", u.privateProfile, "profileSection", profileSection(base, u)));
            } else {
                services.add(obj("service", s.getKey(), "userid", s.getKey() + "-" + u.uid, "screenname", s.getValue(),
                        "name", s.getValue()));
            }
        }
        JsonArray mags = new JsonArray();
        for (Magazine m : magazines.values()) {
            if (m.owner.equals(u.uid) || m.contributors.contains(u.uid)) mags.add(magazineJson(base, m));
        }
        JsonObject o = Http.ok("userid", Long.parseLong(u.uid), "myServices", services, "magazines", mags,
                "privateProfile", u.privateProfile, "userState", statistics(u), "experiments", new JsonObject(),
                "stateRevisions", obj("user", u.stateRevision));
        if (u.stateData != null) o.add("states", arr(userState(u).get("state")));
        return o;
    }

    JsonObject statistics(User u) {
        int followers = 0;
        for (User o : users.values()) if (o.following.contains(u.uid)) followers++;
        int mags = 0;
        for (Magazine m : magazines.values()) if (m.owner.equals(u.uid)) mags++;
        return obj("followers", followers, "following", u.following.size(), "magazineCount", mags,
                "likes", u.liked.size());
    }

    JsonObject userState(User u) {
        JsonObject o = Http.ok("userid", Long.parseLong(u.uid), "revision", u.stateRevision, "statistics", statistics(u));
        if (u.stateData != null) {
            o.add("state", obj("type", "user", "revision", u.stateRevision, "data", u.stateData));
        }
        return o;
    }

    /** Remote ids of the sections the user follows, read from the state the app put. */
    List<String> followedSections(User u) {
        List<String> out = new ArrayList<>();
        if (u == null || u.stateData == null || !u.stateData.isJsonObject()) return out;
        JsonElement toc = u.stateData.getAsJsonObject().get("tocSections");
        if (toc != null && toc.isJsonArray()) {
            for (JsonElement e : toc.getAsJsonArray()) {
                if (e.isJsonObject() && e.getAsJsonObject().has("remoteid")) out.add(str(e, "remoteid"));
            }
        }
        return out;
    }

    /** Articles by newest first. */
    List<String> articlesWhere(java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : items.values()) if (p.test(a)) list.add(a);
        list.sort(Comparator.comparingLong((JsonObject a) -> a.has("published") ? a.get("published").getAsLong() : 0).reversed());
        List<String> ids = new ArrayList<>();
        for (JsonObject a : list) ids.add(str(a, "id"));
        return ids;
    }

    static boolean hasTopic(JsonObject a, String topic) {
        if (!a.has("topics")) return false;
        for (JsonElement t : a.getAsJsonArray("topics")) if (t.getAsString().equals(topic)) return true;
        return false;
    }

    static String str(JsonElement e, String key) {
        JsonObject o = e.getAsJsonObject();
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static JsonArray arr(JsonElement... es) {
        JsonArray a = new JsonArray();
        for (JsonElement e : es) a.add(e);
        return a;
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
