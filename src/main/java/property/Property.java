/*
 * Named property accessor: subclasses read values with get, and set throws
 * UnsupportedOperationException naming the property unless a subclass overrides it, so properties
 * are read-only by default.
 */
package property;

public abstract class Property<T, V> {
    private final String propertyName;
    private final Class<V> valueType;

    public abstract V get(T obj);

    public Property(Class<V> type, String name) {
        this.propertyName = name;
        this.valueType = type;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public void set(T object, V value) {
        throw new UnsupportedOperationException("Property " + getPropertyName() + " is read-only");
    }
}
