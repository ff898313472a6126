/*
 * Backs each getter of the row contract with a public field; nothing is computed, so setting a
 * field changes what the drawer reads at once. By default the item type is 0 and there are no
 * children, and subclasses override these two.
 */
package flipboard.model;

import java.util.List;

/** The fields every content-drawer row has; subclasses set the item type and their own data. */
public abstract class ContentDrawerListItemBase implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    public String service;
    public String titleSuffix;
    public int unreadCount;
    public boolean verified;
    public boolean invisible;
    public boolean disabled;
    public boolean hideImageURL;
    /** The icon is drawn clipped to a circle (account avatars). */
    public boolean clipRound;

    @Override
    public int getItemType() {
        // 0 is none of the listed row types, so a row that keeps this default is drawn as a plain
        // row.
        return 0;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getName() {
        // Returns the title, not a separate name; ConfigService overrides this with its own name
        // field.
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTitleSuffix() {
        return titleSuffix;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean hideImageURL() {
        return hideImageURL;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Null, not an empty list; ConfigFolder overrides it with its sections.
        return null;
    }
}
