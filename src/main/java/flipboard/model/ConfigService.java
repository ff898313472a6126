/*
 * Holds one service's display, sharing and login settings as public fields and adds fallbacks for
 * missing labels and images. Its name field stands in for the row's name in the content drawer.
 * copy makes a shallow clone, so a row can be given new field values without touching the original
 * service entry.
 */
package flipboard.model;

import java.util.List;

/** One service (flipboard, twitter, …) as services.json describes it. */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    public String id;
    public String name;
    public String displayName;
    public String verifiedImageURL;
    /** The service's 32-pixel icon. */
    public String icon32URL;
    /** The service's 64-pixel icon on an opaque background. */
    public String icon64OpaqueURL;
    public String tocServiceTileColor;
    public String authenticationMode;
    public String authenticationEndPoint;
    public String authenticationUserNameKey;
    public String subsectionMethodName;
    public String likeActionType;
    public String shareActionType;
    public String likeIconStyle;
    public String shareIconStyle;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String signInText;
    public String singularShareItem;
    public String pluralShareItem;
    public List<String> contentDomainURLs;
    public List<String> whitelistedDeviceNames;
    public boolean supportsLike;
    public boolean supportsUnlike;
    public boolean canShare;
    /** Comments of this service's items are listed newest first (else oldest first). */
    public boolean newestCommentsFirst;
    public boolean canRead;
    public boolean supportsUnreadCounts;
    public boolean hideLikesInSocialCard;
    public boolean showSignIn;
    public int loginPageTabletPortraitWidth;
    public int loginPageTabletPortraitHeight;
    public int loginPageTabletLandscapeWidth;
    public int loginPageTabletLandscapeHeight;

    @Override
    public String getName() {
        // Overrides the base, which returns title, so the drawer reads the service name here.
        return name;
    }

    /** A copy of the service's row, to show a signed-in account in its place. */
    public ConfigService copy() {
        try {
            // Object.clone copies fields shallowly: the two lists stay shared with the original,
            // while reassigning a field of the copy leaves the original alone.
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; the catch exists only because
            // clone declares the checked exception.
            throw new AssertionError(e);
        }
    }

    /** The display name, else the name. */
    public String displayName() {
        return displayName != null ? displayName : name;
    }

    /** The sign-in label of the service's table-of-contents tile, else its name. */
    public String tocSignInText() {
        // Falls back through displayName(): e.g. with signInText and displayName null and name
        // "news", the result is "news".
        return signInText != null ? signInText : displayName();
    }

    public String singularShareItemString() {
        return singularShareItem;
    }

    public String pluralShareItemString() {
        return pluralShareItem;
    }

    /** The service's verified badge, else the service icon. */
    public String getVerifiedImageURLOrDefault() {
        // icon is the drawer field inherited from ContentDrawerListItemBase.
        return verifiedImageURL != null ? verifiedImageURL : icon;
    }
}
