package property;

public abstract class IntegerProperty<T> extends Property<T, Integer> {
    /**
     * Fixes the value type to Integer, so subclasses supply only the name.
     */
    public IntegerProperty(String name) {
        super(Integer.class, name);
    }

    @Override // property.Property
    public final void set(T object, Integer value) {
        set(object, value.intValue());
    }
}
