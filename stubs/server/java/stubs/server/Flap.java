// Stand-in support (not the app's code): the router of the backend stand-in. It maps the app's
// backend paths (v1/<group>/<name>/<uid>) to the endpoint families registered by Accounts,
// States, Feeds, Boards, Magazines, Social, Comments, Search, Notifications, Links and Statics.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Flap implements HttpHandler {
    interface Route {
        void handle(Http r, Store.User viewer) throws IOException;
    }

    final Store store;
    private final String[] base;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    Flap(Store store, String[] base) {
        this.store = store;
        this.base = base;
        Accounts.register(this);
        States.register(this);
        Feeds.register(this);
        Boards.register(this);
        Magazines.register(this);
        Social.register(this);
        Comments.register(this);
        Search.register(this);
        Notifications.register(this);
        Links.register(this);
        Statics.register(this);
    }

    /** Registers a route under "group/name" (the two path segments after v1), or a top path. */
    void on(String key, Route route) {
        routes.put(key, route);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Http r = new Http(ex, base[0]);
            String[] seg = r.path.split("/");
            String key;
            if (seg.length >= 4 && seg[1].equals("v1")) {
                key = seg[2] + "/" + seg[3];
                if (!routes.containsKey(key)) key = seg[2] + "/*";
            } else if (seg.length == 3 && seg[1].equals("v1")) {
                key = seg[2] + "/*";
            } else {
                key = seg.length >= 2 ? "/" + seg[1] : "/";
            }
            // every answer names the server, as the app's static-file check expects
            ex.getResponseHeaders().set("X-Flipboard-Server", "stand-in");
            Route route = routes.get(key);
            if (route == null) {
                r.json(404, Http.fail(404, "No such endpoint: " + r.path));
                return;
            }
            synchronized (store) {
                route.handle(r, viewer(r));
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            try {
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (IOException ignored) {
                // headers were already sent (a stream broke off)
            }
            ex.close();
        }
    }

    /** The signed-in account the request names (userid parameter or the {uid} path segment). */
    private Store.User viewer(Http r) {
        String uid = r.query.containsKey("userid") ? r.query.get("userid").get(0) : null;
        if (uid == null || uid.isEmpty() || uid.equals("0")) uid = r.uidSegment();
        Store.User u = store.user(uid);
        return u;
    }
}
