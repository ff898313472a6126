/*
 * A type-1 row built with its title and category in one step; no getter here reads the category.
 */
package flipboard.model;

/** A header row of the content drawer, with the category it heads (may be null). */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
