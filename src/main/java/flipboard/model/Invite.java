/*
 * Holds a contributor invite's token, its target magazine and its display fields. The display
 * fields are private and have only getters, so they keep whatever JSON deserialization wrote into
 * them, while the public fields stay writable.
 */
package flipboard.model;

/**
 * A magazine contributor invite, sent in the metadata item of a magazine's feed (FeedUpdater keeps it
 * in InviteManager); the section cover shows it with an accept button.
 */
public class Invite {
    public String inviteToken;
    public String magazineTarget;
    /** Set on the shared invalidInvite when the server refused an invite: the message to show. */
    public String inviteFailureMessage;
    private String title;
    private String description;
    private String authorDisplayName;
    private Image image;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getImage() {
        return image;
    }
}
