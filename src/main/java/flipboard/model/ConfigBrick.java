/*
 * Describes one picture tile. The base tile answers false to isTripleBrick and isDualBrick; a
 * merged-row subclass overrides its check and takes in the first tile's fields through copyFrom.
 */
package flipboard.model;

/** The picture tile of a content-guide section; [perRow] tiles of 2 or 3 share a row. */
public class ConfigBrick {
    public String imageURL;
    public boolean showTitle;
    public boolean showAuthor;
    public int perRow;
    /** The tile's picture size in pixels (0 when unknown). */
    public int width;
    public int height;
    /** The section the tile opens (set when tiles are merged into one row). */
    public transient ConfigSection section;

    public String getImageURL() {
        return imageURL;
    }

    public boolean isTripleBrick() {
        return false;
    }

    public boolean isDualBrick() {
        return false;
    }

    /** Takes the tile's picture and switches from [brick] (the first tile of a merged row). */
    protected void copyFrom(ConfigBrick brick) {
        imageURL = brick.imageURL;
        showTitle = brick.showTitle;
        showAuthor = brick.showAuthor;
        perRow = brick.perRow;
        width = brick.width;
        height = brick.height;
        // Only the reference is copied, so both tiles point to the same ConfigSection object.
        section = brick.section;
    }
}
