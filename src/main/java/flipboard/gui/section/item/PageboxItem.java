/*
 * Section item view that also accepts a sidebar group to render.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxItem extends SectionItemView {
    void setPagebox(SidebarGroup sidebarGroup);
}
