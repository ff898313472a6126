/*
 * Holds a fixed array that mixes drawable, layout and string resource ids for tabs, in this order.
 */
package app.feed;

import app.R;

public class TabIconIds {
    public static int[] resourceIds = {
            R.drawable.tab_icon,
            R.layout.tab_item,
            R.string.tab_title_first,
            R.string.tab_title_second,
            R.string.tab_title_third,
            R.string.tab_title_fourth
    };
}
