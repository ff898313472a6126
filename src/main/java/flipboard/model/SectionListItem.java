/*
 * Describes one drawer row of a service's sections; it reports item type 3 and serialises itself
 * to JSON in toString.
 */
package flipboard.model;

import java.util.List;

import json.JsonMapper;

/** A list of sections of a service (one page of the service's folders), passed on as JSON. */
public class SectionListItem extends ContentDrawerListItemSection {
    public List<ConfigSection> children;
    /** "feed" (opens a section) or "folder" (opens its children, or the page [pageKey] when set). */
    public String type;
    public String pageKey;

    @Override
    public int getItemType() {
        return 3;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ContentDrawerListItem> getChildren() {
        // The cast through List<?> returns the same list without copying it; because the cast is
        // unchecked, element types are only checked when the elements are read.
        return (List<ContentDrawerListItem>) (List<?>) children;
    }

    /** The item as JSON, as [ContentDrawerFragment] reads it back. */
    @Override
    public String toString() {
        return JsonMapper.toJson(this);
    }
}
