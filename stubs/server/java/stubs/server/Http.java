// Stand-in support (not the app's code): the request/response helpers shared by the loopback
// stand-ins of the app's backend, ad server and issue tracker (see StandIns.java).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** One request as the handlers see it: method, path, query and form parameters, body. */
final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final HttpExchange ex;
    final String method;
    final String path;
    final Map<String, List<String>> query;
    final Map<String, List<String>> form;
    final byte[] body;
    /** Where the stand-in is reached, e.g. http://127.0.0.1:40123 (used for links it hands out). */
    final String base;

    Http(HttpExchange ex, String base) throws IOException {
        this.ex = ex;
        this.base = base;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        this.query = parseParams(ex.getRequestURI().getRawQuery());
        byte[] raw = readAll(ex.getRequestBody());
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("deflate") && raw.length > 0) {
            raw = inflate(raw);
        }
        this.body = raw;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            this.form = parseParams(new String(raw, StandardCharsets.UTF_8));
        } else {
            this.form = new LinkedHashMap<>();
        }
    }

    /** A parameter from the form body or, failing that, the query string. */
    String p(String name) {
        List<String> v = form.get(name);
        if (v == null || v.isEmpty()) v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String p(String name, String dflt) {
        String v = p(name);
        return v == null ? dflt : v;
    }

    /** All values of a repeated parameter, form body first, then query string. */
    List<String> all(String name) {
        List<String> out = new ArrayList<>();
        if (form.containsKey(name)) out.addAll(form.get(name));
        if (query.containsKey(name)) out.addAll(query.get(name));
        return out;
    }

    int intP(String name, int dflt) {
        try {
            String v = p(name);
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    boolean boolP(String name) {
        String v = p(name);
        return v != null && (v.equals("true") || v.equals("1"));
    }

    /** The path segment after the endpoint: the {uid} the app fills in (FLAP style paths). */
    String uidSegment() {
        String[] parts = path.split("/");
        return parts.length >= 5 ? decode(parts[4]) : null;
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    void json(int code, Object payload) throws IOException {
        byte[] out = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        send(code, "application/json; charset=utf-8", out);
    }

    void send(int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** Opens a chunked response; each value written by the returned writer is flushed at once. */
    Streamer stream(String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, 0);
        return new Streamer(ex.getResponseBody());
    }

    static final class Streamer implements AutoCloseable {
        private final OutputStream os;

        Streamer(OutputStream os) {
            this.os = os;
        }

        void write(Object value) throws IOException {
            os.write(GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
            os.write('\n');
            os.flush();
        }

        @Override
        public void close() throws IOException {
            os.close();
        }
    }

    // ---- shared JSON helpers ----

    /** A JSON object from alternating keys and values; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) o.add(key, (JsonElement) v);
        else if (v instanceof String) o.addProperty(key, (String) v);
        else if (v instanceof Number) o.addProperty(key, (Number) v);
        else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
        else o.add(key, GSON.toJsonTree(v));
    }

    /** The plain FLAP envelope: success flag, code and server time. */
    static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", true);
        o.addProperty("code", 200);
        o.addProperty("time", System.currentTimeMillis() / 1000);
        return o;
    }

    static JsonObject fail(int errorcode, String message, Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", false);
        o.addProperty("code", 200);
        o.addProperty("time", System.currentTimeMillis() / 1000);
        o.addProperty("errorcode", errorcode);
        o.addProperty("errormessage", message);
        o.addProperty("displaymessage", message);
        return o;
    }

    // ---- parsing ----

    static Map<String, List<String>> parseParams(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        return bo.toByteArray();
    }

    /** Inflates a zlib body (java.util.zip.Deflater's default), or a raw deflate one. */
    static byte[] inflate(byte[] raw) throws IOException {
        try {
            return readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(raw), new Inflater()));
        } catch (IOException e) {
            return readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(raw), new Inflater(true)));
        }
    }

    /** The parts of a multipart/form-data body: name (or file name) to bytes. */
    static Map<String, byte[]> multipart(Http r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(b, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int next = indexOf(b, delim, headerEnd + 4);
            if (next < 0) break;
            int end = next - 2; // CRLF before the delimiter
            byte[] content = java.util.Arrays.copyOfRange(b, headerEnd + 4, Math.max(headerEnd + 4, end));
            String name = attr(headers, "filename");
            if (name == null) name = attr(headers, "name");
            parts.put(name == null ? ("part" + parts.size()) : name, content);
            pos = next;
        }
        return parts;
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 2;
        int e = headers.indexOf('"', s);
        return e < 0 ? null : headers.substring(s, e);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
