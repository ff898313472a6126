/*
 * A HEADER list row carrying only the header's title text.
 */
package flipboard.activities

class HeaderListItem(val title: String) : ListItem(ViewType.HEADER)
