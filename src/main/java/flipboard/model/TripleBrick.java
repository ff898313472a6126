/*
 * setBrick keeps the first tile and passes it to the inherited copyFrom, so the first tile should
 * be set through it. isTripleBrick answers true, telling this three-column row apart from a plain
 * brick.
 */
package flipboard.model;

/** A row of three tiles: the first one's data, then [secondColumn] and [thirdColumn] (may be null). */
public class TripleBrick extends ConfigBrick {
    private ConfigBrick brick;
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    public ConfigBrick getBrick() {
        return brick;
    }

    public void setBrick(ConfigBrick brick) {
        this.brick = brick;
        copyFrom(brick);
    }

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
