package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view shown as one section feed item.
 */
public interface SectionItemView {
    void bind(Section section, Section parentSection, FeedItem item);

    /**
     * Returns whether the view uses the given top offset.
     */
    default boolean setPosition(int topOffset) {
        return isInteractive(topOffset);
    }

    /** setPosition as the pagebox and post views name it. */
    default boolean isInteractive(int topOffset) {
        return false;
    }

    FeedItem getItem();

    View getView();

    default boolean isSticky() {
        return isCollapsible();
    }

    /** isSticky as the pagebox and post views name it. */
    default boolean isCollapsible() {
        return false;
    }

    /** Called when the page holding this view becomes active or inactive; true when handled. */
    default boolean setActive(boolean active) {
        return false;
    }
}
