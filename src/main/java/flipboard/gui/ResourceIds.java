/*
 * Holds shared constants only: two fixed int arrays, mode values from 0 to 4 and two state values.
 * Nothing here computes anything.
 */
package flipboard.gui;

public final class ResourceIds {

    // @formatter:off
    public static final int[] ATTRS_PRIMARY = {
            2130968757,
            2130968764,
            2130968917,
            2130969465,
            2130969562
    };
    public static final int[] ATTRS_SECONDARY = {
            2130968853,
            2130969118
    };
    // @formatter:on
    public static final int MODE_NONE = 0;
    /**
     * Mode values count up by one from MODE_NONE at 0.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;
    public static final int MODE_TRIPLE = 3;
    public static final int MODE_QUAD = 4;

    public static final int STATE_NONE = 0;
    public static final int STATE_SELECTED = 1;

}
