package app.feed;

import res.DrawableRes;
import res.LayoutRes;
import res.StringRes;

/**
 * Resource ids for the tab: icon, item layout, then four titles in tab order.
 */
public class TabIconIds {
    /**
     * The array is public and mutable; code relies on this index order.
     */
    public static int[] resourceIds = {
            DrawableRes.tab_icon,
            LayoutRes.tab_item,
            StringRes.tab_title_first,
            StringRes.tab_title_second,
            StringRes.tab_title_third,
            StringRes.tab_title_fourth
    };
}
