package flipboard.model;

/** A content-drawer row that opens a section: its remote id (as the JSON gives it) and author. */
public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public String remoteid;
    public Author author;
}
