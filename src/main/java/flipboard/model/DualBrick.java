/*
 * Merges two tiles into one row: setBrick copies the first tile's fields into this object, so the
 * row is drawn from them.
 */
package flipboard.model;

/** A row of two tiles: the first one's data and the [childBrick] beside it (may be null). */
public class DualBrick extends ConfigBrick {
    private ConfigBrick brick;
    public ConfigBrick childBrick;

    @Override
    public boolean isDualBrick() {
        return true;
    }

    public ConfigBrick getBrick() {
        return brick;
    }

    public void setBrick(ConfigBrick brick) {
        this.brick = brick;
        // brick must not be null, since copyFrom reads its fields; later changes to it are not
        // copied unless setBrick runs again.
        copyFrom(brick);
    }
}
