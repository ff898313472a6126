/*
 * Turns a franchise page's arguments into a Bundle and back: the item is stored only as its id and
 * section id, next to the title, footer title, remote id and page position. fromBundle looks the
 * section up among the current user's sections and the item within it, returning null when either
 * can no longer be found.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Arguments of a franchise item page, stored in and restored from a Bundle.
 */
public class FranchiseItemArgs {
    String remoteId;
    String title;
    public final FeedItem item;
    public String footerTitle;
    /**
     * -1 marks a position that was never set; after fromBundle a missing key reads as 0, because
     * Bundle.getInt defaults to 0.
     */
    public int pageIndex = -1;
    public int totalPages = -1;

    public FranchiseItemArgs(FeedItem item) {

        this.item = item;
    }

    /**
     * Stores identifiers rather than the FeedItem itself, so restoring depends on the item still
     * being held by its section.
     */
    public Bundle toBundle() {
        Bundle args = new Bundle();
        args.putString("franchiseGroupItemId", item.getId());
        args.putString("franchiseGroupItemSectionId", item.getSectionID());
        args.putString("title", title);
        args.putString("footerTitle", footerTitle);
        args.putString("remoteid", remoteId);
        args.putInt("pageInFranchise", pageIndex);
        args.putInt("totalPagesInFranchise", totalPages);
        return args;
    }

    public static FranchiseItemArgs fromBundle(Bundle args) {
        String sectionId = args.getString("franchiseGroupItemSectionId");
        // A section that no longer exists for the current user ends restoring with null.
        Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
        if (section != null) {
            FeedItem item = section.findItem(args.getString("franchiseGroupItemId"));
            if (item != null) {
                FranchiseItemArgs fragmentArgs = new FranchiseItemArgs(item);
                fragmentArgs.pageIndex = args.getInt("pageInFranchise");
                fragmentArgs.totalPages = args.getInt("totalPagesInFranchise");
                fragmentArgs.remoteId = args.getString("remoteid");
                fragmentArgs.title = args.getString("title");
                fragmentArgs.footerTitle = args.getString("footerTitle");
                return fragmentArgs;
            }
        }

        // Callers must handle null, returned when the section or the item is gone.
        return null;
    }
}
