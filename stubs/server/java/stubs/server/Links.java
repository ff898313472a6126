// Stand-in for the app's backend (not the app's code), links-and-images family: short URLs for
// items and sections (with contributor invites), lengthening them, the preview of a URL to flip
// (content/flipus), and image hosting (reserve a URL, upload the bytes, served back at /img/).
package stubs.server;

import com.google.gson.JsonObject;

import static stubs.server.Http.fail;
import static stubs.server.Http.obj;
import static stubs.server.Http.ok;

final class Links {
    private Links() {
    }

    static void register(Flap f) {
        Store s = f.store;

        f.on("social/shortenURL", (r, viewer) -> {
            String url = r.p("url");
            if (url == null || url.isBlank()) {
                r.json(200, fail(1019, "No URL to shorten."));
                return;
            }
            r.json(200, ok("result", shorten(s, r, url)));
        });

        // v1/social/shortenSection: a short link that opens the section in the app; with
        // createAction=inviteToContribute it carries a contributor invite to the magazine.
        f.on("social/shortenSection", (r, viewer) -> {
            String sectionId = r.p("sectionid");
            if (sectionId == null || sectionId.isBlank()) {
                r.json(200, fail(1019, "No section to share."));
                return;
            }
            StringBuilder url = new StringBuilder("flipboard://showSection/").append(Http.encode(sectionId));
            url.append("?title=").append(Http.encode(r.p("title", "")));
            if (r.p("imageURL") != null) url.append("&imageURL=").append(Http.encode(r.p("imageURL")));
            if ("inviteToContribute".equals(r.p("createAction"))) {
                Store.Magazine m = s.magazine(sectionId);
                if (m == null || !Magazines.canEdit(viewer, m) || !(m.owner.equals(viewer.uid) || m.contributorsCanInvite)) {
                    r.json(200, fail(1007, "You cannot invite people to this magazine."));
                    return;
                }
                String token = Store.token();
                s.contributorInvites.put(token, m.id);
                url.append("&inviteToken=").append(token);
            }
            String shortUrl = shorten(s, r, url.toString());
            r.json(200, ok("result", shortUrl, "permalink", shortUrl));
        });

        f.on("social/lengthenURL", (r, viewer) -> {
            String shortUrl = r.p("url", "");
            String code = shortUrl.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "");
            String url = s.shortUrls.get(code);
            if (url == null) {
                r.json(200, fail(1020, "That link is not known."));
                return;
            }
            String token = url.contains("inviteToken=") ? url.replaceFirst("^.*inviteToken=", "").replaceFirst("&.*$", "") : null;
            if (token != null && viewer != null && s.contributorInvites.containsKey(token)) {
                s.openedInvites.put(viewer.uid + " " + s.contributorInvites.get(token), token);
            }
            r.json(200, ok("result", obj("url", url, "link", url.startsWith("http") ? null : url, "shortURL", shortUrl)));
        });

        f.on("content/flipus", (r, viewer) -> {
            String url = r.p("url", "");
            if (!url.matches("^https?://.+")) {
                r.json(200, fail(1021, "That is not a web address."));
                return;
            }
            String id = Magazines.itemForUrl(s, viewer, url, null);
            JsonObject a = s.items.get(id);
            JsonObject src = a.has("source") ? s.sources.get(Store.str(a, "source")) : null;
            String img = r.base + "/img/" + id + ".png";
            JsonObject images = obj("original", obj("url", img), "xlarge", obj("url", img), "large", obj("url", img), "medium", obj("url", img));
            JsonObject flip = obj("url", url, "title", Store.str(a, "title"), "description", a.has("excerpt") ? Store.str(a, "excerpt") : "",
                    "author", a.has("author") ? Store.str(a, "author") : "", "publisherName", src == null ? "" : Store.str(src, "title"),
                    "publisherAvatar", "", "images", Store.arr(images));
            if (a.has("published")) {
                flip.add("articleDate", obj("$date", java.time.Instant.ofEpochSecond(a.get("published").getAsLong()).toString()));
            }
            // The app finds the item under the flus URL: "flip" maps that URL to it.
            String flusUrl = shorten(s, r, url);
            r.json(200, ok("flus", obj("url", flusUrl, "ok", true), "flip", obj(flusUrl, flip)));
        });

        f.on("social/reserveURL", (r, viewer) -> {
            String id = s.nextId("img");
            s.reservedImages.add(id);
            r.json(200, ok("result", r.base + "/img/" + id));
        });

        // v1/social/imageURL: the image bytes are the body; they go under the reserved URL.
        f.on("social/imageURL", (r, viewer) -> {
            if (r.body.length == 0) {
                r.json(200, fail(1022, "No image in the request."));
                return;
            }
            String reserved = r.p("reserved");
            String id = reserved == null ? null : reserved.replaceFirst("^.*/", "");
            if (id == null || !s.reservedImages.remove(id)) id = s.nextId("img");
            s.images.put(id, r.body);
            r.json(200, ok("result", r.base + "/img/" + id, "width", r.intP("width", 0), "height", r.intP("height", 0)));
        });
    }

    /** The short URL for a long one; the same long URL always gets the same code. */
    static String shorten(Store s, Http r, String url) {
        for (var e : s.shortUrls.entrySet()) if (e.getValue().equals(url)) return r.base + "/s/" + e.getKey();
        String code = Integer.toString(s.shortUrls.size() + 1000, 36);
        s.shortUrls.put(code, url);
        return r.base + "/s/" + code;
    }
}
