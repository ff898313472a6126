/*
 * Supplies a content drawer header row with item type 12, a header kind and the category it heads.
 */
package flipboard.model;

/** The header of a group of search results in the content drawer. */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType { Top }

    public HeaderType type;
    public String category;
    /** The prefix the category's titles start with, dropped when shown. */
    public String categoryList;

    @Override
    public int getItemType() {
        return 12;
    }
}
