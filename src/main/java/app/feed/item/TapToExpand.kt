/*
 * Holds one nullable string and no behaviour.
 */
package app.feed.item

class TapToExpand(val tapToExpand: String?)
