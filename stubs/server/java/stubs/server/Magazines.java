// Stand-in for the app's backend (not the app's code), magazines family: create (plain and group),
// edit settings/cover/pinned item, delete, list own and contributed magazines, contributors and
// their removal, contributor invites, moving a magazine, flipping an item or a URL into one,
// removing an item, and the community (group magazine) join/leave/members calls.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Http.fail;
import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Magazines {
    static final int REQUIREMENTS_NOT_MET = 1118;

    private Magazines() {
    }

    static void register(Flap f) {
        Store s = f.store;

        Flap.Route create = (r, viewer) -> {
            if (viewer == null || viewer.guest) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in to make a magazine."));
                return;
            }
            String title = r.p("title");
            if (title == null || title.isBlank()) {
                r.json(200, fail(1006, "A magazine needs a title."));
                return;
            }
            Store.Magazine m = s.newMagazine(viewer.uid, title, r.p("description"), r.p("magazineVisibility", "public"));
            m.category = r.p("magazineCategory");
            m.link = r.p("link");
            JsonObject mag = s.magazineJson(r.base, m);
            r.json(200, ok("magazine", mag, "result", mag, "results", Store.arr(mag)));
        };
        f.on("curator/createMagazine", create);
        f.on("curator/galleNex", create);

        // v1/curator/editMagazine: repeated key and value parameters, paired by position.
        f.on("curator/editMagazine", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            if (m == null || !canEdit(viewer, m)) {
                r.json(200, fail(1007, "No such magazine of yours."));
                return;
            }
            List<String> keys = r.all("key");
            List<String> values = r.all("value");
            // a key sent without its value clears the setting (the app unpins with no value)
            for (int i = 0; i < keys.size(); i++) {
                String v = i < values.size() ? values.get(i) : "";
                switch (keys.get(i)) {
                    case "magazineVisibility": m.visibility = v; break;
                    case "title": m.title = v; break;
                    case "description": m.description = v; break;
                    case "magazineContributorsCanInviteOthers": m.contributorsCanInvite = Boolean.parseBoolean(v); break;
                    case "magazineCategory": m.category = v; break;
                    case "coverItemId": m.coverItemId = v.isEmpty() ? null : v; if (v.isEmpty()) m.imageUrl = null; break;
                    case "imageURL": m.imageUrl = v.isEmpty() ? null : v; break;
                    case "magazinePinnedItem": m.pinnedItemId = v.isEmpty() ? null : v; break;
                    default: break;
                }
            }
            r.json(200, ok("result", s.magazineJson(r.base, m)));
        });

        f.on("curator/destroyMagazine", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            if (m == null || viewer == null || !m.owner.equals(viewer.uid)) {
                r.json(200, fail(1007, "No such magazine of yours."));
                return;
            }
            s.magazines.remove(m.id);
            for (Store.Board b : s.boards.values()) b.magazines.removeIf(x -> s.magazine(x) == null);
            r.json(200, ok());
        });

        f.on("curator/removeContributor", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            String who = r.p("contributorid");
            // the owner removes anyone; a contributor may remove only itself (leave)
            if (m == null || viewer == null || who == null
                    || !(m.owner.equals(viewer.uid) || who.equals(viewer.uid)) || !m.contributors.remove(who)) {
                r.json(200, fail(1008, "That person does not contribute to this magazine."));
                return;
            }
            r.json(200, ok());
        });

        f.on("curator/magazines", (r, viewer) -> {
            String owner = r.p("ownerid", viewer == null ? null : viewer.uid);
            JsonArray mags = new JsonArray();
            for (Store.Magazine m : s.magazines.values()) {
                if (m.owner.equals(owner) && (m.visibility.equals("public") || viewer != null && viewer.uid.equals(owner))) {
                    mags.add(s.magazineJson(r.base, m));
                }
            }
            r.json(200, ok("magazines", mags));
        });

        f.on("curator/contributorMagazines", (r, viewer) -> {
            String who = r.p("contributorid", viewer == null ? null : viewer.uid);
            JsonArray mags = new JsonArray();
            for (Store.Magazine m : s.magazines.values()) if (m.contributors.contains(who)) mags.add(s.magazineJson(r.base, m));
            r.json(200, ok("magazines", mags));
        });

        f.on("curator/magazineContributors", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("sectionid"));
            if (m == null) {
                r.json(200, fail(1007, "No such magazine."));
                return;
            }
            r.json(200, ok("contributors", people(s, r, m, false)));
        });

        f.on("curator/acceptContributorInvite", (r, viewer) -> {
            String token = r.p("inviteToken", "");
            Store.Magazine m = s.magazine(s.contributorInvites.get(token));
            if (m == null || viewer == null || m.magazineTargetMismatch(r.p("target"))) {
                r.json(200, fail(1119, "This invitation is not valid."));
                return;
            }
            Map<String, String> missing = new LinkedHashMap<>();
            if (!viewer.confirmedEmail) missing.put(viewer.email == null ? "emailMissing" : "emailVerified", "Confirm your email first.");
            if (viewer.realName == null || viewer.realName.isBlank()) missing.put("realName", "Add your name to your profile.");
            if (!missing.isEmpty()) {
                r.json(200, fail(REQUIREMENTS_NOT_MET, "Complete your profile to contribute.", "validationErrors", missing));
                return;
            }
            boolean created = m.contributors.add(viewer.uid);
            s.notify(m.owner, "acceptedYourInvite", viewer.uid, null, m.remoteId(), s.displayName(viewer) + " joined " + m.title);
            r.json(200, ok("results", Store.arr(s.magazineJson(r.base, m)), "created", created, "validationErrors", obj()));
        });

        // v1/curator/moveMagazineAfterMagazine: moveId goes right after anchorId.
        f.on("curator/moveMagazineAfterMagazine", (r, viewer) -> {
            Store.Magazine move = s.magazine(r.p("moveId"));
            Store.Magazine anchor = s.magazine(r.p("anchorId"));
            if (move == null || anchor == null || viewer == null || !move.owner.equals(viewer.uid)) {
                r.json(200, fail(1007, "No such magazine of yours."));
                return;
            }
            List<Store.Magazine> order = new ArrayList<>(s.magazines.values());
            order.remove(move);
            order.add(order.indexOf(anchor) + 1, move);
            s.magazines.clear();
            for (Store.Magazine m : order) s.magazines.put(m.id, m);
            r.json(200, ok());
        });

        // v1/social/compose: a post with text, optionally a URL, into the magazines of the repeated
        // target fields (the flip sheet names the section flipped from in sectionid), else into sectionid.
        f.on("social/compose", (r, viewer) -> {
            List<Store.Magazine> into = new ArrayList<>();
            for (String t : r.all("target").isEmpty() ? List.of(r.p("sectionid", "")) : r.all("target")) into.add(s.magazine(t));
            if (viewer == null || into.stream().anyMatch(m -> m == null || !canEdit(viewer, m))) {
                r.json(200, fail(1007, "Pick one of your magazines."));
                return;
            }
            String url = r.p("url");
            String message = r.p("message", "");
            if ((url == null || url.isBlank()) && message.isBlank()) {
                r.json(200, fail(1012, "Nothing to post."));
                return;
            }
            String itemId = url == null || url.isBlank() ? postItem(s, viewer, message, null) : itemForUrl(s, viewer, url, message);
            for (Store.Magazine m : into) flip(s, viewer, m, itemId);
            r.json(200, ok("result", itemId));
        });

        // v1/social/shareWithComment: flip an item (oid) or a URL into a magazine (target).
        f.on("social/shareWithComment", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            if (viewer == null || m == null || !canEdit(viewer, m)) {
                r.json(200, fail(1007, "Pick one of your magazines."));
                return;
            }
            String itemId = r.p("oid");
            if (itemId == null || !s.items.containsKey(itemId)) {
                String url = r.p("url");
                if (url == null || url.isBlank()) {
                    r.json(200, fail(1012, "Nothing to flip."));
                    return;
                }
                itemId = itemForUrl(s, viewer, url, null);
            }
            flip(s, viewer, m, itemId);
            String caption = r.p("text");
            if (caption != null && !caption.isBlank()) s.addComment(itemId, null, viewer.uid, caption, r.all("link"));
            r.json(200, ok("result", itemId));
        });

        f.on("social/destroy", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            String oid = r.p("oid");
            if (m == null || !canEdit(viewer, m) || oid == null || !m.itemIds.remove(oid)) {
                r.json(200, fail(1013, "That item is not in this magazine."));
                return;
            }
            if (oid.equals(m.pinnedItemId)) m.pinnedItemId = null;
            r.json(200, ok());
        });

        f.on("packages/listPackages", (r, viewer) -> r.json(200, ok("packages", new JsonArray())));

        // community calls: the members of a group magazine (target), join and leave
        f.on("community/join", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            if (m == null || viewer == null) {
                r.json(200, fail(1007, "No such group."));
                return;
            }
            s.communityMembers.computeIfAbsent(m.id, k -> new java.util.LinkedHashSet<>()).add(viewer.uid);
            r.json(200, ok("communities", communities(s, r, viewer.uid)));
        });
        f.on("community/unjoin", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            if (m == null || viewer == null || !s.communityMembers.getOrDefault(m.id, java.util.Set.of()).contains(viewer.uid)) {
                r.json(200, fail(1008, "You are not in this group."));
                return;
            }
            s.communityMembers.get(m.id).remove(viewer.uid);
            r.json(200, ok("communities", communities(s, r, viewer.uid)));
        });
        f.on("community/member", (r, viewer) ->
                r.json(200, ok("communities", communities(s, r, r.p("ownerid", viewer == null ? null : viewer.uid)))));
        f.on("community/members", (r, viewer) -> {
            Store.Magazine m = s.magazine(r.p("target"));
            if (m == null) {
                r.json(200, fail(1007, "No such group."));
                return;
            }
            JsonArray all = people(s, r, m, !"experts".equals(r.p("filter")));
            int start = r.p("pageKey") == null ? 0 : Integer.parseInt(r.p("pageKey"));
            int limit = r.intP("limit", 20);
            JsonArray page = new JsonArray();
            for (int i = start; i < all.size() && i < start + limit; i++) page.add(all.get(i));
            String next = start + limit < all.size() ? String.valueOf(start + limit) : null;
            r.json(200, ok("contributors", page, "pageKey", next));
        });
    }

    static boolean canEdit(Store.User viewer, Store.Magazine m) {
        return viewer != null && (m.owner.equals(viewer.uid) || m.contributors.contains(viewer.uid));
    }

    private static void flip(Store s, Store.User viewer, Store.Magazine m, String itemId) {
        m.itemIds.remove(itemId);
        m.itemIds.add(0, itemId);
        if (!m.owner.equals(viewer.uid)) {
            s.notify(m.owner, "addedPost", viewer.uid, itemId, m.remoteId(), s.displayName(viewer) + " flipped into " + m.title);
        }
        for (Store.User u : s.users.values()) {
            if (u.bellSections.stream().anyMatch(b -> Store.norm(b).equals(Store.norm(m.remoteId())))) {
                s.notify(u.uid, "addedPost", viewer.uid, itemId, m.remoteId(), "New in " + m.title);
            }
        }
    }

    /** The item for a URL: an article of the stand-in when it is one, else a new linked item. */
    static String itemForUrl(Store s, Store.User viewer, String url, String text) {
        for (JsonObject a : s.items.values()) {
            String id = Store.str(a, "id");
            if (url.equals(Store.str(a, "url")) || url.endsWith("/article/" + id)) return id;
        }
        String id = s.nextId("u");
        String title = url.replaceFirst("^[a-z]+://", "").replaceFirst("[?#].*$", "");
        s.items.put(id, obj("id", id, "title", title, "url", url, "text", text, "excerpt", text,
                "postedBy", viewer == null ? null : viewer.uid, "published", System.currentTimeMillis() / 1000));
        return id;
    }

    static String postItem(Store s, Store.User viewer, String text, String imageUrl) {
        String id = s.nextId("p");
        s.items.put(id, obj("id", id, "title", text.length() > 60 ? text.substring(0, 60) : text, "text", text,
                "excerpt", text, "postedBy", viewer.uid, "imageURL", imageUrl, "published", System.currentTimeMillis() / 1000));
        return id;
    }

    private static JsonArray people(Store s, Http r, Store.Magazine m, boolean withMembers) {
        JsonArray out = new JsonArray();
        List<String> ids = new ArrayList<>();
        ids.add(m.owner);
        ids.addAll(m.contributors);
        if (withMembers) ids.addAll(s.communityMembers.getOrDefault(m.id, java.util.Set.of()));
        for (String uid : new java.util.LinkedHashSet<>(ids)) {
            Store.User u = s.user(uid);
            if (u == null) continue;
            JsonObject link = s.userLink(u);
            link.add("image", s.authorImage(r.base, u));
            link.addProperty("description", u.description);
            link.addProperty("isOwner", uid.equals(m.owner));
            out.add(link);
        }
        return out;
    }

    private static JsonArray communities(Store s, Http r, String uid) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, java.util.Set<String>> e : s.communityMembers.entrySet()) {
            Store.Magazine m = s.magazines.get(e.getKey());
            if (m != null && e.getValue().contains(uid)) out.add(s.magazineJson(r.base, m));
        }
        return out;
    }
}
