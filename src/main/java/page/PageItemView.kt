package page

/** Marks a view that is laid out as one item on a flip page (the page's item slots hold these). */
interface PageItemView
