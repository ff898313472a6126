/*
 * The contract every drawer row meets; ContentDrawerListItemBase backs each getter with a field,
 * and subclasses override getItemType.
 */
package flipboard.model;

import java.util.List;

/**
 * One row of the content drawer (explore and accounts lists). The item type picks the row:
 * 1 header, 3 folder with children, 4 section (with or without a brick), 10 guide switcher,
 * 12 search header, 13 header with guide switcher, 14 spotlight carousel; others are plain rows.
 */
public interface ContentDrawerListItem {
    int getItemType();

    String getTitle();

    /**
     * The only setter in the contract, so a row's title can change after creation.
     */
    void setTitle(String title);

    String getName();

    String getDescription();

    String getIcon();

    String getService();

    String getTitleSuffix();

    int getUnreadCount();

    boolean isVerified();

    boolean isInvisible();

    boolean isDisabled();

    boolean hideImageURL();

    /**
     * ContentDrawerListItemBase returns null here and ConfigFolder returns its sections, so
     * callers must check for null.
     */
    List<ContentDrawerListItem> getChildren();
}
