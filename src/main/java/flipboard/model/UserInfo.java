/*
 * Handles both reply shapes: a flat user, or a user wrapped in userInfo. get picks the wrapped
 * user when there is one, and isValid combines the inherited success flag with a userid check on
 * that user.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

/** The reply to a login or user-info request: the user, its services, magazines and state. */
public class UserInfo extends FlapObjectResult<Object> {
    public String userid;
    public boolean hasToc;
    public boolean privateProfile;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public Map<String, Object> experiments;
    public LoginDetails loginDetails;
    public UserStatistics userState;
    public UserState.State state;
    /** Some replies wrap the user in a "userInfo" object. */
    public UserInfo userInfo;

    /** The user this reply describes: the wrapped one if there is one. */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /** True when the reply names no user. */
    public boolean empty() {
        return userid == null;
    }

    public boolean isValid() {
        // When the reply is wrapped, the inner user's id decides: a wrapper with a null userid but
        // an inner user with one is valid.
        return success && !get().empty();
    }

    /** Why a login failed. */
    public static class LoginDetails {
        public int error;
        public String message;
    }
}
