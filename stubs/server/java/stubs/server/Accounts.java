// Stand-in for the app's backend (not the app's code), accounts family: sign-up, email and
// username checks, password and magic-link sign-in, sign-out, user info, profile, avatar upload,
// privacy, email and password change, connecting a service through its web login page.
package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static stubs.server.Http.fail;
import static stubs.server.Http.ok;

final class Accounts {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,20}$");
    static final int NO_ACCOUNT = 1102;
    static final int WRONG_PASSWORD = 1107;
    static final int LOGIN_CANCELLED = 1103;
    static final int INVALID_EMAIL = 3108;
    static final int EMAIL_TAKEN = 3109;
    static final int USERNAME_TAKEN = 1120;
    static final int PASSWORD_TOO_SHORT = 1105;
    static final int NOT_SIGNED_IN = 1100;

    private Accounts() {
    }

    static void register(Flap f) {
        Store s = f.store;

        // v1/flipboard/login: the password sign-in; without forgetCurrentAccount an unknown email
        // signs up (the app's SignInFlow sends the flag only when it means log in only).
        f.on("flipboard/login", (r, viewer) -> {
            String name = r.p("username");
            String password = r.p("password", "");
            Store.User u = s.byEmailOrUsername(name);
            if (u != null) {
                if (!password.equals(u.password)) {
                    r.json(200, fail(WRONG_PASSWORD, "The password is not right for this account."));
                    return;
                }
                u.signedIn = true;
                r.json(200, s.userInfo(r.base, u));
                return;
            }
            if (r.boolP("forgetCurrentAccount")) {
                r.json(200, fail(NO_ACCOUNT, "No account has that email or username."));
                return;
            }
            JsonObject refused = refuseNewAccount(s, name, password);
            if (refused != null) {
                r.json(200, refused);
                return;
            }
            u = account(s, viewer);
            if (name.contains("@")) u.email = name;
            else u.username = name;
            u.password = password;
            finishNewAccount(u);
            r.json(200, s.userInfo(r.base, u));
        });

        // v1/flipboard/connect: create an account with email, name, password and picture.
        f.on("flipboard/connect", (r, viewer) -> {
            String email = r.p("email");
            String password = r.p("password", "");
            JsonObject refused = refuseNewAccount(s, email, password);
            if (refused != null) {
                r.json(200, refused);
                return;
            }
            Store.User u = account(s, viewer);
            u.email = email;
            u.password = password;
            u.realName = r.p("realName");
            u.imageUrl = r.p("image");
            finishNewAccount(u);
            r.json(200, s.userInfo(r.base, u));
        });

        // Single sign-on: the providers are not rebuilt, so no token can be checked here.
        Flap.Route sso = (r, viewer) -> r.json(200, fail(NO_ACCOUNT,
                "Sign-in with " + r.p("service", "this service") + " is not available on this server."));
        f.on("flipboard/loginWithToken", sso);
        f.on("flipboard/loginWithSSOWithToken", sso);
        f.on("flipboard/connectWithSSOWithToken", sso);

        f.on("flipboard/checkEmail", (r, viewer) -> {
            String email = r.p("email", "");
            if (!EMAIL.matcher(email).matches()) {
                r.json(200, fail(INVALID_EMAIL, "That is not an email address.", "valid", false));
            } else if (s.byEmailOrUsername(email) != null) {
                r.json(200, fail(EMAIL_TAKEN, "An account already uses this email.", "valid", false));
            } else {
                r.json(200, ok("valid", true));
            }
        });

        f.on("flipboard/checkUsername", (r, viewer) -> {
            String name = r.p("username", "");
            boolean valid = USERNAME.matcher(name).matches();
            Store.User owner = s.byEmailOrUsername(name);
            boolean available = valid && (owner == null || owner == viewer);
            r.json(200, ok("username", name, "valid", valid, "available", available));
        });

        f.on("flipboard/requestMagicLink", (r, viewer) -> {
            Store.User u = s.byEmailOrUsername(r.p("email"));
            if (u == null || u.email == null) {
                r.json(200, fail(NO_ACCOUNT, "No account has that email."));
                return;
            }
            String token = Store.token();
            s.magicTokens.put(token, u.uid);
            s.mail(u.email, "magicLink", "email", u.email, "token", token);
            r.json(200, ok());
        });

        f.on("flipboard/loginWithMagicLink", (r, viewer) -> {
            String uid = s.magicTokens.remove(r.p("token", ""));
            Store.User u = s.user(uid);
            if (u == null || u.email == null || !u.email.equalsIgnoreCase(r.p("email", ""))) {
                r.json(200, fail(NO_ACCOUNT, "This sign-in link is not valid any more."));
                return;
            }
            u.signedIn = true;
            u.confirmedEmail = true;
            r.json(200, s.userInfo(r.base, u));
        });

        f.on("flipboard/logout", (r, viewer) -> {
            if (viewer != null) viewer.signedIn = false;
            r.json(200, ok());
        });

        f.on("flipboard/userInfo", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(NOT_SIGNED_IN, "No such user."));
                return;
            }
            r.json(200, s.userInfo(r.base, viewer));
        });

        // v1/flipboard/updateAccountProfile: name, picture, bio, username, or only the privacy flag.
        f.on("flipboard/updateAccountProfile", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(NOT_SIGNED_IN, "Sign in first."));
                return;
            }
            String username = r.p("username");
            if (r.boolP("generateUsername")) {
                username = freeUsername(s, r.p("realName", viewer.realName));
            }
            if (username != null && !username.equals(viewer.username)) {
                if (!USERNAME.matcher(username).matches()) {
                    r.json(200, fail(USERNAME_TAKEN, "Usernames use 3 to 20 letters, digits or _."));
                    return;
                }
                if (s.byEmailOrUsername(username) != null) {
                    r.json(200, fail(USERNAME_TAKEN, "That username is taken."));
                    return;
                }
                viewer.username = username;
                viewer.services.put("flipboard", username);
            }
            if (r.p("realName") != null) viewer.realName = r.p("realName");
            if (r.p("image") != null) viewer.imageUrl = r.p("image");
            if (r.p("description") != null) viewer.description = r.p("description");
            if (r.p("privateProfile") != null) viewer.privateProfile = r.boolP("privateProfile");
            r.json(200, s.userInfo(r.base, viewer));
        });

        f.on("flipboard/updateEmail", (r, viewer) -> {
            JsonObject refused = refuseEmail(s, viewer, r.p("email", ""));
            if (refused != null) {
                r.json(200, refused);
                return;
            }
            viewer.email = r.p("email");
            viewer.confirmedEmail = false;
            s.mail(viewer.email, "confirmEmail", "email", viewer.email);
            r.json(200, ok("result", viewer.email));
        });

        // v1/flipboard/updateAccount: a new email, allowed with the account's password.
        f.on("flipboard/updateAccount", (r, viewer) -> {
            if (viewer != null && viewer.password != null && !viewer.password.equals(r.p("password", ""))) {
                r.json(200, fail(WRONG_PASSWORD, "The password is not right for this account."));
                return;
            }
            JsonObject refused = refuseEmail(s, viewer, r.p("email", ""));
            if (refused != null) {
                r.json(200, refused);
                return;
            }
            viewer.email = r.p("email");
            viewer.confirmedEmail = false;
            s.mail(viewer.email, "confirmEmail", "email", viewer.email);
            r.json(200, s.userInfo(r.base, viewer));
        });

        f.on("flipboard/changePassword", (r, viewer) -> {
            if (viewer == null) {
                r.json(200, fail(NOT_SIGNED_IN, "Sign in first."));
            } else if (viewer.password != null && !viewer.password.equals(r.p("password", ""))) {
                r.json(200, fail(WRONG_PASSWORD, "The current password is not right."));
            } else if (r.p("newPassword", "").length() < 6) {
                r.json(200, fail(PASSWORD_TOO_SHORT, "Passwords need at least 6 characters."));
            } else {
                viewer.password = r.p("newPassword");
                r.json(200, ok());
            }
        });

        f.on("flipboard/resendLastEmailConfirmation", (r, viewer) -> {
            if (viewer == null || viewer.email == null) {
                r.json(200, fail(NOT_SIGNED_IN, "No email to confirm."));
                return;
            }
            s.mail(viewer.email, "confirmEmail", "email", viewer.email);
            r.json(200, ok());
        });

        // v1/flipboard/uploadImage?type=Avatar: the picture is kept and served back at /img/.
        f.on("flipboard/uploadImage", (r, viewer) -> {
            String id = s.nextId("avatar");
            s.images.put(id, r.body);
            String url = r.base + "/img/" + id;
            if (viewer != null) viewer.imageUrl = url;
            r.json(200, ok("result", url));
        });

        f.on("flipboard/removeService", (r, viewer) -> {
            String service = r.p("service");
            if (viewer == null || service == null || !viewer.services.containsKey(service) || service.equals("flipboard")) {
                r.json(200, fail(1110, "That service is not connected."));
                return;
            }
            viewer.services.remove(service);
            r.json(200, ok());
        });

        // v1/users/xauthLogin: a service login with username and password (ServiceLoginActivity).
        f.on("users/xauthLogin", (r, viewer) -> connectService(s, r, viewer, r.p("loginService"), r.p("username")));

        // v1/users/services: the web login page of a service, shown in ServiceLoginActivity's
        // web view. Its form answers through the app's own yoyo link with the UserInfo.
        f.on("users/services", (r, viewer) -> {
            if (r.p("connect") != null || r.p("cancel") != null) {
                JsonObject result;
                if (r.p("cancel") != null) {
                    result = fail(LOGIN_CANCELLED, "Cancelled.");
                } else if (r.p("screenname", "").isBlank()) {
                    result = fail(1111, "Enter a name for this service.");
                } else {
                    Store.User u = serviceOwner(s, viewer);
                    u.services.put(r.p("loginService"), r.p("screenname"));
                    result = s.userInfo(r.base, u);
                }
                r.ex.getResponseHeaders().set("Location", "flipboard://yoyo?json=" + Http.encode(Http.GSON.toJson(result)));
                r.send(302, "text/plain", new byte[0]);
                return;
            }
            String service = r.p("loginService", "");
            String html = "<!doctype html><html><head><meta name=viewport content='width=device-width'>"
                    + "<title>Connect " + esc(service) + "</title></head><body>"
                    + "<h3>Connect " + esc(service) + "</h3><form method=get action='" + esc(r.path) + "'>"
                    + "<input type=hidden name=loginService value='" + esc(service) + "'>"
                    + "<input type=hidden name=userid value='" + esc(viewer == null ? "0" : viewer.uid) + "'>"
                    + "<p><input name=screenname placeholder='Name on " + esc(service) + "'></p>"
                    + "<p><input type=password name=password placeholder=Password></p>"
                    + "<p><button name=connect value=1>Connect</button> <button name=cancel value=1>Cancel</button></p>"
                    + "</form></body></html>";
            r.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void connectService(Store s, Http r, Store.User viewer, String service, String name) throws IOException {
        if (service == null || name == null || name.isBlank() || r.p("password", "").isEmpty()) {
            r.json(200, fail(WRONG_PASSWORD, "Enter a name and a password."));
            return;
        }
        Store.User u = serviceOwner(s, viewer);
        u.services.put(service, name);
        r.json(200, s.userInfo(r.base, u));
    }

    /** The requesting guest account, or a new one when the request names none. */
    private static Store.User account(Store s, Store.User viewer) {
        if (viewer != null && viewer.guest) return viewer;
        return s.newUser(true);
    }

    /** The account a service is connected to: the requesting one, else a new guest account. */
    private static Store.User serviceOwner(Store s, Store.User viewer) {
        return viewer != null ? viewer : s.newUser(true);
    }

    private static void finishNewAccount(Store.User u) {
        u.guest = false;
        u.signedIn = true;
        if (u.username == null) u.username = "user" + u.uid;
        u.services.put("flipboard", u.username);
    }

    private static JsonObject refuseNewAccount(Store s, String name, String password) {
        if (name == null || name.isBlank()) return fail(INVALID_EMAIL, "Enter an email address.");
        if (name.contains("@") && !EMAIL.matcher(name).matches()) return fail(INVALID_EMAIL, "That is not an email address.");
        if (s.byEmailOrUsername(name) != null) return fail(EMAIL_TAKEN, "An account already uses this email.");
        if (password == null || password.length() < 6) return fail(PASSWORD_TOO_SHORT, "Passwords need at least 6 characters.");
        return null;
    }

    private static JsonObject refuseEmail(Store s, Store.User viewer, String email) {
        if (viewer == null) return fail(NOT_SIGNED_IN, "Sign in first.");
        if (!EMAIL.matcher(email).matches()) return fail(INVALID_EMAIL, "That is not an email address.");
        Store.User other = s.byEmailOrUsername(email);
        if (other != null && other != viewer) return fail(EMAIL_TAKEN, "An account already uses this email.");
        return null;
    }

    private static String freeUsername(Store s, String from) {
        String stem = from == null ? "reader" : from.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        if (stem.length() < 3) stem = "reader";
        if (stem.length() > 16) stem = stem.substring(0, 16);
        String name = stem;
        for (int i = 2; s.byEmailOrUsername(name) != null; i++) name = stem + i;
        return name;
    }

    static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
