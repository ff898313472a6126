/*
 * A content-drawer row of item type 14 whose only data of its own is the list of sections it
 * shows.
 */
package flipboard.model;

import java.util.List;

/** The spotlight carousel at the top of the explore page: the spotlight sections with a brick. */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 14;
    }
}
