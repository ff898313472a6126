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
    boolean setPosition(int topOffset);

    FeedItem getItem();

    View getView();

    default boolean isSticky() {
        return false;
    }

    /** Called when the page holding this view becomes active or inactive; true when handled. */
    default boolean setActive(boolean active) {
        return false;
    }
}
