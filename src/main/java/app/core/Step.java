/*
 * Base for steps that carry a fixed minimum and maximum value, each subclass acting on a visitor.
 */
package app.core;

import app.model.Visitor;

public abstract class Step {
    public final int minValue;
    public final int maxValue;

    public Step(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public abstract void apply(Visitor visitor);
}
