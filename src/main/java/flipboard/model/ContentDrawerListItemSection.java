/*
 * Abstract base adding section fields to a drawer row; ConfigFolder and ConfigSection extend it.
 */
package flipboard.model;

/** A content-drawer row that opens a section: its remote id (as the JSON gives it) and author. */
public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public String remoteid;
    public Author author;
    public String sectionTitle;
    public String imageURL;
    /**
     * The leading underscore is needed because private is a Java keyword.
     */
    public boolean _private;
    /** The section's items are shown numbered. */
    public boolean enumerated;
}
