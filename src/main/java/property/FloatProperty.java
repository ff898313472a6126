/*
 * Property for float values; set unboxes the Float and passes it to setValue, so a null value
 * throws.
 */
package property;

public abstract class FloatProperty<T> extends Property<T, Float> {
    public abstract void setValue(T object, float value);

    public FloatProperty(String name) {
        super(Float.class, name);
    }

    @Override // property.Property
    public final void set(T object, Float value) {
        setValue(object, value.floatValue());
    }
}
