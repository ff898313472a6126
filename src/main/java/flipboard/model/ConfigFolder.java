/*
 * A drawer row of item type 3 whose children are its sections.
 */
package flipboard.model;

import java.util.List;

/** A folder (group) of the content guide: its id, title and sections. */
public class ConfigFolder extends ContentDrawerListItemSection {
    public String groupid;
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 3;
    }

    public boolean isGroup(String groupId) {
        // The argument must not be null; a null groupid gives false.
        return groupId.equals(groupid);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Java generics won't turn List<ConfigSection> into List<ContentDrawerListItem>, so the
        // double cast hands back the same list uncopied; the result is null when sections is null.
        return (List<ContentDrawerListItem>) (List<?>) sections;
    }
}
