package property;

public abstract class IntegerProperty<T> extends Property<T, Integer> {
    /**
     * Fixes the value type to Integer, so subclasses supply only the name.
     */
    public IntegerProperty(String name) {
        super(Integer.class, name);
    }

    /**
     * Stores the int value on the given object.
     */
    public abstract void setValue(T object, int value);

    @Override // property.Property
    public final void set(T object, Integer value) {
        setValue(object, value.intValue());
    }
}
