/*
 * Wraps one TocSection so it can be carried as a board entry.
 */
package app.toc

import flipboard.model.TocSection

internal class BoardItem(val tocSection: TocSection)
