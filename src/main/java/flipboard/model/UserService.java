/*
 * A plain record of one linked account, with public fields and Java getters for a few of them; the
 * boolean getter is named getConfirmedEmail, not isConfirmedEmail. No method checks or copies
 * anything, so lists such as cookies are handed out as the object's own references.
 */
package flipboard.model;

import java.util.List;

/** A service account of the user as the server lists it (myServices). */
public class UserService {
    public String service;
    public String userid;
    public String name;
    public String screenname;
    public String email;
    public boolean confirmedEmail;
    public String profileImageUrl;
    public FeedSectionLink profileSection;
    /** The account's plan type (the "thanks" service uses "all"). */
    public String type;
    /** The profile's bio. */
    public String description;
    /** Cookies the service sets for its web pages (copied into the web views). */
    public List<Cookie> cookies;

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public String getEmail() {
        return email;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    public String getDescription() {
        return description;
    }
}
