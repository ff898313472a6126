/*
 * Folds a colour, a step count and a gravity into one int with the multiply-by-31 scheme: hash(1,
 * 2, 3) is (31*1 + 2)*31 + 3 = 1026. Overflow wraps around.
 */
package app.util;

/** Cache keys for colour gradients: one int from the colour and how it is drawn. */
public final class ColorHash {
    private ColorHash() {
    }

    public static int hash(int baseColor, int numSteps, int gravity) {
        int result = baseColor;
        result = 31 * result + numSteps;
        result = 31 * result + gravity;
        return result;
    }
}
