// Stand-in for the app's backend (not the app's code), user-state family: the synced user state
// (get/put with revisions; the app keeps its followed sections and muted authors in it) and the
// home carousel favorites (get, add, remove, move, opt out and back in).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;
import java.util.List;

import static stubs.server.Http.fail;
import static stubs.server.Http.ok;

final class States {
    private States() {
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("social/getState", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "No such user."));
                return;
            }
            r.json(200, s.userState(viewer));
        });

        // v1/social/putState: body "data=<json>", deflated; a guest's first put creates its id.
        f.on("social/putState", (r, viewer) -> {
            Store.User u = viewer != null ? viewer : s.newUser(true);
            String data = r.p("data");
            if (data == null) {
                r.json(200, fail(1001, "No state in the request."));
                return;
            }
            int revision = r.intP("revision", u.stateRevision);
            if (revision < u.stateRevision) {
                JsonObject stale = s.userState(u);
                stale.addProperty("success", false);
                stale.addProperty("errorcode", 1009);
                stale.addProperty("errormessage", "The state changed on the server since revision " + revision + ".");
                r.json(200, stale);
                return;
            }
            // the app puts its state (revision, data); the data part is what getState hands back
            JsonElement posted = JsonParser.parseString(data);
            u.stateData = posted.isJsonObject() && posted.getAsJsonObject().has("data") ? posted.getAsJsonObject().get("data") : posted;
            u.stateRevision++;
            r.json(200, s.userState(u));
        });

        f.on("userstate/getCarouselFavorites", (r, viewer) -> r.json(200, favorites(s, r, viewer)));

        f.on("userstate/addCarouselFavorites", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in first."));
                return;
            }
            List<String> ids = r.all("sections");
            if (r.p("sectionId") != null) ids.add(r.p("sectionId"));
            for (String id : ids) {
                if (indexOf(viewer, id) >= 0) continue;
                JsonObject summary = s.sectionSummary(r.base, id);
                JsonObject fav = summary != null ? summary : Http.obj("remoteid", id, "service", "flipboard");
                if (r.p("title") != null && r.all("sections").isEmpty()) fav.addProperty("title", r.p("title"));
                if (r.p("imageURL") != null && r.all("sections").isEmpty()) fav.addProperty("imageURL", r.p("imageURL"));
                fav.addProperty("remoteid", id);
                viewer.favorites.add(fav);
                viewer.favoriteOptOuts.remove(id);
            }
            viewer.favoritesVersion++;
            r.json(200, favorites(s, r, viewer));
        });

        f.on("userstate/removeCarouselFavorites", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in first."));
                return;
            }
            for (String id : r.all("sections")) {
                int i = indexOf(viewer, id);
                if (i >= 0) viewer.favorites.remove(i);
            }
            viewer.favoritesVersion++;
            r.json(200, favorites(s, r, viewer));
        });

        f.on("userstate/moveCarouselFavorite", (r, viewer) -> {
            int from = r.intP("fromIndex", -1);
            int to = r.intP("toIndex", -1);
            if (viewer == null || from < 0 || to < 0 || from >= viewer.favorites.size() || to >= viewer.favorites.size()) {
                r.json(200, fail(1002, "No favorite at that position."));
                return;
            }
            viewer.favorites.add(to, viewer.favorites.remove(from));
            viewer.favoritesVersion++;
            r.json(200, favorites(s, r, viewer));
        });

        // v1/userstate/optoutCarouselFavorite: hide (removeSections) or show again (addSections).
        f.on("userstate/optoutCarouselFavorite", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in first."));
                return;
            }
            for (String id : r.all("removeSections")) {
                viewer.favoriteOptOuts.add(id);
                int i = indexOf(viewer, id);
                if (i >= 0) viewer.favorites.remove(i);
            }
            for (String id : r.all("addSections")) {
                viewer.favoriteOptOuts.remove(id);
                if (indexOf(viewer, id) < 0) {
                    JsonObject summary = s.sectionSummary(r.base, id);
                    viewer.favorites.add(summary != null ? summary : Http.obj("remoteid", id, "service", "flipboard"));
                }
            }
            viewer.favoritesVersion++;
            r.json(200, favorites(s, r, viewer));
        });
    }

    private static JsonObject favorites(Store s, Http r, Store.User viewer) {
        JsonArray results = new JsonArray();
        JsonArray optOuts = new JsonArray();
        int version = 0;
        if (viewer != null) {
            for (JsonObject fav : viewer.favorites) results.add(fav);
            for (String id : viewer.favoriteOptOuts) {
                JsonObject summary = s.sectionSummary(r.base, id);
                optOuts.add(summary != null ? summary : Http.obj("remoteid", id, "service", "flipboard"));
            }
            version = viewer.favoritesVersion;
        }
        return ok("results", results, "optout", Http.obj("results", optOuts), "version", version);
    }

    private static int indexOf(Store.User u, String remoteId) {
        String n = Store.norm(remoteId);
        int i = 0;
        for (Iterator<JsonObject> it = u.favorites.iterator(); it.hasNext(); i++) {
            JsonElement id = it.next().get("remoteid");
            if (id != null && Store.norm(id.getAsString()).equals(n)) return i;
        }
        return -1;
    }
}
