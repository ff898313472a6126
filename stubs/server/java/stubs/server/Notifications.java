// Stand-in for the app's backend (not the app's code), notifications family: the unread count,
// push registration (kept per account), bell subscriptions per magazine, the user comms / tips
// the app asks for by id (users/edu, from the data file) and the "thanks" lists (with pageKey=local:
// the TV home's local channels).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static stubs.server.Http.fail;
import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Notifications {
    static final String NOTIFICATIONS = "auth/flipboard/curator%2Fnotifications";

    private Notifications() {
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("social/unreadCount", (r, viewer) -> {
            int unread = 0;
            if (viewer != null) {
                for (var n : viewer.notifications) if (!n.get("read").getAsBoolean()) unread++;
            }
            JsonArray results = new JsonArray();
            JsonObject counts = new JsonObject();
            for (String id : new String[]{NOTIFICATIONS, "auth/flipboard/curator%2Fnotifications%2Fgroup"}) {
                results.add(obj("sectionid", id, "remoteid", id, "unreadCount", unread, "service", r.p("service", "flipboard")));
                counts.addProperty(id, unread);
            }
            r.json(200, ok("unreadCount", unread, "results", results, "unreadCounts", counts));
        });

        f.on("social/registerNotification", (r, viewer) -> {
            String id = r.p("registrationId");
            if (viewer == null || id == null || id.isBlank()) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "No account or token to register."));
                return;
            }
            viewer.registrations.add(id);
            r.json(200, ok());
        });

        f.on("social/unregisterNotification", (r, viewer) -> {
            Store.User u = s.user(r.p("userid"));
            boolean removed = u != null && u.registrations.remove(r.p("registrationId", ""));
            r.json(200, removed ? ok() : fail(1018, "That token was not registered."));
        });

        // v1/bellnotifications/subscriptions and status (POST adds, DELETE removes rawSections)
        f.on("bellnotifications/subscriptions", (r, viewer) -> {
            JsonArray results = new JsonArray();
            if (viewer != null) {
                for (String id : viewer.bellSections) {
                    Store.Magazine m = s.magazine(id);
                    if (m != null) results.add(s.magazineJson(r.base, m));
                }
            }
            r.json(200, ok("result", obj("results", results)));
        });

        f.on("bellnotifications/status", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(Accounts.NOT_SIGNED_IN, "Sign in first."));
                return;
            }
            List<String> sections = Feeds.split(r.p("rawSections", ""));
            for (String id : sections) {
                Store.Magazine m = s.magazine(id);
                if (m == null) continue;
                if (r.method.equals("DELETE")) viewer.bellSections.remove(m.remoteId());
                else viewer.bellSections.add(m.remoteId());
            }
            r.json(200, ok());
        });

        f.on("users/edu", (r, viewer) -> {
            List<String> wanted = r.all("edu_id");
            JsonArray results = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray("userComms")) {
                if (wanted.isEmpty() || wanted.contains(Store.str(e, "id"))) results.add(e);
            }
            r.json(200, ok("results", results));
        });

        // v1/social/getMyThanksLists: the lists of the services the account has connected.
        f.on("social/getMyThanksLists", (r, viewer) -> {
            JsonArray items = new JsonArray();
            if ("local".equals(r.p("pageKey"))) {
                // the local channels of the TV home: the catalog's local sources, nearest first
                for (JsonElement e : s.data.getAsJsonArray("tvLocal")) {
                    JsonObject sec = s.sectionSummary(r.base, Store.sourceRemoteId(e.getAsString()));
                    if (sec == null) continue;
                    sec.addProperty("proximityRank", items.size() + 1);
                    items.add(sec);
                }
            } else if (viewer != null) {
                for (String service : viewer.services.keySet()) {
                    if (service.equals("flipboard")) continue;
                    items.add(obj("remoteid", service + "/list%2F" + viewer.uid, "title", viewer.services.get(service),
                            "service", service, "feedType", "list"));
                }
            }
            r.json(200, ok("items", items, "pageKey", null));
        });
    }
}
