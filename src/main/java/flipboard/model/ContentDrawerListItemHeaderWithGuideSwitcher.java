/*
 * A type-13 row carrying the edition-switch item; the final field is fixed at construction and is
 * null only when null is passed.
 */
package flipboard.model;

/** The header of the explore page that names the current edition and opens the edition picker. */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public final GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitcherItem) {
        this.guideSwitcherItem = guideSwitcherItem;
    }

    @Override
    public int getItemType() {
        return 13;
    }
}
