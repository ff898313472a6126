/*
 * Supplies the drawer row that opens the edition picker. It reports item type 10, and on each call
 * it reads its title from the current edition, falling back to the inherited title when no edition
 * is set.
 */
package flipboard.model;

import flipboard.service.ContentGuideManager;

/** The row that opens the edition picker; its title is the current edition's name. */
public class GuideSwitch extends ContentDrawerListItemBase {
    @Override
    public int getItemType() {
        return 10;
    }

    @Override
    public String getTitle() {
        ConfigEdition edition = ContentGuideManager.getCurrentEdition();
        return edition != null ? edition.displayName : title;
    }
}
