// Stand-in for the app's issue tracker (not the app's code; a plain stand-in of the REST API that
// app/bugreport/BugbotApi.kt calls under rest/api/2/): keeps the issues posted and their
// attachments, answers user search over the backend stand-in's accounts, serves an issue back
// (FL-<n>) with its attachments, and serves each attachment's content.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubs.server.Http.obj;

final class Tracker implements HttpHandler {
    private static final String API = "/rest/api/2/";
    private final Store store;

    Tracker(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        Http r = new Http(ex, base);
        try {
            synchronized (store) {
                route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.json(500, obj("errorMessages", Store.arr(new com.google.gson.JsonPrimitive(String.valueOf(e)))));
        }
    }

    private void route(Http r) throws IOException {
        String path = r.path;
        if (path.startsWith("/attachments/")) {
            String[] p = path.substring("/attachments/".length()).split("/", 2);
            Map<String, byte[]> files = store.issueAttachments.get(p[0]);
            byte[] content = files == null || p.length < 2 ? null : files.get(Http.decode(p[1]));
            if (content == null) {
                r.send(404, "text/plain", "No such attachment".getBytes(StandardCharsets.UTF_8));
            } else {
                r.send(200, p[1].endsWith(".json") ? "application/json" : Feeds.sniff(content), content);
            }
            return;
        }
        if (!path.startsWith(API)) {
            notFound(r);
            return;
        }
        String rest = path.substring(API.length());
        if (rest.equals("issue") && r.method.equals("POST")) {
            JsonObject issue = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            String key = "FL-" + (store.issues.size() + 1);
            issue.addProperty("key", key);
            issue.addProperty("id", String.valueOf(10000 + store.issues.size() + 1));
            issue.addProperty("self", r.base + API + "issue/" + key);
            store.issues.put(key, issue);
            r.json(201, obj("id", issue.get("id"), "key", key, "self", issue.get("self")));
        } else if (rest.startsWith("issue/") && rest.endsWith("/attachments") && r.method.equals("POST")) {
            String key = Http.decode(rest.substring("issue/".length(), rest.length() - "/attachments".length()));
            if (!store.issues.containsKey(key)) {
                notFound(r);
                return;
            }
            Map<String, byte[]> files = store.issueAttachments.computeIfAbsent(key, k -> new LinkedHashMap<>());
            JsonArray out = new JsonArray();
            for (Map.Entry<String, byte[]> part : Http.multipart(r).entrySet()) {
                files.put(part.getKey(), part.getValue());
                out.add(attachment(r, key, part.getKey(), part.getValue().length));
            }
            r.json(200, out);
        } else if (rest.startsWith("issue/") && r.method.equals("GET")) {
            String key = Http.decode(rest.substring("issue/".length()));
            JsonObject issue = store.issues.get(key);
            if (issue == null) {
                notFound(r);
                return;
            }
            JsonObject copy = issue.deepCopy();
            JsonObject fields = copy.has("fields") ? copy.getAsJsonObject("fields") : new JsonObject();
            JsonArray attachments = new JsonArray();
            store.issueAttachments.getOrDefault(key, Map.of()).forEach((name, bytes) -> attachments.add(attachment(r, key, name, bytes.length)));
            fields.add("attachment", attachments);
            // The real API lists attachments only under "attachment"; this stub also copies the
            // same array under "attachments".
            fields.add("attachments", attachments);
            copy.add("fields", fields);
            r.json(200, copy);
        } else if (rest.equals("user/search")) {
            String q = Store.lower(r.p("query", ""));
            JsonArray users = new JsonArray();
            for (Store.User u : store.users.values()) {
                if (u.guest || u.username == null) continue;
                String name = store.displayName(u);
                if (!q.isEmpty() && !Store.lower(name).contains(q) && !Store.lower(u.username).contains(q)
                        && !Store.lower(u.email).contains(q)) continue;
                users.add(obj("accountId", "acct-" + u.uid, "key", u.username, "name", u.username,
                        "displayName", name, "emailAddress", u.email, "active", true));
            }
            r.json(200, users);
        } else {
            notFound(r);
        }
    }

    private static JsonElement attachment(Http r, String key, String name, int size) {
        String url = r.base + "/attachments/" + Http.encode(key) + "/" + Http.encode(name);
        return obj("filename", name, "size", size, "content", url, "jsonUrl", url);
    }

    private static void notFound(Http r) throws IOException {
        r.json(404, obj("errorMessages", Store.arr(new com.google.gson.JsonPrimitive("Not found: " + r.path))));
    }
}
