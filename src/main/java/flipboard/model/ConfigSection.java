/*
 * A drawer row of item type 4, listed as a child of a ConfigFolder.
 */
package flipboard.model;

/** A section of the content guide: a plain row, or a brick (picture tile) when it has one. */
public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    public String subhead;
    public ConfigBrick brick;
    public boolean videoIcon;

    @Override
    public int getItemType() {
        return 4;
    }

    /** The section is listed under the subhead [subhead] of its folder. */
    public boolean isInSubheadGroup(String subhead) {
        // A null argument gives false even when this section has no subhead either; otherwise the
        // match is exact and case-sensitive.
        return subhead != null && subhead.equals(this.subhead);
    }
}
